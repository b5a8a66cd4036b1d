/*
 * Setup step that decodes the serial-number reply with FitpatchInfoCallback.text, stores it in
 * memory and in the database, then asks for the status.
 */
package com.obvifen.ble;

import android.util.Log;

/**
 * Device setup: the serial number, then the status.
 */
class DeviceInfoCallback implements AsyncCallback<Packet> {
    final BleManager2 manager;

    DeviceInfoCallback(BleManager2 manager) {
        this.manager = manager;
    }

    @Override
    public void onSuccess(Packet packet) {
        String serialNumber = FitpatchInfoCallback.text(packet);
        Log.i("BleManagement", "DeviceInfo serialNumber=" + serialNumber);
        manager.fitpatchModel.serialNumber = serialNumber;
        manager.dbFitPatch.setSerialNumber(serialNumber);
        // This also runs when the payload is null or all zeros, in which case an empty serial
        // number is saved.
        manager.queryStatus();
    }

    @Override
    public void onFailure(Throwable e) {
        Log.e("BleManagement", "DeviceInfo onFailure " + e);
    }
}
