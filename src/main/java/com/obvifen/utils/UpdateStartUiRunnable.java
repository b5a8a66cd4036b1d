package com.obvifen.utils;

import android.view.View;

import com.obvifen.R;
import com.obvifen.ui.component.LienBaseApplication;

/**
 * When the downloaded file goes to the patch, swaps the download progress for the update text.
 */
class UpdateStartUiRunnable implements Runnable {

    final FirmwareUpdateUtil owner;

    UpdateStartUiRunnable(FirmwareUpdateUtil owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.progressBar.setVisibility(View.GONE);
        owner.progressNumberView.setVisibility(View.GONE);
        owner.contentView.setVisibility(View.VISIBLE);
        // progress is read when this runs, not when it was posted, so the latest value shows.
        owner.contentView.setText(LienBaseApplication.getApplicationContext().getString(R.string.firmware_updating) + owner.progress + "%");
    }

}
