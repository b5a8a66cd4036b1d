package com.obvifen.ecg.mq;

class PackSendTask implements Runnable{
    final DataPackBatch batch;
    final int packIndex;
    final byte[] bytes;
    final String ecgId;
    final long uid;
    final long recordId;

    PackSendTask(DataPackBatch batch, int packIndex, byte[] bytes) {
        this.batch = batch;
        this.packIndex = packIndex;
        this.bytes = bytes;
        // ecgId, uid and recordId are kept as queued, so a start() in between does not tag the
        // pack with the new record.
        this.ecgId = batch.ecgId;
        this.uid = batch.uid;
        this.recordId = batch.recordId;
    }

    public void run() {
        this.batch.listener.onPackComplete(this.ecgId, this.uid, this.recordId, this.packIndex, this.bytes);
    }
}
