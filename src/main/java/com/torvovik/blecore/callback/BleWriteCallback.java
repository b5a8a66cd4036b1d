package com.torvovik.blecore.callback;

import com.torvovik.blecore.exception.BleException;

/**
 * Outcome of one write request; on success it may be called once per packet.
 */
public abstract class BleWriteCallback {

    /**
     * Called for each packet written; a write longer than the split size is sent as total packets.
     */
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
