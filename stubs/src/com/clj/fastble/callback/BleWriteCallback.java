// Stand-in for FastBle (com.clj.fastble:FastBleLib 2.3.x, not on Maven Central): writes; a write longer than the split size goes out as total packets.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleWriteCallback {

    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
