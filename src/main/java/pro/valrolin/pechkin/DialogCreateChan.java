/*
 * Dialog that turns a passphrase into a chan address. A text watcher derives the address on each
 * edit to preview it and enables Yes only for non-empty text. Yes derives the address again and
 * saves it three ways in BMPrivateData. The dialog field is shared by these listeners; it is
 * assigned after the builder is set up, and the listeners only run after the dialog exists.
 */
package pro.valrolin.pechkin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import pro.valrolin.Bitmessage.BMAddress;
import pro.valrolin.Bitmessage.BMAddressUtils;
import pro.valrolin.Bitmessage.BMLog;
import pro.valrolin.Bitmessage.BMPrivateData;

public class DialogCreateChan extends DialogFragment  {
    private String label;
    private String address;
    private String labels;
    private String type;
    private EditText editLabel;
    private TextView viewAddress;
    private AlertDialog dialog;


    /**
     * The factory passes no arguments, so nothing depends on a Bundle.
     */
    public static DialogCreateChan createChanDialog(){
        return new DialogCreateChan();
    }

 
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Uses the same layout as the label dialog; only the second caption is changed here.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dalog_label_address, null);
        builder.setView(view);
        Log.d("DialogLabelAddress", "onCreateDialog");
        TextView label1 = view.findViewById(R.id.labelDialog1);
        TextView label2 = view.findViewById(R.id.labelDialog2);
        editLabel = view.findViewById(R.id.dialogTextLabel);
        viewAddress = view.findViewById(R.id.dialogTextAddress);

        label2.setText("PasserPhase");

        editLabel.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String name = s.toString();
                if (name.length() != 0)
                {
                    // The preview is derived on every edit, so it always shows the current text's address.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    BMAddressUtils aUtils = new BMAddressUtils();

                    BMLog.LogD("DialogCreateChan","create chan");

                    // createChan gets an empty first argument and the passphrase; the same call is
                    // repeated on confirm, so the saved address matches the preview for the same
                    // text.
                    BMAddress address = aUtils.createChan("", name);
                    viewAddress.setText(address.getAddress());
                }
                else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });

        builder.setPositiveButton(R.string.string_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            	// The address is derived again from the current text rather than taken from the preview.
            	String name = editLabel.getText().toString();
            	BMAddressUtils aUtils = new BMAddressUtils();
                BMLog.LogD("DialogCreateChan","create chan");

            	BMAddress address = aUtils.createChan("", name);
                BMLog.LogD("DialogCreateChan","create chan "+address.getAddress());
	            // The order is: store the generated address, add an address-book entry, then
	            // register its public cipher key with the two fixed 1000 arguments.
	            BMPrivateData.addBMAddress(address);
                // For passphrase abc the address-book label becomes Chan:"abc", quotes included.
                BMPrivateData.addOrChangeAddressbok(address.getAddress(), "Chan:\""+name + "\"");
                BMPrivateData.addPubKey(address.getAddress(), address.getPublicCipherKey(),1000, 1000);
            }
        });

        builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });

        // Assigning the field here lets the text watcher and show listener reach the Yes button
        // through dialog.getButton.
        dialog=builder.create();
        // Yes starts disabled and stays so while the passphrase is empty.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(editLabel.getText().length() != 0);
            }
        });

        return dialog;
    }
}
