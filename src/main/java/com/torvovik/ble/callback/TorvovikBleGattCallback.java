package com.torvovik.ble.callback;

import android.bluetooth.BluetoothGatt;

import com.torvovik.blecore.exception.BleException;
import com.torvovik.device.TorvovikDevice;

/**
 * Connection lifecycle hooks; the flag in onDisConnected tells a disconnect the app requested
 * apart from one the link dropped, so reconnect logic can tell them apart.
 */
public abstract class TorvovikBleGattCallback {

    /**
     * 连接开始时调用
     */
    public abstract void onStartConnect();

    /**
     * 连接失败时调用
     *
     * @param bleDevice     连接的设备
     * @param exception     异常信息
     */
    public abstract void onConnectFail(TorvovikDevice bleDevice, BleException exception);

    /**
     * 连接成功时调用
     *
     * @param bleDevice     连接的设备
     * @param gatt          连接的Gatt
     * @param status        连接成功状态码
     */
    public abstract void onConnectSuccess(TorvovikDevice bleDevice, BluetoothGatt gatt, int status);

    /**
     * 断开连接时调用
     *
     * @param isActiveDisConnected  是否为主动断开连接
     * @param device                断开连接设备
     * @param gatt                  断开连接Gatt
     * @param status                断开连接状态码
     */
    public abstract void onDisConnected(boolean isActiveDisConnected, TorvovikDevice device, BluetoothGatt gatt, int status);
}
