/*
 * Handles the reply to TestManager.queryWorkMode by passing the first payload byte, read as
 * unsigned 0 to 255, to an optional callback. Unlike the other query handlers it does not store
 * the value on the manager. On failure the callback gets manager.workMode, which starts at -1.
 */
package com.obvifen.ecg.measure;

import android.util.Log;

import com.obvifen.ble.AsyncCallback;
import com.obvifen.ble.Packet;

import utils.BytesReader;

class WorkModeQuery implements AsyncCallback {
    final TestManager manager;
    final TestManager.WorkModeCallback callback;

    WorkModeQuery(TestManager testManager, TestManager.WorkModeCallback cb) {
        manager = testManager;
        callback = cb;
    }

    public void onWorkModeRead(Packet packet) {
        byte[] payload = packet.getPayload();
        int mode = new BytesReader(payload).readByte() & 255;
        Log.i(manager.tag, "WorkMode=" + mode);
        if (callback != null) {
            callback.onResult(mode);
        }
    }

    @Override
    public void onFailure(Throwable throwable) {
        if (callback != null) {
            callback.onResult(manager.workMode);
        }
    }

    @Override
    public void onSuccess(Object obj) {
        onWorkModeRead((Packet) obj);
    }
}
