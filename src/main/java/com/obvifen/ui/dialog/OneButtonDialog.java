/*
 * Builds a centred dialog with a title, a message and one button, whose click goes to a listener
 * set afterwards.
 */
package com.obvifen.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.obvifen.R;

/**
 * Dialog with a title, a message and one button, which only tells the listener.
 */
public class OneButtonDialog extends Dialog {

    public interface ClickListenerInterface {
        void doConfirm();
    }

    /**
     * Null until setClicklistener is called; clicks before then do nothing.
     */
    private ClickListenerInterface clickListenerInterface;

    public OneButtonDialog(Context context, String title, String message, String confirmText) {
        super(context, R.style.dialog);
        setContentView(R.layout.dialog_one_button);
        ((TextView) findViewById(R.id.tv_dialog_title)).setText(title);
        ((TextView) findViewById(R.id.tv_dialog_message)).setText(message);
        TextView confirm = findViewById(R.id.tv_dialog_confirm);
        confirm.setText(confirmText);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read at each click, so a listener set after show() still takes
                // effect, and the dialog stays open until the caller dismisses it.
                if (clickListenerInterface != null) {
                    clickListenerInterface.doConfirm();
                }
            }
        });
    }

    /**
     * Replaces any previous listener; null turns the button into a no-op.
     */
    public void setClicklistener(ClickListenerInterface clickListenerInterface) {
        this.clickListenerInterface = clickListenerInterface;
    }
}
