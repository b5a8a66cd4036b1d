// Stand-in for FastBle (com.clj.fastble:FastBleLib 2.3.x, not on Maven Central): reads.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleReadCallback {

    public abstract void onReadSuccess(byte[] data);

    public abstract void onReadFailure(BleException exception);
}
