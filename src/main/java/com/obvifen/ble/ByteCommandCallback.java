package com.obvifen.ble;

import android.util.Log;

/**
 * After the patch takes the byte (253: the MTU it should use for the offline data), the larger MTU
 * is negotiated and the model check goes on, as saveFitpatchInfo does when the MTU is already set.
 */
class ByteCommandCallback implements AsyncCallback<Packet> {
    final BleManager2 manager;
    final Integer value;

    ByteCommandCallback(BleManager2 manager, Integer value) {
        this.manager = manager;
        this.value = value;
    }

    @Override
    public void onSuccess(Packet packet) {
        Log.i("BleManagement", "ByteCommand " + value + " onSuccess");
        // The model check runs only if requestMtuWithRetry returns true. Otherwise the setup ends
        // here.
        if (manager.requestMtuWithRetry(value)) {
            manager.checkFitpatchModel(false);
        }
    }

    @Override
    public void onFailure(Throwable e) {
        // On failure the MTU stays as it is and the model check does not run.
        Log.e("BleManagement", "ByteCommand " + value + " onFailure " + e);
    }
}
