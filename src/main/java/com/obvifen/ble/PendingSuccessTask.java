/*
 * Delivers a reply that matched the pending request's command and sequence to that request's
 * callback on BleDevice2's callback thread. Anything the callback throws is printed and swallowed.
 */
package com.obvifen.ble;

import com.obvifen.ble.device.request.BleRequest;

class PendingSuccessTask implements Runnable{

    final BleDevice2 device;
    final BleRequest request;
    final Packet packet;


    PendingSuccessTask(BleDevice2 device, BleRequest request, Packet packet) {
        this.device = device;
        this.request = request;
        this.packet = packet;
    }


    @Override
    public void run() {
        try {
            request.callback.onSuccess(packet);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
