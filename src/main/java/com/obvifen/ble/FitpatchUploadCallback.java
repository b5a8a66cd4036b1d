package com.obvifen.ble;

import android.util.Log;

import com.obvifen.event.CloseMeasureEvent;
import com.obvifen.sdk.http.ResponseCallback;

import org.greenrobot.eventbus.EventBus;

/**
 * Logs the server's answer to saving the patch information and tells the SDK's bind screen:
 * CloseMeasureEvent 12 (saved, hand back to the host) or 11 (not saved, bind again).
 */
class FitpatchUploadCallback implements ResponseCallback {
    final BleManager2 manager;

    FitpatchUploadCallback(BleManager2 manager) {
        this.manager = manager;
    }

    @Override
    public void onSuccess(Object response) {
        Log.i("BleManagement", "save fitpatch info success");
        // Posted from the response callback's thread. Each subscriber's thread mode decides where
        // it runs.
        EventBus.getDefault().post(new CloseMeasureEvent(12));
    }

    @Override
    public void onFailure(String message, Throwable error) {
        Log.e("BleManagement", "save fitpatch info fail " + message);
        // Any failure, whatever the message, asks for binding again.
        EventBus.getDefault().post(new CloseMeasureEvent(11));
    }
}
