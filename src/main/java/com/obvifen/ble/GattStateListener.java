package com.obvifen.ble;

/**
 * 蓝牙连接状态回调
 */
public interface GattStateListener {
    /**
     * 发现蓝牙设备服务回调
     */
    void onServicesFound();

    /**
     * 蓝牙连接失败
     */
    void onConnectFailed();

    /**
     * 蓝牙断开连接
     */
    void onDisconnected();

}
