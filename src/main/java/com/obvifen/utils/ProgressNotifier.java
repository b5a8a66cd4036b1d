/*
 * Shows one download percentage on the updater: the value given at construction goes to the
 * progress bar and to its text, so 42 shows "42%".
 */
package com.obvifen.utils;

/**
 * Shows the download progress of the firmware file.
 */
class ProgressNotifier implements Runnable {

    final FirmwareDownloadCallback parent;
    final int progress;

    ProgressNotifier(FirmwareDownloadCallback parent, int progress) {
        this.parent = parent;
        this.progress = progress;
    }

    @Override
    public void run() {
        parent.updater.progressBar.setProgress(progress);
        parent.updater.progressNumberView.setText(progress + "%");
    }

}
