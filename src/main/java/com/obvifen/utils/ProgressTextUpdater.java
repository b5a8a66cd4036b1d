/*
 * Writes the update percentage into the dialog's content text. Progress is read when this runs on
 * the UI thread, so it shows the latest value rather than the value at posting time.
 */
package com.obvifen.utils;

import com.obvifen.R;
import com.obvifen.ui.component.LienBaseApplication;

class ProgressTextUpdater implements Runnable {

    final FirmwareUpdateListener parent;

    ProgressTextUpdater(FirmwareUpdateListener parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.updater.contentView.setText(LienBaseApplication.getApplicationContext().getString(R.string.firmware_updating) + parent.updater.progress + "%");
    }

}
