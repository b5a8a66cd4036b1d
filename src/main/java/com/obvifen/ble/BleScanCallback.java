/*
 * Turns each LE scan hit into a BleDevice2, appends it to the manager's shared scanResults, and
 * gives the optional listener the list from removeDuplicates; a failure clears the scanning flag
 * first.
 */
package com.obvifen.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;

/**
 * Adds each device the scan finds to the manager's results and hands the listener the list
 * without duplicate addresses.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class BleScanCallback extends ScanCallback {
    final BleManager2 manager;
    final ScanListener listener;

    BleScanCallback(BleManager2 manager, ScanListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        BluetoothDevice found = result.getDevice();
        BleDevice2 device = new BleDevice2();
        device.device = found;
        device.deviceName = found.getName();
        // When the device has no name, the scan record's advertised name is used; if both are
        // missing the name stays null.
        if (device.deviceName == null && result.getScanRecord() != null) {
            device.deviceName = result.getScanRecord().getDeviceName();
        }
        device.deviceAddress = found.getAddress();
        // Every hit is appended, repeats of one address included, so scanResults grows with each
        // callback; duplicates are removed only in the list passed to the listener.
        manager.scanResults.add(device);
        if (listener != null) {
            listener.onScanResult(manager.removeDuplicates(manager.scanResults));
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        manager.scanning = false;
        if (listener != null) {
            listener.onScanFailed(errorCode);
        }
    }
}
