/*
 * Builds a centred dialog from the given title, message and button texts; button clicks go to a
 * ClickListenerInterface set afterwards.
 */
package com.obvifen.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.obvifen.R;

/**
 * Dialog with a title, a message and two buttons. The buttons only tell the listener; the caller
 * dismisses the dialog.
 */
public class CommonDialog extends Dialog {

    public interface ClickListenerInterface {
        void doConfirm();

        void doCancel();
    }

    /**
     * Public so callers can reach the confirm button directly; the cancel button is only visible
     * within the package.
     */
    public final TextView confirmBtn;
    final TextView cancelBtn;
    /**
     * Null until setClicklistener is called; clicks before then do nothing.
     */
    private ClickListenerInterface clickListenerInterface;

    public CommonDialog(Context context, String title, String message, String confirmText, String cancelText) {
        super(context, R.style.dialog);
        setContentView(R.layout.dialog_common);
        ((TextView) findViewById(R.id.tv_dialog_title)).setText(title);
        ((TextView) findViewById(R.id.tv_dialog_message)).setText(message);
        confirmBtn = findViewById(R.id.tv_dialog_confirm);
        cancelBtn = findViewById(R.id.tv_dialog_cancel);
        confirmBtn.setText(confirmText);
        cancelBtn.setText(cancelText);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read at click time, so a listener set after show() still takes
                // effect.
                if (clickListenerInterface != null) {
                    clickListenerInterface.doConfirm();
                }
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListenerInterface != null) {
                    clickListenerInterface.doCancel();
                }
            }
        });
    }

    /**
     * Replaces any previous listener; passing null makes both buttons do nothing.
     */
    public void setClicklistener(ClickListenerInterface clickListenerInterface) {
        this.clickListenerInterface = clickListenerInterface;
    }
}
