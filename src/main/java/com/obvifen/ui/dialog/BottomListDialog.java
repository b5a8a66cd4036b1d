/*
 * Builds a bottom-anchored dialog through Builder with one CheckBox per item, added in list order.
 * Each box's change handler updates the dialog's sorted set of ticked positions and passes a copy
 * of it to the optional check listener. The confirm and cancel handlers only call their listeners
 * and never dismiss, so the caller closes the dialog and reads the result with getSelectResult.
 */
package com.obvifen.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvifen.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Dialog at the bottom of the screen with a title and a list of items to tick, plus the confirm
 * and cancel buttons given (each only tells its listener). The selection is the ticked items' positions in
 * ascending order.
 */
public class BottomListDialog extends Dialog {

    public interface OnConfirmClickListener {
        void onClick(BottomListDialog dialog);
    }

    public interface OnCancelClickListener {
        void onClick(BottomListDialog dialog);
    }

    /**
     * Gets a new list of the ticked positions, in ascending order, after every tick or untick.
     */
    public interface OnCheckChangeListener {
        void onCheck(List<Integer> list);
    }

    /**
     * The sorted set keeps positions ascending and without duplicates: ticking 3 and then 1 gives
     * [1, 3], and ticking 1 again changes nothing.
     */
    private final TreeSet<Integer> selected = new TreeSet<>();

    BottomListDialog(Context context) {
        super(context, R.style.dialog);
        setContentView(R.layout.dialog_bottom_list);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /** Positions of the ticked items, ascending. */
    public List<Integer> getSelectResult() {
        // Copies the set, so changing the returned list does not change the selection.
        return new ArrayList<>(selected);
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        /**
         * Items accumulate across addItemList calls, and an item's position is its index in this
         * combined list.
         */
        private final List<String> items = new ArrayList<>();
        private int confirmText;
        private int cancelText;
        private OnConfirmClickListener confirmListener;
        private OnCancelClickListener cancelListener;
        private OnCheckChangeListener checkChangeListener;
        /**
         * Applies to every item at once; there is no way to start with only some items ticked.
         */
        private boolean checkAll;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int title) {
            this.title = context.getText(title);
            return this;
        }

        public Builder addItemList(List<String> list) {
            items.addAll(list);
            return this;
        }

        public Builder setConfirmClickListener(int text, OnConfirmClickListener listener) {
            this.confirmText = text;
            this.confirmListener = listener;
            return this;
        }

        public Builder setCancelClickListener(int text, OnCancelClickListener listener) {
            this.cancelText = text;
            this.cancelListener = listener;
            return this;
        }

        public Builder setOnCheckChangeListener(OnCheckChangeListener listener) {
            this.checkChangeListener = listener;
            return this;
        }

        /** Whether every item starts ticked. */
        public Builder checkAll(boolean checkAll) {
            this.checkAll = checkAll;
            return this;
        }

        public BottomListDialog create() {
            final BottomListDialog dialog = new BottomListDialog(context);
            ((TextView) dialog.findViewById(R.id.tv_dialog_title)).setText(title);
            LinearLayout list = dialog.findViewById(R.id.ll_dialog_items);
            for (int i = 0; i < items.size(); i++) {
                // Copied into a final local so each box's handler keeps its own index.
                final int position = i;
                CheckBox item = new CheckBox(context);
                item.setText(items.get(i));
                // Ticked before the change handler is attached, so starting ticked does not fire
                // it. That is why the position is added to selected directly below.
                item.setChecked(checkAll);
                if (checkAll) {
                    dialog.selected.add(position);
                }
                item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            dialog.selected.add(position);
                        } else {
                            // Set.remove takes an Object, so the int is boxed and the value is
                            // removed, not the element at that index.
                            dialog.selected.remove(position);
                        }
                        if (checkChangeListener != null) {
                            // Runs after selected is updated, so the listener sees the state that
                            // includes this change.
                            checkChangeListener.onCheck(dialog.getSelectResult());
                        }
                    }
                });
                list.addView(item);
            }
            TextView confirm = dialog.findViewById(R.id.tv_dialog_confirm);
            if (confirmText == 0) {
                confirm.setVisibility(View.GONE);
            } else {
                confirm.setText(confirmText);
            }
            // Attached even when the button is hidden; with no listener set, a click does nothing.
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (confirmListener != null) {
                        confirmListener.onClick(dialog);
                    }
                }
            });
            TextView cancel = dialog.findViewById(R.id.tv_dialog_cancel);
            if (cancelText == 0) {
                cancel.setVisibility(View.GONE);
            } else {
                cancel.setText(cancelText);
            }
            // The cancel handler is also attached whether or not the button is shown, and it never
            // dismisses.
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cancelListener != null) {
                        cancelListener.onClick(dialog);
                    }
                }
            });
            return dialog;
        }
    }
}
