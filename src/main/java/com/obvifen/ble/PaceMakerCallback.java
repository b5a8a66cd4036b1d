/*
 * First link of the continue-measurement chain: it holds the work mode, power bytes and test id,
 * which the later callbacks read back through this object.
 */
package com.obvifen.ble;

import android.util.Log;

import com.obvifen.ecg.ble.request.DeleteOfflineDataOp;

/**
 * Continuing a measurement: after the pacemaker flag the work mode is written (BleSession), then
 * the power command (PowerContinueCallback).
 */
class PaceMakerCallback implements AsyncCallback<Packet> {
    final BleManager2 device;
    final byte[] workMode;
    final byte[] power;
    final int testId;

    PaceMakerCallback(BleManager2 device, byte[] workMode, byte[] power, int testId) {
        this.device = device;
        this.workMode = workMode;
        this.power = power;
        this.testId = testId;
    }

    @Override
    public void onSuccess(Packet packet) {
        Log.d("BleManagement", "PaceMaker flag sent");
        // This reaches through device.currentDevice, so a device must still be current when the
        // reply arrives; BleSession receives this object so it can read power and testId.
        device.currentDevice.writeRequest(new DeleteOfflineDataOp.OfflineRequest(workMode), new BleSession(this));
    }

    @Override
    public void onFailure(Throwable e) {
        Log.e("BleManagement", "PaceMaker flag onFailure " + e);
    }
}
