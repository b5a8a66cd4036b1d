/*
 * Animates a picker fling off the UI thread by shifting every item one step at a time and asking
 * the picker's handler to redraw after each step. It then reports the item left in the centre.
 */
package com.obvifen.utils;

import android.os.Message;

class PickerFlingRunnable implements Runnable {

    final ScrollerNumberPicker picker;
    final int distance;

    PickerFlingRunnable(ScrollerNumberPicker picker, int distance) {
        this.picker = picker;
        this.distance = distance;
    }

    @Override
    public void run() {
        int tempFlag = Math.abs(this.distance), moveStep = 1;
        // Zero counts as a negative move, but then no step is taken.
        if (this.distance > 0) {
            moveStep = 1;
        } else {
            moveStep = -1;
        }

        // The pre-decrement gives |distance| - 1 single steps and leaves tempFlag at 0. For
        // distance 5 the items move 4 in total, and the shift below adds 0.
        while (--tempFlag > 0) {
            for (ScrollerNumberPicker.Item ruler : picker.items)
                ruler.shiftBy((moveStep) * 1);

            Message message = new Message();

            message.what = 1;

            picker.handler.sendMessage(message);

            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        for (ScrollerNumberPicker.Item ruler : picker.items)
            ruler.shiftBy((moveStep) * tempFlag);

        Message message = new Message();
        message.what = 1;
        picker.handler.sendMessage(message);
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Only the first centred item is reported, and only when a listener is set.
        for (ScrollerNumberPicker.Item ruler : picker.items) {
            if (ruler.isInCenter()) {
                if (picker.selectListener != null)
                    picker.selectListener.onSelected(ruler.index, ruler.text);
                break;
            }
        }
    }

}
