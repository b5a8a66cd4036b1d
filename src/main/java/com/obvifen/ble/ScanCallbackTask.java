/*
 * A Runnable that stops the given BLE scan on the device when run, so stopping a scan can be
 * posted as a task.
 */
package com.obvifen.ble;

import android.bluetooth.le.ScanCallback;

class ScanCallbackTask implements Runnable {

    final BleManager2 device;
    final ScanCallback callback;

    ScanCallbackTask(BleManager2 device, ScanCallback callback) {
        this.device = device;
        this.callback = callback;
    }

    @Override
    public void run() {
        device.stopScan(callback);
    }
}
