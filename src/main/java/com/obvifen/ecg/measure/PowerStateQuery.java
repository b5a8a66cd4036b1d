/*
 * Handles the reply to TestManager.queryPowerState. It reads the first payload byte as unsigned
 * and stores 1 on the manager when that byte is 1, or 0 for any other value. It then passes the
 * stored state to an optional callback. On failure the callback gets the cached state, which is -1
 * if no read has succeeded.
 */
package com.obvifen.ecg.measure;

import android.util.Log;

import com.obvifen.ble.AsyncCallback;
import com.obvifen.ble.Packet;
import com.obvifen.utils.LogUtil;

import utils.BytesReader;

class PowerStateQuery implements AsyncCallback {
    final TestManager manager;
    final TestManager.PowerStateCallback callback;

    PowerStateQuery(TestManager testManager, TestManager.PowerStateCallback cb) {
        manager = testManager;
        callback = cb;
    }

    public void onPowerStateRead(Packet packet) {
        BytesReader reader = new BytesReader(packet.getPayload());
        int state = reader.readByte() & 0xFF;
        Log.e(manager.tag, "检查当前是否有正在测量，ecgPower = " + state);
        // Example: byte 0x01 gives 1, while 0x00, 0x02 or 0xFF all give 0.
        if (state == 1) {
            manager.powerState = 1;
        } else {
            manager.powerState = 0;
        }
        if (callback != null) {
            callback.onResult(manager.powerState);
        }
    }

    @Override
    public void onFailure(Throwable throwable) {
        LogUtil.saveLog(PowerStateQuery.class, null, "Get Test State fail", null);
        Log.e(manager.tag, "GetEcgPower onFailure ");
        if (callback != null) {
            callback.onResult(manager.powerState);
        }
    }

    @Override
    public void onSuccess(Object obj) {
        onPowerStateRead((Packet) obj);
    }
}
