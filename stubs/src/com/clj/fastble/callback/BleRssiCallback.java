// Stand-in for FastBle (com.clj.fastble:FastBleLib 2.3.x, not on Maven Central): the signal strength of a connected device.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleRssiCallback {

    public abstract void onRssiFailure(BleException exception);

    public abstract void onRssiSuccess(int rssi);
}
