package com.obvifen.ecg.mq;

class PackSendTask implements Runnable{
    final DataPackBatch batch;
    final int packIndex;
    final byte[] bytes;

    PackSendTask(DataPackBatch batch, int packIndex, byte[] bytes) {
        this.batch = batch;
        this.packIndex = packIndex;
        this.bytes = bytes;
    }

    public void run() {
        // Reads ecgId, uid and recordId when it runs, so a start() in between tags the pack with
        // the new record.
        this.batch.listener.onPackComplete(this.batch.ecgId, this.batch.uid, this.batch.recordId, this.packIndex, this.bytes);
    }
}
