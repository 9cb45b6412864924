/*
 * One dialog class serves two modes, picked by the type argument. In label mode it edits an
 * address-book label through MainActivity. In broadcast mode it subscribes to the text the user
 * enters. The static factories pack label, address, joined labels and type into the fragment
 * arguments. onCreate unpacks them, and onCreateDialog sets the views and listeners for the mode.
 * Because of this, the factories must be used before the fragment is shown.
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

import pro.valrolin.Bitmessage.BMPrivateData;
import pro.valrolin.Bitmessage.BMProcessObject;

public class DialogLabelAddress extends DialogFragment  {
    private String label;
    private String address;
    private String labels;
    private String type;
    private EditText editLabel;
    private TextView viewAddress;
    private AlertDialog dialog;
    
    /**
     * For labels {"Home","Work"} the stored string is "Home\nWork\n".
     */
    public static DialogLabelAddress createLabelDialog(String label, String address, String labels[]){
        DialogLabelAddress lblDialog = new DialogLabelAddress();
        Bundle args = new Bundle();
        args.putString("label", label);
        args.putString("address", address);
        // Each label is joined followed by a newline, so the duplicate check below matches whole labels.
        String s = "";
        for(int i=0; i < labels.length; i++){
            s = s + labels[i] + "\n";
        }
        args.putString("labels", s);
        args.putString("type","label");
        lblDialog.setArguments(args);
        return lblDialog;
    }

    /**
     * Labels are joined with no separator here; the joined string is only checked in label mode.
     */
    public static DialogLabelAddress createAddBroadcast(String label, String address, String labels[]){
        DialogLabelAddress lblDialog = new DialogLabelAddress();
        Bundle args = new Bundle();
        args.putString("label", label);
        args.putString("address", address);
        String s = "";
        for(int i=0; i < labels.length; i++){
            s = s + labels[i];
        }
        args.putString("labels", s);
        args.putString("type","broadcast");
        lblDialog.setArguments(args);
        return lblDialog;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments is read directly, so a fragment not built by a factory has no arguments to
        // read.
        label = getArguments().getString("label");
        address = getArguments().getString("address");
        labels = getArguments().getString("labels");
        type = getArguments().getString("type");
        Log.d("DialogLabelAddress", "onCreate");
    }
        
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.dalog_label_address, null);
        builder.setView(view);
        Log.d("DialogLabelAddress", "onCreateDialog");
        TextView label1 = view.findViewById(R.id.labelDialog1);
        TextView label2 = view.findViewById(R.id.labelDialog2);
        editLabel = view.findViewById(R.id.dialogTextLabel);
        viewAddress = view.findViewById(R.id.dialogTextAddress);

        // The mode test holds when type occurs within the literal: "label".indexOf("label") is 0,
        // while "label".indexOf("broadcast") is -1, so each mode takes one branch.
        if (0 <= "label".indexOf(type)) {
            viewAddress.setText(address);
            editLabel.setText(label);
        }
        if (0 <= "broadcast".indexOf(type)) {
            // In broadcast mode the first caption moves to the second slot, the first is cleared,
            // and the address line reads "Broadcast".
            label2.setText(label1.getText().toString());
            label1.setText("");
            viewAddress.setText("Broadcast");
        }
        editLabel.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	if (0  <= "label".indexOf(type)) {
            		// With labels "Home\nWork\n", typing Work checks "\nHome\nWork\n" for
            		// "\nWork\n" and disables Yes; typing Wor finds no match and enables it.
            		String name = s.toString();
            		// Empty text, or text equal to an existing label, disables Yes. In broadcast
            		// mode Yes is never toggled here.
            		if (name.length() == 0 || ("\n" + labels).contains("\n" + name + "\n")) {
            			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            		}
            		else
            		{
            			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            		}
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
            public void onClick(DialogInterface dialog, int id) {
            	// Label mode casts the host to MainActivity, so this mode requires that activity
            	// as host.
            	if (0  <= "label".indexOf(type)) {
            		((MainActivity) getActivity()).setAddressBook(address, editLabel.getText().toString());
            	}
            	if (0  <= "broadcast".indexOf(type)) {
            		
            		String subscription = editLabel.getText().toString();
                    Log.d("DialogLabelAddress", "subscription on "+subscription);
                    // The subscription is stored first, then BMProcessObject.update is called.
                    BMPrivateData.addSubscribed(subscription);
                    BMProcessObject.update();
            		
            		
            	}
            }
        });

        builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });

        // No show listener is set here, so Yes keeps the AlertDialog default state until the first
        // edit in label mode.
        dialog=builder.create();

        return dialog;
    }
}
