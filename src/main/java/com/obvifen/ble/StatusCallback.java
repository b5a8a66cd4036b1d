package com.obvifen.ble;

import android.util.Log;

import com.obvifen.common.UploadState;

/**
 * Device setup: the work mode and whether the patch holds an offline record still to be pulled,
 * then the configuration.
 */
class StatusCallback implements AsyncCallback<Packet> {
    final BleManager2 manager;

    StatusCallback(BleManager2 manager) {
        this.manager = manager;
    }

    @Override
    public void onSuccess(Packet packet) {
        byte[] payload = packet.getPayload();
        // A reply shorter than two bytes leaves the saved work mode and the upload flag as they
        // were, and the config query below still runs.
        if (payload != null && payload.length >= 2) {
            // The & 0xFF reads the mode as 0..255 instead of a negative byte.
            manager.dbFitPatch.setWorkModel(payload[0] & 0xFF);
            UploadState.isUploading = payload[1] != 0;
        }
        Log.i("BleManagement", "Status workModel=" + manager.dbFitPatch.getWorkModel() + " uploading=" + UploadState.isUploading);
        manager.queryDeviceConfig();
    }

    @Override
    public void onFailure(Throwable e) {
        Log.e("BleManagement", "Status onFailure " + e);
    }
}
