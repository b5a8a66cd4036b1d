package com.torvovik.device.callback;

import androidx.annotation.NonNull;

/**
 * Offline ECG download sequence: first the count, then start, progress and end for each record.
 */
public interface OfflineECGListener {

    /**
     * 返回离线心电的个数
     *
     * @param number 有几个离线心电数据
     */
    void onOfflineNumber(int number);

    /**
     * 离线心电数据下载结束
     * @param timestamp 对应的时间戳
     * @param offlineData 离线心电数据
     */
    void onDataEnd(long timestamp,@NonNull byte[] offlineData);

    /**
     * 离线心电数据开始下载
     */
    void onDataStart();

    /**
     * 离线心电数据下载进度
     *
     * @param percent 进度百分比
     */
    void onDataProgress(float percent);
}
