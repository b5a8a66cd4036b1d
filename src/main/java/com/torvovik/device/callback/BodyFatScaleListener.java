package com.torvovik.device.callback;

/**
 * onChecking fires while the scale is measuring, then onResult fires with the value.
 */
public interface BodyFatScaleListener {

    /**
     * 正在检测中
     */
    void onChecking();

    /**
     * 返回检测结果
     *
     * @param healthIndex 检测结果值
     */
    void onResult(float healthIndex);
}
