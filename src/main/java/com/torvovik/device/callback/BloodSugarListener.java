package com.torvovik.device.callback;

import com.torvovik.device.data.BloodSugarData;

/**
 * A meter reading ends with either a data result or an integer error code.
 */
public interface BloodSugarListener {

    /**
     * 获取血糖仪返回的数据
     *
     * @param result 血糖数据
     */
    void onSuccess(BloodSugarData result);

    /**
     * 获取血糖仪返回的错误
     *
     * @param code 错误码
     */
    void onError(int code);
}
