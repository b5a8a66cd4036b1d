// Stand-in for FastBle (com.clj.fastble:FastBleLib 2.3.x, not on Maven Central): a device seen
// by a scan or made from an address. It is the BLE core's device (com.torvovik.blecore, the same API),
// so it goes straight to the core's operations.
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

public class BleDevice extends com.torvovik.blecore.data.BleDevice {

    public BleDevice(BluetoothDevice device) {
        super(device);
    }

    public BleDevice(BluetoothDevice device, int rssi, byte[] scanRecord, long timestampNanos) {
        super(device, rssi, scanRecord, timestampNanos);
    }
}
