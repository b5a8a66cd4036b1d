/*
 * Reports a rejected packet to every read listener of one device: each gets onError with an
 * exception whose message includes the packet's text. A listener that throws is logged and does
 * not stop the others.
 */
package com.obvifen.ble;

import android.util.Log;

class InvalidDataNotifier implements Runnable{
    final Packet reason;
    final BleDevice2 device;
    InvalidDataNotifier(BleDevice2 device, Packet reason) {
        this.device = device;
        this.reason = reason;
    }

    @Override
    public void run() {
        for (ResultListener listener : device.readListeners) {
            try {
                listener.onError(new Exception("Invalid data." + reason.toString()));
            } catch (Throwable tr) {
                Log.e("BleDevice", tr.toString());
                tr.printStackTrace();
            }
        }
    }
}
