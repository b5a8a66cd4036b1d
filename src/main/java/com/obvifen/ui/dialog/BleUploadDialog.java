package com.obvifen.ui.dialog;

/**
 * Name under which the offline-data upload (BLE download, then OSS upload) is logged.
 */
public final class BleUploadDialog {
    /**
     * Private, so the class is never instantiated.
     */
    private BleUploadDialog() {
    }
}
