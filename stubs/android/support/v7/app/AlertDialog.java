// A small stand-in for the support-library class of this name (no registry serves android.support
// here), written from the app's callers. The short member names are the ones the app calls. It builds
// a framework android.app.AlertDialog through android.app.AlertDialog.Builder.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {
    /** The builder's parameters that callers set directly. */
    public static class AlertParams {
        /** The builder's context. */
        public final Context a;
        /** The dialog title. */
        public CharSequence f;

        AlertParams(Context context) {
            a = context;
        }
    }

    public static class Builder {
        /** The parameters; the title in a.f is applied when the dialog is created. */
        public final AlertParams a;
        private final android.app.AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new android.app.AlertDialog.Builder(context);
            a = new AlertParams(builder.getContext());
        }

        /** Sets the message. */
        public Builder b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** Sets the positive (OK) button's listener. */
        public Builder a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** Sets the negative (Cancel) button's listener. */
        public Builder b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        /** Sets the listener called when the dialog is cancelled. */
        public Builder a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** Sets the dialog's content view. */
        public Builder a(View view) {
            builder.setView(view);
            return this;
        }

        /** Creates the dialog with the title from the parameters. */
        public android.app.AlertDialog a() {
            builder.setTitle(a.f);
            return builder.create();
        }
    }
}
