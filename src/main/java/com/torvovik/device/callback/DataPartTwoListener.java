package com.torvovik.device.callback;

/**
 * Download progress for the second part of the data.
 */
public interface DataPartTwoListener {

    /**
     * 下载结束
     */
    void onDataEnd(boolean isLastData);

    /**
     * 下载开始
     */
    void onDataStart();

    /**
     * 下载进度
     *
     * @param percent 进度百分比
     */
    void onDataProgress(float percent);
}
