/*
 * Setup step that decodes the firmware reply as text, records it in the model and the database,
 * and then calls saveFitpatchInfo.
 */
package com.obvifen.ble;

import android.util.Log;

/**
 * Last step of the device setup: the firmware version, then the information is saved.
 */
class FirmwareCallback implements AsyncCallback<Packet> {
    final BleManager2 manager;

    FirmwareCallback(BleManager2 manager) {
        this.manager = manager;
    }

    @Override
    public void onSuccess(Packet packet) {
        String version = FitpatchInfoCallback.text(packet);
        Log.i("BleManagement", "Firmware version=" + version);
        manager.fitpatchModel.firmwareVersion = version;
        manager.dbFitPatch.setFirmwareVersion(version);
        manager.saveFitpatchInfo();
    }

    @Override
    public void onFailure(Throwable e) {
        // A failed query only logs, so the chain stops here and saveFitpatchInfo is not called.
        Log.e("BleManagement", "Firmware onFailure " + e);
    }
}
