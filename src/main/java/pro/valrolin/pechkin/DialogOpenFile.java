package pro.valrolin.pechkin;

import android.app.DialogFragment;
import android.content.Context;

public class DialogOpenFile extends DialogFragment {
    public static DialogOpenFile createImportDialog(Context context) { throw new UnsupportedOperationException("TODO"); }
    public static DialogOpenFile createExportDialog(Context context) { throw new UnsupportedOperationException("TODO"); }
}
