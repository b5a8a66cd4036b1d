package com.obvifen.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.obvifen.R;

/**
 * Centred dialog around a view. Made with a view, it shows that view; made with a message, it
 * shows the message in tv_tip over two buttons (tv_exit, tv_cancel), or, with a theme, over the
 * buttons bt_cancel and bt_confirm. The caller wires the buttons.
 */
public class PaceMakerDialog extends Dialog {

    public PaceMakerDialog(Context context, View view) {
        super(context, R.style.dialog);
        // The given view is the whole content; none of the layout's ids exist in this form.
        setContentView(view);
    }

    public PaceMakerDialog(Context context, String message) {
        super(context, R.style.dialog);
        setContentView(R.layout.dialog_pace_maker);
        ((TextView) findViewById(R.id.tv_tip)).setText(message);
        // The message form keeps tv_exit and tv_cancel and hides the other pair.
        findViewById(R.id.bt_cancel).setVisibility(View.GONE);
        findViewById(R.id.bt_confirm).setVisibility(View.GONE);
    }

    public PaceMakerDialog(Context context, int themeResId, String message) {
        super(context, themeResId);
        setContentView(R.layout.dialog_pace_maker);
        ((TextView) findViewById(R.id.tv_tip)).setText(message);
        // The themed form keeps bt_cancel and bt_confirm. The theme replaces R.style.dialog.
        findViewById(R.id.tv_exit).setVisibility(View.GONE);
        findViewById(R.id.tv_cancel).setVisibility(View.GONE);
    }
}
