package com.obvifen.ui.dialog;

import android.app.Dialog;
import android.content.Context;

import com.obvifen.R;

/**
 * A spinner without text while an upload waits (show0combie), closed with dismiss, which may be
 * called from any thread.
 */
public class LoadingDialogHelper {
    private static Dialog dialog;

    public static synchronized void show0combie(Context context, boolean cancelable) {
        // Closes an earlier spinner so it is not left on screen with nothing referring to it.
        dismiss();
        dialog = new Dialog(context, R.style.dialog);
        dialog.setContentView(R.layout.dialog_loading);
        dialog.findViewById(R.id.tv_loading_msg).setVisibility(android.view.View.GONE);
        // Even if back cancels it, the field keeps the dialog until dismiss runs.
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public static synchronized void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
