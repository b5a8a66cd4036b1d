/*
 * Builds a dialog at the bottom of the screen through Builder. The Builder collects text resources
 * and listeners, and create() inflates a new dialog and wires each button with bind. Each listener
 * is stored as a plain Object, and bind decides at click time which kind it is, and whether to
 * dismiss, by its type.
 */
package com.obvifen.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.obvifen.R;

/**
 * Dialog at the bottom of the screen with an optional title, a tip and a confirm button, plus an
 * optional cancel button. A button given an OnConfirmClickListener or OnCancleClickListener only
 * tells it (the listener dismisses); a button given a View or DialogInterface listener tells it
 * and dismisses the dialog.
 */
public class BottomDialog extends Dialog {

    /**
     * Gets the dialog itself; with this kind of listener the dialog stays open until the listener
     * dismisses it.
     */
    public interface OnConfirmClickListener {
        void onClick(BottomDialog dialog);
    }

    public interface OnCancleClickListener {
        void onClick(BottomDialog dialog);
    }

    /**
     * Package-private, so dialogs are made through Builder.create(). The window is anchored to the
     * bottom and stretched to full width, and the null check skips this when there is no window.
     */
    BottomDialog(Context context) {
        super(context, R.style.dialog);
        setContentView(R.layout.dialog_bottom);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence tipMessage;
        /**
         * String resource ids; 0, the default when no setter was called, hides that button.
         */
        private int confirmText;
        private int cancelText;
        /**
         * Holds whichever listener type was passed last; bind checks its runtime type on each
         * click.
         */
        private Object confirmListener;
        private Object cancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int title) {
            this.title = context.getText(title);
            return this;
        }

        public Builder setTipMessage(int tipMessage) {
            this.tipMessage = context.getText(tipMessage);
            return this;
        }

        public Builder setTipMessage(String tipMessage) {
            this.tipMessage = tipMessage;
            return this;
        }

        /**
         * All three confirm overloads store into the same fields, so a later call replaces an
         * earlier one whatever its listener type.
         */
        public Builder setConfirmClickListener(int text, OnConfirmClickListener listener) {
            return confirm(text, listener);
        }

        public Builder setConfirmClickListener(int text, View.OnClickListener listener) {
            return confirm(text, listener);
        }

        public Builder setConfirmClickListener(int text, DialogInterface.OnClickListener listener) {
            return confirm(text, listener);
        }

        public Builder setCancelClickListener(int text, OnCancleClickListener listener) {
            return cancel(text, listener);
        }

        /**
         * Cancel has no DialogInterface overload; a DialogInterface listener can only be given to
         * confirm.
         */
        public Builder setCancelClickListener(int text, View.OnClickListener listener) {
            return cancel(text, listener);
        }

        private Builder confirm(int text, Object listener) {
            this.confirmText = text;
            this.confirmListener = listener;
            return this;
        }

        private Builder cancel(int text, Object listener) {
            this.cancelText = text;
            this.cancelListener = listener;
            return this;
        }

        /**
         * Each call builds a new dialog from the Builder's current fields, so one Builder can
         * create several dialogs.
         */
        public BottomDialog create() {
            final BottomDialog dialog = new BottomDialog(context);
            TextView titleView = dialog.findViewById(R.id.tv_dialog_title);
            // Without a title the title view is removed from the layout instead of being left
            // empty.
            if (title == null) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setText(title);
            }
            ((TextView) dialog.findViewById(R.id.tv_dialog_message)).setText(tipMessage);
            // BUTTON_POSITIVE and BUTTON_NEGATIVE are passed only as the which argument for a
            // DialogInterface listener.
            bind(dialog, (TextView) dialog.findViewById(R.id.tv_dialog_confirm), confirmText, confirmListener,
                    DialogInterface.BUTTON_POSITIVE);
            bind(dialog, (TextView) dialog.findViewById(R.id.tv_dialog_cancel), cancelText, cancelListener,
                    DialogInterface.BUTTON_NEGATIVE);
            return dialog;
        }

        private static void bind(final BottomDialog dialog, TextView button, int text, final Object listener,
                                 final int which) {
            // A button with no text resource is hidden and gets no click handler, so its listener
            // is never called.
            if (text == 0) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog's own listener interfaces are checked first; an object that also
                    // implements View.OnClickListener takes this branch and the dialog is not
                    // dismissed.
                    if (listener instanceof OnConfirmClickListener) {
                        ((OnConfirmClickListener) listener).onClick(dialog);
                    } else if (listener instanceof OnCancleClickListener) {
                        ((OnCancleClickListener) listener).onClick(dialog);
                    } else {
                        // View listeners get the clicked button, and DialogInterface listeners get
                        // the dialog and which. A null listener matches neither type and the click
                        // only dismisses.
                        if (listener instanceof View.OnClickListener) {
                            ((View.OnClickListener) listener).onClick(v);
                        } else if (listener instanceof DialogInterface.OnClickListener) {
                            ((DialogInterface.OnClickListener) listener).onClick(dialog, which);
                        }
                        // Dismisses after the listener has run, so the listener still sees the
                        // dialog open.
                        dialog.dismiss();
                    }
                }
            });
        }
    }
}
