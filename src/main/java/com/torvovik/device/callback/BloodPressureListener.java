package com.torvovik.device.callback;

import com.torvovik.device.data.BloodPressureData;
import com.torvovik.device.data.BloodPressureError;

/**
 * Reports the device's lifecycle, live readings, the final result and errors in one interface.
 */
public interface BloodPressureListener {

    /**
     * 血压计准备好了，这时候开始测量血压可以直接测量
     */
    void onDeviceReady();

    /**
     * 血压计已经停止
     */
    void onDeviceStop();

    /**
     * 血压计请求开始
     */
    void onDeviceRequestStart();

    /**
     * 血压计正在运行中，可以开始读取血压波动数据的时候
     */
    void onDeviceStart();

    /**
     * 推送血压波动
     *
     * @param diastolic 低压
     * @param systolic  高压
     */
    void onBloodPressureChanged(int diastolic, int systolic);

    /**
     * 推送血压结果
     *
     * @param bloodPressureResult 血压结果数据
     */
    void onBloodPressureResult(BloodPressureData bloodPressureResult);

    /**
     * 当血压测量出错的时候
     *
     * @param bloodPressureError 错误码
     */
    void onError(BloodPressureError bloodPressureError);
}
