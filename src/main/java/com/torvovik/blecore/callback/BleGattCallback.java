/*
 * Callbacks for one connection: its start, failure, success once services are found, and a later
 * disconnect with the GATT status.
 */
package com.torvovik.blecore.callback;

import android.bluetooth.BluetoothGatt;

import com.torvovik.blecore.data.BleDevice;
import com.torvovik.blecore.exception.BleException;

public abstract class BleGattCallback {

    public abstract void onStartConnect();

    public abstract void onConnectFail(BleDevice bleDevice, BleException exception);

    /**
     * Called once the services of the device are discovered.
     */
    public abstract void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);

    public abstract void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status);
}
