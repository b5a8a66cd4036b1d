/*
 * Adds an automatic reconnect to the BLE connect flow of SimpleTorvovikDevice. Results from
 * BleManager are passed on to the superclass handlers with the caller's callback. A connection
 * that succeeds after an active disconnect is dropped again and retried two seconds later. The
 * flag that triggers this is shared between calls and changes only when a disconnect is reported.
 */
package com.torvovik.device;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.torvovik.ble.callback.TorvovikBleGattCallback;
import com.torvovik.blecore.BleManager;
import com.torvovik.blecore.callback.BleGattCallback;
import com.torvovik.blecore.data.BleDevice;
import com.torvovik.blecore.exception.BleException;

abstract class EightSimpleTorvovikDevice extends SimpleTorvovikDevice {
    /**
     * Set from each onDisConnected report; it stays true until a later disconnect reports
     * otherwise, so every success while it is true takes the reconnect path.
     */
    private boolean mIsActiveDisConnected = false;
    /**
     * Wait between dropping the link and connecting again.
     */
    private final long DELAY_MILLIS = 2000L;

    EightSimpleTorvovikDevice() {
    }

    /**
     * new Handler() binds to the Looper of the calling thread, so this must run on a thread that
     * has one; the retry calls connect again with the same callback.
     */
    private void connectDelayed(@NonNull final BleDevice bleDevice, @NonNull final TorvovikBleGattCallback callback, long delayMillis) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                connect(bleDevice, callback);
            }
        }, delayMillis);
    }

    @Override
    public void connect(@NonNull final BleDevice bleDevice, @NonNull final TorvovikBleGattCallback callback) {
        BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                EightSimpleTorvovikDevice.super.onConnectFail(bleDevice, exception, callback);
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // Disconnects first, then schedules the new attempt; the caller's callback gets no
                // success for this connection.
                if (mIsActiveDisConnected) {
                    disConnect(bleDevice);
                    connectDelayed(bleDevice, callback, DELAY_MILLIS);
                } else {
                    EightSimpleTorvovikDevice.super.onConnectSuccess(bleDevice, gatt, status, callback);
                }
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                mIsActiveDisConnected = isActiveDisConnected;
                EightSimpleTorvovikDevice.super.onDisConnected(isActiveDisConnected, device, gatt, status, callback);
            }

            @Override
            public void onStartConnect() {
                callback.onStartConnect();
            }
        });
    }
}
