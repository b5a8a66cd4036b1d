package com.obvifen.ble;

import android.util.Log;

import com.obvifen.sdk.http.ResponseCallback;

/**
 * Logs the server's answer to saving the patch information.
 */
class FitpatchUploadCallback implements ResponseCallback {
    final BleManager2 manager;

    FitpatchUploadCallback(BleManager2 manager) {
        this.manager = manager;
    }

    @Override
    public void onSuccess(Object response) {
        Log.i("BleManagement", "save fitpatch info success");
    }

    @Override
    public void onFailure(String message, Throwable error) {
        Log.e("BleManagement", "save fitpatch info fail " + message);
    }
}
