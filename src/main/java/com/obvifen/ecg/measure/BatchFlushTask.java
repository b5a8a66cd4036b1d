/*
 * Drains at most one batch from a BatchBuffer on each timer run. When at least batchSize items are
 * queued, it removes that many from the head under the list's lock. It copies them into an array
 * typed by the class of the first non-null item and passes that array to the buffer's consumer
 * outside the lock.
 */
package com.obvifen.ecg.measure;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/**
 * 定时器任务，用于从缓冲区中提取数据
 */
class BatchFlushTask extends TimerTask {
    final BatchBuffer buffer;

    BatchFlushTask(BatchBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public void run() {
        // With fewer than batchSize items nothing happens on this tick, and the items wait for a
        // later run.
        if (buffer.items.size() >= buffer.batchSize) {
            List itemList = new ArrayList();
            Class<?> item_class = null;
            synchronized (buffer.items) {
                for (int i = 0; i < buffer.batchSize; i++) {
                    Object item = buffer.items.get(0);
                    if (item_class == null && item != null) {
                        item_class = item.getClass();
                    }
                    itemList.add(item);
                    buffer.items.remove(0);
                }
            }
            try {
                Object[] array = itemList.toArray((Object[]) Array
                        .newInstance(item_class, itemList.size()));

                buffer.listener.consume(array);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
