/*
 * Redraws the picker when a worker posts message 1, moving the invalidate onto the thread whose
 * Looper this handler was created on. Other codes are ignored.
 */
package com.obvifen.utils;

import android.os.Handler;
import android.os.Message;

class PickerRedrawHandler extends Handler {

    final ScrollerNumberPicker picker;

    PickerRedrawHandler(ScrollerNumberPicker picker) {
        this.picker = picker;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == 1)
            picker.invalidate();
    }

}
