/*
 * Turns TestManager's power-state answer into event codes: 0 posts 31 ("not measuring"), and any
 * other value posts 30. When it was created with measuring=true, a 0 answer also starts the
 * recorded-data pull through the manager.
 */
package com.obvifen.ble;

import android.util.Log;

import com.obvifen.event.DeviceEventMessage;
import com.obvifen.ecg.measure.TestManager;

import org.greenrobot.eventbus.EventBus;

class MeasureResultCallback implements TestManager.PowerStateCallback {
     final BleManager2 manager;
    final boolean measuring;

    MeasureResultCallback(BleManager2 manager, boolean measuring) {
        this.manager = manager;
        this.measuring = measuring;
    }

    @Override
    public void onResult(int data) {
        if (data == 0x00) {

            //  心贴没在测试中
            Log.d("BleManagement", "心贴未在测量中");
            DeviceEventMessage deviceEventMessage = new DeviceEventMessage(31);
            EventBus.getDefault().post(deviceEventMessage);

            if (measuring) {

                manager.sendRecordedData();

            }
        } else {
            Log.d("BleManagement", "心贴正在测量中");
            DeviceEventMessage deviceEventMessage = new DeviceEventMessage(30);
            EventBus.getDefault().post(deviceEventMessage);
        }
    }
}
