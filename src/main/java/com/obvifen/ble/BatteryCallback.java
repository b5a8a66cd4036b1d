package com.obvifen.ble;

import android.util.Log;

import com.obvifen.ui.component.LienBaseApplication;

/**
 * The battery poll's reply: the level in percent. A reply means the link is alive, so the poll's
 * failure count starts again.
 */
class BatteryCallback implements AsyncCallback<Packet> {
    final BleManager2 manager;

    BatteryCallback(BleManager2 manager) {
        this.manager = manager;
    }

    @Override
    public void onSuccess(Packet packet) {
        // The count is reset first, even when the payload is empty.
        manager.retryCount = 0;
        byte[] payload = packet.getPayload();
        if (payload != null && payload.length > 0) {
            // Read unsigned: 0xC8 gives 200, not -56. With an empty payload the previous level is
            // stored and broadcast again.
            manager.battery = payload[0] & 0xFF;
        }
        LienBaseApplication.getInstance().setBattery(manager.battery);
        manager.broadcastBattery();
    }

    @Override
    public void onFailure(Throwable e) {
        // A failure leaves retryCount as it is.
        Log.e("BleManagement", "Battery onFailure " + e + " retry=" + manager.retryCount);
    }
}
