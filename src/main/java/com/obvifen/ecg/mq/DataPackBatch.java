/*
 * Cuts appended bytes into packs of packSize. Each full pack is queued on one static executor,
 * together with its index and the current record identity, and the executor calls the listener.
 * start opens a record with index 0. append drops data until then. flush queues the partial
 * remainder and closes the record.
 */
package com.obvifen.ecg.mq;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 心电数据分包逻辑
 */
public class DataPackBatch {

    /**
     * Identity of the current record; each queued pack keeps the values it was queued with.
     */
    String ecgId;
    long uid;
    long recordId;
    private int packIndex = 0;
    private boolean started = false;
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private int packSize;
    /**
     * Static, so packs from every instance are delivered one at a time in queue order.
     */
    private static ExecutorService sendExecutor = Executors.newSingleThreadExecutor();
    PackListener listener;

    public DataPackBatch(int packSize, PackListener callback){
        this.packSize = packSize;
        this.listener = callback;
    }

    public String getEcgId() {
        return ecgId;
    }

    public long getUid() {
        return uid;
    }

    public long getRecordId() {
        return recordId;
    }

    public synchronized boolean append(byte[] data){
        if(!started){
            // Returns false and drops the data before start or after flush.
            return false;
        }
        for(int i = 0; i<data.length; i++){
            buffer.write(data[i]);
            // Checked after each byte, so every pack has exactly packSize bytes. With packSize
            // 250, appending 300 bytes to an empty buffer queues one 250-byte pack and leaves 50
            // buffered.
            if(buffer.size()>= packSize){
                 Log.e("DataPackBatch","MQBgService recordId--"+recordId+"streamIndex--"+packIndex);

                byte[] packData = buffer.toByteArray();
                final int packIndex = this.packIndex;
                // With no listener the pack is dropped, but the index still advances.
                if(listener != null) {
                    sendExecutor.execute(new PackSendTask(this, packIndex, packData));
                }

                buffer.reset();
                this.packIndex++;
            }
        }
        return true;
    }

    public synchronized void start(String ecgId, Long uid, Long recordId){
        started = true;
        this.ecgId = ecgId;
        this.uid = uid;
        this.recordId = recordId;
        packIndex = 0;
        Log.i(DataPackBatch.class.getSimpleName(), "start uid=" + this.uid + ",recordId=" + this.recordId);
    }

    /**
     * Queues the remainder on the executor, after the packs already queued.
     */
    public synchronized void flush(Context context){
        if(listener!=null) {
            byte[] remainData = buffer.toByteArray();
            if(remainData.length>0) {
                sendExecutor.execute(new PackSendTask(this, packIndex, remainData));
            }
        }
        packIndex = 0;
        buffer.reset();
        buffer = new ByteArrayOutputStream();
        started = false;
    }
}
