package com.obvifen.ecg.measure;

/**
 * 数据缓冲消费者
 */
public interface BatchConsumer<T> {
    /**
     * 消费缓冲区的数据
     */
    void consume(T[] data);
}
