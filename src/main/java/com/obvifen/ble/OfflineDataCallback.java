/*
 * Acts on the count of offline records the patch reports. Any positive count posts device event 20
 * and passes the stored reconnect flag to BleManager2.checkMeasuring. Otherwise it posts event 21
 * and does nothing more.
 */
package com.obvifen.ble;

import android.util.Log;

import com.obvifen.ecg.measure.TestManager;
import com.obvifen.event.DeviceEventMessage;

import org.greenrobot.eventbus.EventBus;

/**
 * 查询离线数据个数的回调.
 */
class OfflineDataCallback implements TestManager.OfflineSizeCallback {
    final BleManager2 device;
    final boolean reconnect;

    OfflineDataCallback(BleManager2 manager, boolean reconnect) {
        this.device = manager;
        this.reconnect = reconnect;
    }

    @Override
    public void onResult(int size) {
        // A count of zero or below takes the no-data branch.
        if (size > 0) {
            Log.d("BleManagement", "\u5fc3\u8d34\u4e2d\u6709 " + size + "\u79bb\u7ebf\u6570\u636e\uff0c\u663e\u793a\u4e0a\u4f20\u754c\u9762");
            EventBus.getDefault().post(new DeviceEventMessage(20));
            device.checkMeasuring(reconnect);
        } else {
            EventBus.getDefault().post(new DeviceEventMessage(21));
            Log.d("BleManagement", " \u5fc3\u8d34\u4e2d\u6ca1\u6709\u79bb\u7ebf\u6570\u636e\uff0c\u53ef\u4ee5\u5f00\u59cb\u6d4b\u91cf");
        }
    }
}
