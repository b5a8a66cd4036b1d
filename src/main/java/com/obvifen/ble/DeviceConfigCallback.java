/*
 * Setup-chain handler for the device-config reply: it stores the filter strength in both the
 * in-memory model and the database record, then asks for the firmware version.
 */
package com.obvifen.ble;

import android.util.Log;

/**
 * Device setup: the high-pass filter strength (1 strong, 0 weak) and the LED switch, then the
 * firmware version.
 */
class DeviceConfigCallback implements AsyncCallback<Packet> {
    final BleManager2 manager;

    DeviceConfigCallback(BleManager2 manager) {
        this.manager = manager;
    }

    @Override
    public void onSuccess(Packet packet) {
        byte[] payload = packet.getPayload();
        // A payload shorter than two bytes stores nothing, yet queryFirmware still runs, so setup
        // continues with the previous filter value.
        if (payload != null && payload.length >= 2) {
            manager.fitpatchModel.highPassFilterValue = payload[0];
            manager.dbFitPatch.setEcgFilterStrength(payload[0]);
            manager.dbFitPatch.setLedSwitch(payload[1] & 0xFF);
        }
        Log.i("BleManagement", "DeviceConfig filter=" + manager.fitpatchModel.highPassFilterValue);
        manager.queryFirmware();
    }

    @Override
    public void onFailure(Throwable e) {
        Log.e("BleManagement", "DeviceConfig onFailure " + e);
    }
}
