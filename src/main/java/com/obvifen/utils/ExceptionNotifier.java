/*
 * Restores the firmware updater's retry state after a failure. It hides the progress bar, the
 * percentage and the finish button, and shows the button row relabelled retry and cancel with the
 * retry message. It reaches all of these views through the callback's updater.
 */
package com.obvifen.utils;

import android.view.View;

import com.obvifen.R;

/**
 * When saving the downloaded firmware fails, offers the retry and cancel buttons again.
 */
class ExceptionNotifier implements Runnable {

    final FirmwareDownloadCallback parent;

    ExceptionNotifier(FirmwareDownloadCallback parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.updater.progressBar.setVisibility(View.GONE);
        parent.updater.progressNumberView.setVisibility(View.GONE);
        parent.updater.buttonLayout.setVisibility(View.VISIBLE);
        parent.updater.confirmButton.setText(R.string.retry);
        parent.updater.cancelButton.setText(R.string.cancel);
        parent.updater.finishButton.setVisibility(View.GONE);
        parent.updater.contentView.setVisibility(View.VISIBLE);
        parent.updater.contentView.setText(R.string.msg_retry);
    }

}
