/*
 * Starts one Wi-Fi scan, then polls the scan results once a second for up to ten seconds, looking
 * for an access point whose SSID is exactly STAND_HOTSPOT. The only shared state it changes is
 * setting UploadState.oldStandFound to true; it never sets it back to false.
 */
package com.obvifen.thread;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.obvifen.common.UploadState;

import java.util.List;

/**
 * Wi-Fi scan for the old charging stand's own hotspot (STAND_HOTSPOT); seeing it sets
 * UploadState.oldStandFound. run() blocks until the hotspot is seen, cancel() is called or
 * SCAN_TIME_MS has passed.
 */
public class WifiListInfoThread implements Runnable {
    public static final String TAG = "WifiListInfoThread";

    public static final String STAND_HOTSPOT = "FitPatch-H1";
    public static final long SCAN_TIME_MS = 10000;

    private final Context context;
    private volatile boolean cancelled;

    public WifiListInfoThread(Context context) {
        // Only the application context is kept, so a screen passed in is not held by the running
        // thread.
        this.context = context.getApplicationContext();
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        // The flag is reset on entry, so a cancel() made before run() starts is ignored.
        cancelled = false;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null || !wifiManager.isWifiEnabled()) {
            Log.e(TAG, "Wi-Fi is off");
            return;
        }
        wifiManager.startScan();
        long end = System.currentTimeMillis() + SCAN_TIME_MS;
        try {
            while (!cancelled && System.currentTimeMillis() < end) {
                // The results are re-read on every pass because results from the scan just started
                // can arrive after the first read. The list can also still hold access points from
                // earlier scans.
                List<ScanResult> results = wifiManager.getScanResults();
                for (int i = 0; results != null && i < results.size(); i++) {
                    // This is an exact, case-sensitive match on the SSID text.
                    if (STAND_HOTSPOT.equals(results.get(i).SSID)) {
                        UploadState.oldStandFound = true;
                        // Returning here skips both the sleep and the rest of the deadline.
                        return;
                    }
                }
                Thread.sleep(1000);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
