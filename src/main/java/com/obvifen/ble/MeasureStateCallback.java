/*
 * Turns the patch's measure-state reply into a DeviceEventMessage on the default EventBus; a
 * failed query posts nothing.
 */
package com.obvifen.ble;

import android.util.Log;

import com.obvifen.event.DeviceEventMessage;

import org.greenrobot.eventbus.EventBus;

/**
 * Whether the patch is measuring: event 30 (measuring) or 31 (not measuring).
 */
class MeasureStateCallback implements AsyncCallback<Packet> {
    final BleManager2 manager;

    MeasureStateCallback(BleManager2 manager) {
        this.manager = manager;
    }

    @Override
    public void onSuccess(Packet packet) {
        byte[] payload = packet.getPayload();
        // Only a first byte of exactly 1 counts as measuring; a null or empty payload, or any
        // other value such as 2, posts 31.
        boolean measuring = payload != null && payload.length > 0 && payload[0] == 1;
        Log.d("BleManagement", "MeasureState measuring=" + measuring);
        EventBus.getDefault().post(new DeviceEventMessage(measuring ? 30 : 31));
    }

    @Override
    public void onFailure(Throwable e) {
        Log.e("BleManagement", "MeasureState onFailure " + e);
    }
}
