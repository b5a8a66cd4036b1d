package com.obvifen.sdk.http;

/**
 * Delivers one full chunk from the executor thread. Metadata is read from the batcher at run time,
 * not when the task was queued.
 */
class BatchFlushTask implements  Runnable {
    final DataPackBatch batcher;
    final int index;
    final byte[] data;

    BatchFlushTask(DataPackBatch batcher, int index, byte[] data){
        this.batcher = batcher;
        this.index = index;
        this.data = data;
    }

    @Override
    public void run() {
        batcher.sender.onBatchReady(batcher.sourceId, batcher.recordStartId, batcher.recordId, index, data);
    }
}
