// Stand-in for FastBle (com.clj.fastble:FastBleLib 2.3.x, not on Maven Central): a scan that
// stops at the first device passing the scan rule and then connects to it.
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

public abstract class BleScanAndConnectCallback extends BleGattCallback {

    public abstract void onScanStarted(boolean success);

    public abstract void onScanning(BleDevice bleDevice);

    /** The device found, or null when none passed the rule. */
    public abstract void onScanFinished(BleDevice scanResult);
}
