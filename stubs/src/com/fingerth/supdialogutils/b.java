// Stand-in for SupDialogUtils (fingerth, JitPack; not served), under the short names the app uses:
// b.a(...) shows one app-wide loading dialog with a message, b.c() dismisses it. The dialog can
// be cancelled with the back key (the boolean says whether a touch outside cancels it too); the
// last argument hears the keys, the cancel, or just the cancel with no arguments.
package com.fingerth.supdialogutils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

public class b {

    /** Look of the loading dialog. */
    public enum g_2 {
        IosType
    }

    /** Told when the dialog is cancelled. */
    public interface CancelListener {
        void onCancel();
    }

    private static ProgressDialog dialog;

    public static void a(Activity activity, g_2 type, String message, boolean cancelOnTouchOutside,
                         DialogInterface.OnKeyListener keyListener) {
        show(activity, message, cancelOnTouchOutside).setOnKeyListener(keyListener);
    }

    public static void a(Activity activity, g_2 type, String message, boolean cancelOnTouchOutside,
                         DialogInterface.OnCancelListener cancelListener) {
        show(activity, message, cancelOnTouchOutside).setOnCancelListener(cancelListener);
    }

    public static void a(Activity activity, g_2 type, String message, boolean cancelOnTouchOutside,
                         final CancelListener cancelListener) {
        show(activity, message, cancelOnTouchOutside).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                cancelListener.onCancel();
            }
        });
    }

    /** Dismisses the loading dialog, if one is showing; may be called from any thread. */
    public static void c() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private static ProgressDialog show(Activity activity, String message, boolean cancelOnTouchOutside) {
        c();
        dialog = new ProgressDialog(activity);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        dialog.show();
        return dialog;
    }
}
