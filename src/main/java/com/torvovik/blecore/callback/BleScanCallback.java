package com.torvovik.blecore.callback;

import com.torvovik.blecore.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {

    /**
     * False when a scan is already running, no LE scanner is available, or starting threw.
     */
    public abstract void onScanStarted(boolean success);

    /**
     * Called once for each device that passes the scan rule.
     */
    public abstract void onScanning(BleDevice bleDevice);

    /**
     * Called for every advertisement of a device that passes the scan rule, repeats included.
     */
    public void onLeScan(BleDevice bleDevice) {
    }

    /**
     * Gets its own copy of the matched devices, each once, in the order found.
     */
    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
