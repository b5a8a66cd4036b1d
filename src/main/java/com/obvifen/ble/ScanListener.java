/*
 * Receives the devices found by a scan, or an error code when scanning fails.
 */
package com.obvifen.ble;

import java.util.List;

public interface ScanListener {
    void onScanResult(List<BleDevice2> devices);

    void onScanFailed(int errorCode);
}
