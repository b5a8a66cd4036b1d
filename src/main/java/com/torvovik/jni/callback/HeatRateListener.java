package com.torvovik.jni.callback;

/**
 * Pushes the averaged real-time heart rate.
 */
public interface HeatRateListener {

    /**
     * 推送实时心率数据
     * @param value 平均心率
     */
    void onReceiver(int value);
}
