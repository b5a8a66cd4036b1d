/*
 * Collects items from producers into a shared list and, from a timer firing every 8 ms, hands them
 * to a BatchConsumer in fixed-size batches through BatchFlushTask. Both add and the flush task
 * lock the items list itself, so producers and the timer thread never change it at the same
 * moment.
 */
package com.obvifen.ecg.measure;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * 定时将数据读入到list中，每当list达到指定个数的时候，就讲数据提交给consumer处理
 * @param <T> 数据的类型
 */
public class BatchBuffer<T>{
    final List<T> items = new ArrayList<>(100);
    private final Timer timer = new Timer();
    BatchConsumer<T> listener;
    int batchSize;
    private int mode = 2;

    public BatchBuffer(int sampleRate, BatchConsumer<T> listener, int connectMode) {
        this.listener = listener;
        this.mode = connectMode;
        // Items per batch come from the sample rate: at 125 Hz, 1000/125 = 8 and 30/8 = 3. A rate
        // above 1000 makes 1000/sampleRate zero, and the division then throws ArithmeticException.
        final int count = 30/(1000/sampleRate);
        this.batchSize = count;
        final BatchFlushTask task = new BatchFlushTask(this);
        timer.schedule(task,0, 8);
    }

    /**
     * 将数据放入缓冲
     */
    public void add(T item) {
        synchronized (this.items) {
            items.add(item);
        }
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public BatchBuffer(int sampleRate, BatchConsumer<T> listener) {
        this(sampleRate, listener, 2);
    }
}
