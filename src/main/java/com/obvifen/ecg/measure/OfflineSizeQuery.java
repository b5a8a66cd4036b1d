/*
 * Handles the device's reply to TestManager.queryOfflineSize. It caches the size on the manager
 * and passes it to an optional callback. A failed read gives the callback the previously cached
 * size instead, which stays -1 until a read succeeds.
 */
package com.obvifen.ecg.measure;

import android.util.Log;

import com.obvifen.ble.AsyncCallback;
import com.obvifen.ble.Packet;

class OfflineSizeQuery implements AsyncCallback {
    final TestManager manager;
    final TestManager.OfflineSizeCallback callback;

    OfflineSizeQuery(TestManager testManager, TestManager.OfflineSizeCallback cb) {
        manager = testManager;
        callback = cb;
    }

    public void onOfflineSizeRead(Packet packet) {
        byte[] payload = packet.getPayload();
        // big-endian 32-bit size from the first four payload bytes
        int size = ((payload[0] & 255) << 24) + ((payload[1] & 255) << 16) + ((payload[2] & 255) << 8) + (payload[3] & 255);
        Log.e(manager.tag, "离线测量数据大小    " + size);
        // Example: payload bytes 00 00 01 00 give 256. The payload needs at least four bytes, and
        // this cached value is what queryOfflineSize returns on its next call.
        manager.offlineSize = size;
        if (callback != null) {
            callback.onResult(manager.offlineSize);
        }
    }

    @Override
    public void onFailure(Throwable throwable) {
        Log.e(manager.tag, "读取离线数据大小失败");
        if (callback != null) {
            callback.onResult(manager.offlineSize);
        }
    }

    @Override
    public void onSuccess(Object obj) {
        onOfflineSizeRead((Packet) obj);
    }
}
