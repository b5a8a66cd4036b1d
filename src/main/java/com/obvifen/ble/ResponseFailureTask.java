/*
 * Reports a bad type 0x31 reply to the device's activeRequest callback. activeRequest is read when
 * the task runs, not when it was queued, so a later command 0 reply may have replaced it.
 */
package com.obvifen.ble;

class ResponseFailureTask implements Runnable{


    final BleDevice2 device;
    final Packet packet;

    ResponseFailureTask(BleDevice2 device, Packet packet) {
        this.device = device;
        this.packet = packet;
    }


    @Override
    public void run() {
        try {
            // Any throwable here, including a null activeRequest or callback, is only printed.
            device.activeRequest.callback.onFailure(new Exception("Invalid data." + packet.toString()));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
