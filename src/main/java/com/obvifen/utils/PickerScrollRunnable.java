/*
 * Scrolls the picker from a worker thread, applying offsets in steps of 10 every 5 ms up to five
 * item heights, then releases and settles it.
 */
package com.obvifen.utils;

class PickerScrollRunnable implements Runnable {

    final ScrollerNumberPicker picker;
    final int scrollSteps;

    PickerScrollRunnable(ScrollerNumberPicker picker, int scrollSteps) {
        this.picker = picker;
        this.scrollSteps = scrollSteps;
    }

    @Override
    public void run() {
        int i;
        for (i = 0; i < picker.itemHeight * 5; i += 10) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            picker.applyOffset(this.scrollSteps > 0 ? i : -i);
        }
        // i ends one step past the last offset, so with itemHeight 40 it stops at 200 and 190 is
        // passed.
        picker.releaseScroll(this.scrollSteps > 0 ? i - 10 : -i + 10);
        picker.settleSelection();
    }

}
