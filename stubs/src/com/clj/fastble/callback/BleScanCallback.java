// Stand-in for FastBle (com.clj.fastble:FastBleLib 2.3.x, not on Maven Central): scan results.
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {

    public abstract void onScanStarted(boolean success);

    /** Once for each new device that passes the scan rule. */
    public abstract void onScanning(BleDevice bleDevice);

    /** Every advertisement of a device that passes the scan rule, repeats included. */
    public void onLeScan(BleDevice bleDevice) {
    }

    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
