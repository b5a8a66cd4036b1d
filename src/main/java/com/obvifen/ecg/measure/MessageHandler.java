/*
 * Filters read events from the device and acts only on NOTIFY_EVENT. A packet with status 1 and
 * type 1 goes into the hub's queue, but only while the queue is running. A packet with status 97
 * and type 33 is only logged.
 */
package com.obvifen.ecg.measure;

import android.util.Log;

import com.obvifen.ecg.ble.Device;
import com.obvifen.ble.Packet;
import com.obvifen.ble.ResultListener;

class MessageHandler implements ResultListener<Packet>{
    final EcgStreamHub hub;

    MessageHandler(EcgStreamHub streamHub) {
        hub = streamHub;
    }

    @Override
    public void onValue(String event, Packet packet) {
        if (Device.NOTIFY_EVENT.toString().equals(event)) {
            if (packet.getStatus() == 1 && packet.getType() == 1) {
                if (hub.client.isRunning()) {
                    hub.client.enqueue(packet);
                }
            } else if (packet.getStatus() == 97 && packet.getType() == 33) {
                Log.e("BgService", "紧急事件标记！");
            }
        }
    }

    /**
     * Read errors from the device are ignored.
     */
    @Override
    public void onError(Throwable error) {
    }
}
