package com.torvovik.ble.callback;

import com.torvovik.blecore.exception.BleException;

/**
 * The time is delivered as a timestamp; a failure carries the core library's exception.
 */
public interface RtcTimeCallback {

    /**
     * 获取时间成功时调用
     *
     * @param time 时间, 时间戳
     */
    void onRtcTime(long time);

    /**
     * 获取时间失败时调用
     *
     * @param bleException BleManage内部的异常信息
     */
    void onFailure(BleException bleException);
}
