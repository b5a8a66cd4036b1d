package com.torvovik.ble.callback;

import com.torvovik.blecore.exception.BleException;

/**
 * Reports each packet of a split write; current counts toward total.
 */
public interface TorvovikBleWriteCallback {

    /**
     * 写入成功时调用
     *
     * @param current 当前包数
     * @param total   总包数
     * @param data    数据内容
     */
    void onWriteSuccess(int current, int total, byte[] data);

    /**
     * 写入失败时调用
     *
     * @param exception 异常信息
     */
    void onWriteFailure(BleException exception);
}
