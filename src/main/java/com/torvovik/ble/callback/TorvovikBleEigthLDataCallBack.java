/*
 * Receives the events of a device data transfer: raw packets, progress, success or failure, plus
 * separate reports of version numbers, device configuration and check settings.
 */
package com.torvovik.ble.callback;

import com.torvovik.blecore.exception.BleException;

public interface TorvovikBleEigthLDataCallBack {

    void onDataChanged(byte[] value);

    void onDataProgress(float progress);

    void onDataSuccess();

    void onDataFailure(BleException e);

    void onVersion(int hardwareVersion, int firmwareVersion);

    void onDeviceConfig(boolean isSupportEinthl, int samplingRate, long maxTime);

    void onCheckedInfo(boolean isChecked, int gainType, int filterType, int secondsPerCell, int cellsPerMillivolt, float verticalZoom);
}
