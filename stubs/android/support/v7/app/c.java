// Stub: stand-in for the support library's alert dialog and its builder (c.a) under the short
// names the app calls; each call hands on to the framework AlertDialog.Builder.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c
{
    public static class a
    {
        private final AlertDialog.Builder builder;

        public a(Context context)
        {
            builder = new AlertDialog.Builder(context);
        }

        /** Lets the back key cancel the dialog. */
        public a a()
        {
            builder.setCancelable(true);
            return this;
        }

        public a a(View view)
        {
            builder.setView(view);
            return this;
        }

        public a b(CharSequence message)
        {
            builder.setMessage(message);
            return this;
        }

        /** The positive button, labelled OK. */
        public a a(DialogInterface.OnClickListener listener)
        {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** The negative button, labelled Cancel. */
        public a b(DialogInterface.OnClickListener listener)
        {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener)
        {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog b()
        {
            return builder.create();
        }
    }
}
