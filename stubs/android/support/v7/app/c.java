// Stand-in for appcompat-v7's AlertDialog, under the shortened name the callers use ("c"), with its
// Builder as the nested class "a". The button labels and the title were constants folded out of the
// calls; they are android.R.string.ok / cancel and the app's track_info_dialog_title.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/** An alert dialog (the framework one). */
public class c extends AlertDialog {

    protected c(Context context) {
        super(context);
    }

    /** The dialog's builder; each call sets one part of the dialog it will return. */
    public static class a {
        private final c dialog;

        public a(Context context) {
            dialog = new c(context);
        }

        /** setMessage */
        public a b(String message) {
            dialog.setMessage(message);
            return this;
        }

        /** setPositiveButton(android.R.string.ok, listener) */
        public a a(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(android.R.string.ok), listener);
            return this;
        }

        /** setNegativeButton(android.R.string.cancel, listener) */
        public a b(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(android.R.string.cancel), listener);
            return this;
        }

        /** setOnCancelListener */
        public a a(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        /** setTitle(the track-info dialog title) */
        public a a() {
            dialog.setTitle(com.renvovik.jassbajwa.R.string.track_info_dialog_title);
            return this;
        }

        /** setView */
        public a a(View view) {
            dialog.setView(view);
            return this;
        }

        /** create */
        public c b() {
            return dialog;
        }
    }
}
