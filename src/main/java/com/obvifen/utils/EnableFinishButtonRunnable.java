/*
 * Runs on the UI thread after the firmware transfer completes. It makes the finish button
 * clickable again and switches it from the normal colour StartUpdateClickListener set to the
 * running colour.
 */
package com.obvifen.utils;

import com.obvifen.R;
import com.obvifen.ui.component.LienBaseApplication;

class EnableFinishButtonRunnable implements Runnable {

    final FirmwareUpdateListener parent;

    EnableFinishButtonRunnable(FirmwareUpdateListener parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.updater.finishButton.setClickable(true);
        parent.updater.finishButton.setTextColor(LienBaseApplication.getApplicationContext().getResources().getColor(R.color.update_hex_bt_bg_running));
    }

}
