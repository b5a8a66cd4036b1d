/*
 * Cuts the bytes of a recording session into fixed-size chunks and passes each one to a
 * BatchSender on a background thread, together with the session's source and record ids and a
 * running chunk index. A session runs start, then write any number of times, then flush, which
 * sends the shorter remainder and disables writing. All three methods are synchronized on the
 * instance.
 */
package com.obvifen.sdk.http;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DataPackBatch {
    private int streamIndex = 0;
    private boolean active = false;
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private int batchSize;
    String sourceId;
    long recordStartId;
    long recordId;
    BatchSender sender;
    private BatchCallback callback;

    public interface BatchSender {
        void onBatchReady(String source, long startId, long stopId, int streamIdx, byte[] data);
    }

    /**
     * Static, so every instance shares one worker thread, and chunks from all batchers are
     * delivered one at a time in the order they were queued.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    public DataPackBatch(int batchSize, BatchSender sender, BatchCallback callback){
        this.batchSize = batchSize;
        this.sender = sender;
        this.callback = callback;
    }

    // Buffers the bytes and hands every full batch to the sender on a background thread.
    public synchronized boolean write(byte[] value){
        // Before start or after flush, nothing is buffered, and the false return tells the caller
        // the bytes were dropped.
        if (!active) {
            return false;
        }
        for (int i=0; i<value.length; ++i){
            buffer.write(value[i]);
            // For example, with batchSize 4, writing 10 bytes cuts chunks 0 and 1 of four bytes
            // each and leaves 2 bytes buffered with streamIndex at 2. A batchSize of 0 or less
            // cuts a chunk after every byte.
            if (buffer.size() >= batchSize){
                Log.e("DataPackBatch","MQBgService recordId--"+recordId+"streamIndex--"+streamIndex);
                byte[] temp = buffer.toByteArray();
                int index = streamIndex;
                if (sender != null){
                    // The task keeps sourceId and ids as they are now, so a start() before it
                    // runs does not relabel the chunk.
                    executor.execute(new BatchFlushTask(this, index, temp));
                }
                buffer.reset();
                streamIndex++;
            }
        }
        return true;
    }

    public long getRecordStartId() {
        return recordStartId;
    }

    public long getRecordId() {
        return recordId;
    }

    // Sends the remaining partial batch and stops collecting.
    public synchronized void flush(Context context) {
        // With no sender, the leftover bytes are discarded by the reset below.
        if (sender != null) {
            byte[] temp = buffer.toByteArray();
            if (temp.length > 0) {
                int index = streamIndex;
                executor.execute(new BatchFlushTask(this, index, temp));
            }
        }
        streamIndex = 0;
        buffer.reset();
        // Replaces the buffer.
        buffer = new ByteArrayOutputStream();
        active = false;
    }

    /**
     * Does not clear the buffer, so bytes left over from a session that was never flushed go into
     * the first chunk of the new one. A null id throws when it is unboxed.
     */
    public synchronized void start(String source, Long startId, Long stopId){
        active = true;
        sourceId = source;
        recordStartId = startId;
        recordId = stopId;
        streamIndex = 0;
    }

    public String getSourceId() {
        return sourceId;
    }

    public interface BatchCallback {
        void onBatchReady(String source, long startId, long stopId, int streamIdx, byte[] data);

    }
}
