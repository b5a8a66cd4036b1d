package com.torvovik.ble.callback;

import com.torvovik.blecore.exception.BleException;

/**
 * Receives a data transfer: raw chunks, progress from 0.0 to 1.0, then one terminal call, either
 * success or failure.
 */
public interface TorvovikBleDataCallback {
    /**
     *
     * @param value 每次数据更新回调
     */
    void onDataChanged(byte[] value);

    /**
     * 进度更新回调
     * @param progress 当前进度，0.0f~1.0f
     */
    void onDataProgress(float progress);

    /**
     * 数据获取成功时调用
     */
    void onDataSuccess();

    /**
     * 数据获取失败时调用
     * @param e 异常信息
     */
    void onDataFailure(BleException e);
}
