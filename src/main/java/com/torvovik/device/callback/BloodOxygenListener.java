package com.torvovik.device.callback;

import androidx.annotation.NonNull;

import com.torvovik.device.data.BloodOxygenData;

import java.io.Serializable;

/**
 * Listener for blood oxygen results, covering both the live waveform stream and the final averaged
 * result.
 */
public interface BloodOxygenListener extends Serializable {

    /**
     * 推送血氧数据
     *
     * @param waveData      波形数据
     * @param fingerOutData 手指移除状态
     */
    void onBloodOxygenDataChanged(@NonNull byte[] waveData, @NonNull byte[] fingerOutData);

    /**
     * 获取血氧结果数据
     *
     * @param bloodOxygenData 存储血氧结果数据的实体类
     */
    void onBloodOxygenDataChanged(@NonNull BloodOxygenData bloodOxygenData);
}
