/*
 * Imports and exports private keys as a text file of bracketed sections with key = value lines.
 * The dialog offers an editable path to keys.dat in the app files directory and, on confirmation,
 * runs importKeys or exportKeys in the click handler. Only I/O errors are caught there, and they
 * are only logged. Import rebuilds each section's address from its two keys and checks it before
 * storing anything. Export writes the same format, so its output can be read back.
 */
package pro.valrolin.pechkin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

import pro.valrolin.Bitmessage.BMAddress;
import pro.valrolin.Bitmessage.BMAddressUtils;
import pro.valrolin.Bitmessage.BMCrypt;
import pro.valrolin.Bitmessage.BMLog;
import pro.valrolin.Bitmessage.BMPrivateData;

/**
 * Импорт и экспорт ключей в файле keys.dat ("type" = "import" или "export")
 */
public class DialogOpenFile extends DialogFragment {

    public static DialogOpenFile createImportDialog(Context context) {
        return create("import");
    }

    public static DialogOpenFile createExportDialog(Context context) {
        return create("export");
    }

    private static DialogOpenFile create(String type) {
        DialogOpenFile dialog = new DialogOpenFile();
        Bundle args = new Bundle();
        args.putString("type", type);
        dialog.setArguments(args);
        return dialog;
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The type argument set by create is kept when the fragment is recreated, so the dialog
        // mode is restored with it.
        final boolean imp = "import".equals(getArguments().getString("type"));
        final EditText path = new EditText(getActivity());
        path.setText(new File(getActivity().getFilesDir(), "keys.dat").getPath());
        return new AlertDialog.Builder(getActivity()).setTitle(imp ? R.string.label_import : R.string.label_export)
                .setView(path).setNegativeButton(R.string.label_cancel, null)
                .setPositiveButton(R.string.string_yes, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        String file = path.getText().toString();
                        try {
                            if (imp) importKeys(file);
                            else exportKeys(file);
                        } catch (IOException e) {
                            BMLog.LogE("DialogOpenFile", file + ": " + e.getMessage());
                        }
                    }
                }).create();
    }

    private static void importKeys(String file) throws IOException {
        int count = 0;
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            // адрес, label, privsigningkey, privencryptionkey текущего раздела
            String[] s = new String[4];
            String line;
            // A section is stored when the next header begins. End of file is turned into a bare
            // "[" header so the last section is flushed the same way. Lines before the first
            // header fill nothing, and addKeys skips their all-null section.
            do {
                line = in.readLine();
                String t = line == null ? "[" : line.trim();
                int eq = t.indexOf('=');
                if (t.startsWith("[")) {
                    count += addKeys(s);
                    // For example, "[abc]" starts a section named abc with no label or keys yet.
                    s = new String[] {t.replaceAll("[\\[\\]]", "").trim(), null, null, null};
                } else if (eq > 0) {
                    // Only these three names are kept, at indexes 1 to 3 of s; "label = Work" sets
                    // s[1] to Work. Other names, lines without '=' and lines starting with '=' are
                    // ignored, and a repeated name overwrites the earlier value.
                    int k = Arrays.asList("label", "privsigningkey", "privencryptionkey")
                            .indexOf(t.substring(0, eq).trim());
                    if (k >= 0) s[k + 1] = t.substring(eq + 1).trim();
                }
            } while (line != null);
        }
        BMLog.LogD("DialogOpenFile", "imported " + count + " addresses from " + file);
    }

    /** @return 1 если ключи раздела дают его адрес и он добавлен */
    private static int addKeys(String[] s) {
        // A section missing either key, or whose key does not decode, counts as 0.
        byte[] sign = s[2] == null ? null : BMAddressUtils.fromWIF(s[2]);
        byte[] cipher = s[3] == null ? null : BMAddressUtils.fromWIF(s[3]);
        if (sign == null || cipher == null) return 0;
        String address = new BMAddressUtils().createAddress(BMCrypt.publicKey(sign), BMCrypt.publicKey(cipher));
        // The derived address must equal the section name, so a section whose header and keys
        // disagree is logged and skipped.
        if (!address.equals(s[0])) {
            BMLog.LogE("DialogOpenFile", "keys do not make " + s[0]);
            return 0;
        }
        // addBMAddress leaves an already stored address as it is, yet its public key and label are
        // still refreshed and it still counts as imported.
        BMPrivateData.addBMAddress(new BMAddress(address, sign, cipher));
        // The address's own public encryption key is stored as well, with the same 1000 values
        // PechkinService uses when it learns keys.
        BMPrivateData.addPubKey(address, BMCrypt.publicKey(cipher), 1000, 1000);
        if (s[1] != null && s[1].length() > 0) BMPrivateData.addOrChangeAddressbok(address, s[1]);
        return 1;
    }

    private static void exportKeys(String file) throws IOException {
        int n = BMPrivateData.getCountBMAddress();
        // FileWriter replaces any existing file. The label line is left out when getName returns
        // the address itself, which means the address has no book entry.
        try (FileWriter out = new FileWriter(file)) {
            for (int i = 0; i < n; i++) {
                BMAddress a = BMPrivateData.getBMAddress(i);
                String label = BMPrivateData.getName(a.getAddress());
                out.write("[" + a.getAddress() + "]\n" + (label.equals(a.getAddress()) ? "" : "label = " + label + "\n")
                        + "privsigningkey = " + BMAddressUtils.toWIF(a.getPrivateSigningKey())
                        + "\nprivencryptionkey = " + BMAddressUtils.toWIF(a.getPrivateCipherKey()) + "\n\n");
            }
        }
        BMLog.LogD("DialogOpenFile", "exported " + n + " addresses to " + file);
    }
}
