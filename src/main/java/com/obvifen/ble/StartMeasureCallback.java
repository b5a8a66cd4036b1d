/*
 * Receives the patch's answer to the start-measure request and only logs it under the
 * BleManagement tag; neither outcome changes any state or sends a further command.
 */
package com.obvifen.ble;

import android.util.Log;

/**
 * Logs the patch's answer to the start-measure command.
 */
class StartMeasureCallback implements AsyncCallback<Packet> {
    final BleManager2 manager;

    StartMeasureCallback(BleManager2 manager) {
        this.manager = manager;
    }

    @Override
    public void onSuccess(Packet packet) {
        Log.i("BleManagement", "StartMeasure onSuccess");
    }

    @Override
    public void onFailure(Throwable e) {
        Log.e("BleManagement", "StartMeasure onFailure " + e);
    }
}
