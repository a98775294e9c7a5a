/*
 * Stand-in for the support library's alert dialog (android.support.v7.app.c, builder c.a), which
 * needs appcompat-v7 and lifecycle artifacts that no registry here serves. It builds a framework
 * AlertDialog with the title, message, view, ok and cancel buttons and cancel listener given.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

    protected c(Context context) {
        super(context);
    }

    /** What the builder collects: the context in a, the title in f. */
    public static class P {
        public final Context a;
        public CharSequence f;
        CharSequence message;
        View view;
        DialogInterface.OnClickListener positive;
        DialogInterface.OnClickListener negative;
        DialogInterface.OnCancelListener cancel;

        P(Context context) {
            a = context;
        }
    }

    public static class a {
        public final P a;

        public a(Context context) {
            a = new P(context);
        }

        public a b(CharSequence message) {
            a.message = message;
            return this;
        }

        public a a(DialogInterface.OnClickListener listener) {
            a.positive = listener;
            return this;
        }

        public a b(DialogInterface.OnClickListener listener) {
            a.negative = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            a.cancel = listener;
            return this;
        }

        public a a(View view) {
            a.view = view;
            return this;
        }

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
            if (a.positive != null) {
                dialog.setButton(BUTTON_POSITIVE, a.a.getText(android.R.string.ok), a.positive);
            }
            if (a.negative != null) {
                dialog.setButton(BUTTON_NEGATIVE, a.a.getText(android.R.string.cancel), a.negative);
            }
            dialog.setOnCancelListener(a.cancel);
            return dialog;
        }
    }
}
