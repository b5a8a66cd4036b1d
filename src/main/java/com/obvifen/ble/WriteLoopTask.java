/*
 * Runs the device's endless write loop; the gatt constructor of BleDevice2 submits it.
 */
package com.obvifen.ble;

class WriteLoopTask implements Runnable{
    final BleDevice2 device;

    WriteLoopTask(BleDevice2 device) {
        this.device = device;
    }

    @Override
    public void run() {
        device.runWriteLoop();
    }
}
