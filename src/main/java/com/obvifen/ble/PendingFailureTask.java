/*
 * Reports a reply that failed validation or sequence matching to the pending request's callback,
 * as a failure carrying the packet's text. It runs on BleDevice2's callback thread, and anything
 * the callback throws is printed and swallowed.
 */
package com.obvifen.ble;

import com.obvifen.ble.device.request.BleRequest;

class PendingFailureTask implements Runnable{

    final BleDevice2 device;
    final BleRequest request;
    final Packet packet;


    PendingFailureTask(BleDevice2 device, BleRequest request, Packet packet) {
        this.device = device;
        this.request = request;
        this.packet = packet;
    }


    @Override
    public void run() {
        try {
            request.callback.onFailure(new Exception("Invalid data." + packet.toString()));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
