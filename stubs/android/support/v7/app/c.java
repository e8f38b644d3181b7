// Stand-in for the support library's AlertDialog under its shrunk name "c", with its Builder "c.a"
// and the builder's parameters in the fields the app sets directly. The served support library
// has no such classes; the work is handed to the framework's AlertDialog.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

    c(Context context) {
        super(context);
    }

    /** The builder's parameters. */
    public static class AlertParams {
        /** the context */
        public final Context a;
        /** the title */
        public CharSequence f;
        /** the negative button's text */
        public CharSequence l;
        /** the negative button's listener */
        public DialogInterface.OnClickListener n;
        CharSequence message;
        DialogInterface.OnClickListener positiveListener;
        DialogInterface.OnCancelListener cancelListener;
        View view;

        AlertParams(Context context) {
            a = context;
        }
    }

    /** The builder. */
    public static class a {
        public final AlertParams a;

        public a(Context context) {
            a = new AlertParams(context);
        }

        /** Sets the message. */
        public a b(CharSequence message) {
            a.message = message;
            return this;
        }

        /** Sets the positive (OK) button's listener. */
        public a a(DialogInterface.OnClickListener listener) {
            a.positiveListener = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            a.cancelListener = listener;
            return this;
        }

        /** Sets the dialog's content view. */
        public a a(View view) {
            a.view = view;
            return this;
        }

        /** Creates the dialog. */
        public c a() {
            c dialog = new c(a.a);
            if (a.f != null) {
                dialog.setTitle(a.f);
            }
            if (a.message != null) {
                dialog.setMessage(a.message);
            }
            if (a.view != null) {
                dialog.setView(a.view);
            }
            dialog.setButton(BUTTON_POSITIVE, a.a.getText(android.R.string.ok), a.positiveListener);
            if (a.l != null) {
                dialog.setButton(BUTTON_NEGATIVE, a.l, a.n);
            }
            dialog.setOnCancelListener(a.cancelListener);
            return dialog;
        }
    }
}
