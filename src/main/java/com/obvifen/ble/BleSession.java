package com.obvifen.ble;

import android.util.Log;

import com.obvifen.ecg.ble.request.command.PowerRequest;

/**
 * Continuing a measurement, after the work mode: sends the power command for the test.
 */
class BleSession implements AsyncCallback<Packet> {
    final PaceMakerCallback manager;

    BleSession(PaceMakerCallback manager) {
        this.manager = manager;
    }

    @Override
    public void onSuccess(Packet packet) {
        // The packet is not read. power and testId come from the PaceMakerCallback that started
        // the chain.
        manager.device.currentDevice.writeRequest(new PowerRequest(manager.power, manager.testId), new PowerContinueCallback(this));
    }

    @Override
    public void onFailure(Throwable e) {
        // The chain stops here, and no power command is sent.
        Log.e("BleManagement", "continue test, work mode onFailure " + e);
    }
}
