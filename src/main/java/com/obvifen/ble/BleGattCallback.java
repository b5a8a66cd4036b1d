/*
 * Bridges Android's GATT callbacks to BleManager2: connection and discovery events go to the
 * manager whatever their status, characteristic traffic goes to the current device, and only
 * successful MTU changes are applied.
 */
package com.obvifen.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

/**
 * Hands the GATT events of the patch connection to the manager and its current device.
 */
class BleGattCallback extends BluetoothGattCallback {
    final BleManager2 manager;

    BleGattCallback(BleManager2 manager) {
        this.manager = manager;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.i("BleManagement", "onConnectionStateChange status=" + status + " newState=" + newState);
        // The status code is only logged; the manager receives newState alone.
        manager.onConnectionStateChange(gatt, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.i("BleManagement", "onServicesDiscovered status=" + status);
        // Discovery status is not checked here, so the manager is called even when discovery
        // reported an error.
        manager.onServicesDiscovered(gatt);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Notifications that arrive while no device is current are dropped.
        if (manager.currentDevice != null) {
            manager.currentDevice.onDataReceived(characteristic);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (manager.currentDevice != null) {
            manager.currentDevice.onWriteResult(characteristic, status);
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        Log.i("BleManagement", "onMtuChanged mtu=" + mtu + " status=" + status);
        // A failed negotiation leaves the manager's MTU as it was.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            manager.setMtu(mtu);
        }
    }
}
