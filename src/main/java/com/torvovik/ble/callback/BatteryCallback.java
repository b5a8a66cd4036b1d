package com.torvovik.ble.callback;

import com.torvovik.blecore.exception.BleException;

/**
 * Result of a battery query; exactly one of the two methods is expected per request, with the
 * level given as a percentage from 0 to 100.
 */
public interface BatteryCallback {

    /**
     * 获取电量成功时调用
     * @param battery 电量，(0~100%)
     */
    abstract void onSuccess(int battery);
    /**
     * 获取电量失败时调用
     * @param bleException 异常信息
     */
    abstract void onError(BleException bleException);
}
