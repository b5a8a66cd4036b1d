package com.obvifen.sdk.http;

/**
 * Delivers one full chunk from the executor thread, with the metadata the batcher had when the
 * task was queued.
 */
class BatchFlushTask implements  Runnable {
    final DataPackBatch batcher;
    final int index;
    final byte[] data;
    final String sourceId;
    final long recordStartId;
    final long recordId;

    BatchFlushTask(DataPackBatch batcher, int index, byte[] data){
        this.batcher = batcher;
        this.index = index;
        this.data = data;
        this.sourceId = batcher.sourceId;
        this.recordStartId = batcher.recordStartId;
        this.recordId = batcher.recordId;
    }

    @Override
    public void run() {
        batcher.sender.onBatchReady(sourceId, recordStartId, recordId, index, data);
    }
}
