/*
 * Smooths heart rate readings by keeping up to five recent values and returning their integer
 * average once the window is full; zero readings reuse the last average.
 */
package com.torvovik.jni.util;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class QRSDetCache {

    private final int MAX_SIZE = 5;
    /**
     * List length as recorded at the last non-zero add or the last poll that returned 0; poll
     * checks this rather than the list itself.
     */
    private int size = 0;
    private int preHRValue = 0;
    private ArrayList<Integer> listsHRCache;
    private LinkedBlockingQueue<Integer> queue;

    public QRSDetCache() {

        this.listsHRCache = new ArrayList<>(MAX_SIZE);
        this.queue = new LinkedBlockingQueue<>();
    }


    public void add(int hrValue) {

        // 无效心率时沿用上一次的平均值
        if (hrValue == 0) {
            if (preHRValue != 0) {
                listsHRCache.add(preHRValue);
            }
            return;
        }

        listsHRCache.add(hrValue);
        size = listsHRCache.size();
    }

    public int poll() {

        if (size != MAX_SIZE) {
            size = listsHRCache.size();
            return 0;
        }

        int sum = 0;
        for (Integer v : listsHRCache) {
            sum += v;
        }

        listsHRCache.remove(0);

        // Integer division: 70, 72, 74, 76 and 78 sum to 370 and give 74; the oldest entry is
        // already gone from the list.
        preHRValue = sum / size;

        return preHRValue;
    }
}
