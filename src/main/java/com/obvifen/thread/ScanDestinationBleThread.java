/*
 * Runs a time-limited Bluetooth LE scan, filtered to the stand service UUID, on whatever thread
 * calls run(). A scan callback records devices in UploadState while run() polls three things every
 * 200 ms: that flag, its own cancel flag and the deadline. After the poll ends it stops the scan.
 */
package com.obvifen.thread;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;
import android.util.Log;

import com.obvifen.common.UploadState;
import com.obvifen.device.DeviceCommander;

import java.util.Collections;

/**
 * BLE scan for the new charging stand (advertising DeviceCommander.STAND_SERVICE). Each stand found
 * is added to UploadState.deviceList and sets UploadState.newStandFound. run() blocks until a stand
 * is found, cancel() is called or SCAN_TIME_MS has passed.
 */
public class ScanDestinationBleThread implements Runnable {
    public static final String TAG = "ScanDestinationBle";

    public static final long SCAN_TIME_MS = 10000;

    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        // The flag is cleared on entry, so a cancel() made before run() starts has no effect; only
        // a cancel during the wait ends it early.
        cancelled = false;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // When the adapter is missing or off there is no scanner, and run() returns without
        // touching UploadState.
        BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            Log.e(TAG, "Bluetooth is off");
            return;
        }
        ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device = result.getDevice();
                // The check and the add happen under the UploadState.class lock, which keeps one
                // entry per device for any code that also locks on it.
                synchronized (UploadState.class) {
                    if (!UploadState.deviceList.contains(device)) {
                        UploadState.deviceList.add(device);
                    }
                }
                UploadState.newStandFound = true;
            }

            @Override
            public void onScanFailed(int errorCode) {
                Log.e(TAG, "scan failed " + errorCode);
                // A failed scan ends the wait at its next check instead of after the full 10 s.
                cancelled = true;
            }
        };
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(DeviceCommander.STAND_SERVICE)).build();
        scanner.startScan(Collections.singletonList(filter), new ScanSettings.Builder().build(), callback);
        long end = System.currentTimeMillis() + SCAN_TIME_MS;
        try {
            // With 10000 ms and 200 ms sleeps, this makes about 50 checks at most. run() never
            // resets newStandFound, so a value that is already true ends the loop at once.
            while (!cancelled && !UploadState.newStandFound && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // This is reached on timeout, on cancel, when a stand is found, and after an interruption.
        scanner.stopScan(callback);
    }
}
