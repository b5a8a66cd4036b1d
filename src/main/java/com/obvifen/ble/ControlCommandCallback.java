/*
 * Completion handler for the control command that only logs the outcome; it changes no manager
 * state and starts no follow-up request.
 */
package com.obvifen.ble;

import android.util.Log;

/**
 * Logs the patch's answer to the control command.
 */
class ControlCommandCallback implements AsyncCallback<Packet> {
    final BleManager2 manager;

    ControlCommandCallback(BleManager2 manager) {
        this.manager = manager;
    }

    @Override
    public void onSuccess(Packet packet) {
        Log.i("BleManagement", "ControlCommand onSuccess");
    }

    @Override
    public void onFailure(Throwable e) {
        Log.e("BleManagement", "ControlCommand onFailure " + e);
    }
}
