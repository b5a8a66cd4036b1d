package com.obvifen.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.obvifen.R;

/**
 * The app's one loading dialog: a spinner and a message. A new one replaces the one shown;
 * hideLoadingDialog may be called from any thread.
 */
public class LoadingDialog {
    private static Dialog loadingDialog;

    public static Dialog createLoadingDialog(Context context, String message) {
        return createLoadingDialog(context, message, R.style.dialog);
    }

    /** themeResId 0 takes the default loading look. */
    public static synchronized Dialog createLoadingDialog(Context context, String message, int themeResId) {
        // Closes the previous loading dialog first. Otherwise it would stay on screen with nothing
        // left to dismiss it.
        hideLoadingDialog();
        Dialog dialog = new Dialog(context, themeResId != 0 ? themeResId : R.style.dialog);
        dialog.setContentView(R.layout.dialog_loading);
        TextView text = dialog.findViewById(R.id.tv_loading_msg);
        if (TextUtils.isEmpty(message)) {
            text.setVisibility(View.GONE);
        } else {
            text.setText(message);
        }
        // Back and outside touches cannot close it; only hideLoadingDialog or a dismiss on the
        // returned dialog does.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        loadingDialog = dialog;
        return dialog;
    }

    /**
     * Synchronized guards the shared field across threads; Dialog.dismiss may be called off the UI
     * thread.
     */
    public static synchronized void hideLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
}
