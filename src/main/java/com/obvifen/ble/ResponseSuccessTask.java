/*
 * Passes a matching type 0x31 reply to the device's activeRequest callback, read when the task
 * runs, on the callback thread.
 */
package com.obvifen.ble;

class ResponseSuccessTask  implements Runnable{

    final BleDevice2 device;
    final Packet packet;

    ResponseSuccessTask(BleDevice2 device, Packet packet) {
        this.device = device;
        this.packet = packet;
    }


    @Override
    public void run() {
        try {
            device.activeRequest.callback.onSuccess(packet);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
