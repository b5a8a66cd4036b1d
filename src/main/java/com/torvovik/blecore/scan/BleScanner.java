/*
 * Starts a platform LE scan with no filters and default settings. The platform callbacks post each
 * result to the main thread, where handleResult builds a BleDevice, checks it against the rule and
 * reports it. stopLeScan ends the scan and is reached through the timeout, a scan failure or the
 * caller; it passes a copy of the results to the callback. The state, rule, callback, scanner and
 * result list are shared and guarded by the object's lock.
 */
package com.torvovik.blecore.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.text.TextUtils;

import com.torvovik.blecore.BleManager;
import com.torvovik.blecore.callback.BleScanCallback;
import com.torvovik.blecore.data.BleDevice;
import com.torvovik.blecore.data.BleScanState;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Runs one LE scan at a time. Results are matched against the scan rule on the main thread; each
 * matching device is reported once, and the list of them when the scan ends.
 */
public class BleScanner {

    /**
     * The holder class is initialised on the first call, so the single instance is created lazily
     * and once.
     */
    public static BleScanner getInstance() {
        return BleScannerHolder.sBleScanner;
    }

    private static class BleScannerHolder {
        private static final BleScanner sBleScanner = new BleScanner();
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<BleDevice> mResults = new ArrayList<>();
    private BleScanState mBleScanState = BleScanState.STATE_IDLE;
    private BleScanRuleConfig mRule;
    private BleScanCallback mCallback;
    private BluetoothLeScanner mScanner;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            // Posting moves every result onto the main thread, so matching and the callbacks
            // always run there.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleResult(result);
                }
            });
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                // Batched results take the same path one at a time.
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failed scan ends like a stopped one, so onScanFinished still receives the results
            // gathered so far.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    stopLeScan();
                }
            });
        }
    };

    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            stopLeScan();
        }
    };

    public synchronized void scan(BleScanRuleConfig rule, BleScanCallback callback) {
        BluetoothAdapter adapter = BleManager.getInstance().getBluetoothAdapter();
        BluetoothLeScanner scanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
        // A second scan while one runs, or a missing adapter or scanner, is reported as
        // onScanStarted(false), and the running scan is left untouched.
        if (mBleScanState != BleScanState.STATE_IDLE || scanner == null) {
            callback.onScanStarted(false);
            return;
        }
        mRule = rule;
        mCallback = callback;
        mScanner = scanner;
        mResults.clear();
        try {
            // If startScan throws, the state stays idle and no timer is posted.
            scanner.startScan(null, new ScanSettings.Builder().build(), mScanCallback);
        } catch (RuntimeException e) {
            mScanner = null;
            callback.onScanStarted(false);
            return;
        }
        mBleScanState = BleScanState.STATE_SCANNING;
        callback.onScanStarted(true);
        // A timeout of 0 or less posts no timer, so the scan runs until stopLeScan is called.
        if (rule.getScanTimeOut() > 0) {
            mMainHandler.postDelayed(mTimeoutRunnable, rule.getScanTimeOut());
        }
    }

    /**
     * Ends the running scan and reports the devices it found.
     */
    public synchronized void stopLeScan() {
        // A second call, for example a timeout racing a failure, does nothing, so onScanFinished
        // is called once per scan.
        if (mBleScanState != BleScanState.STATE_SCANNING) return;
        // Cancelling the timer keeps it from firing later and stopping the next scan.
        mMainHandler.removeCallbacks(mTimeoutRunnable);
        try {
            mScanner.stopScan(mScanCallback);
        } catch (RuntimeException ignored) {
            // the adapter was turned off meanwhile; the scan is over anyway
        }
        mScanner = null;
        mBleScanState = BleScanState.STATE_IDLE;
        // The state is idle and the callback cleared before notifying, so onScanFinished may start
        // a new scan; it gets a copy, which the next scan's mResults.clear() does not touch.
        BleScanCallback callback = mCallback;
        mCallback = null;
        callback.onScanFinished(new ArrayList<>(mResults));
    }

    public BleScanState getScanState() {
        return mBleScanState;
    }

    private synchronized void handleResult(ScanResult result) {
        // Results posted before the scan stopped can still arrive afterwards; they are dropped
        // here.
        if (mBleScanState != BleScanState.STATE_SCANNING) return;
        ScanRecord record = result.getScanRecord();
        BleDevice bleDevice = new BleDevice(result.getDevice(), result.getRssi(),
                record != null ? record.getBytes() : null, result.getTimestampNanos());
        if (!matches(bleDevice, record)) return;
        // onLeScan fires for every matching advertisement; only the first one from each platform
        // device is kept and passed to onScanning.
        mCallback.onLeScan(bleDevice);
        for (BleDevice found : mResults) {
            if (found.getDevice().equals(bleDevice.getDevice())) return;
        }
        mResults.add(bleDevice);
        mCallback.onScanning(bleDevice);
    }

    /**
     * The rule parts apply together: the address (ignoring case), then any one name, then any one
     * advertised service UUID; a null or empty part is skipped. Example: with names {"ECG"} and
     * fuzzy matching, "ECG-01" matches; with exact matching it does not.
     */
    private boolean matches(BleDevice bleDevice, ScanRecord record) {
        String mac = mRule.getDeviceMac();
        if (!TextUtils.isEmpty(mac) && !mac.equalsIgnoreCase(bleDevice.getMac())) return false;
        String[] names = mRule.getDeviceNames();
        if (names != null && names.length > 0) {
            String name = bleDevice.getName();
            // When names are required, a device with no name never matches.
            if (name == null) return false;
            boolean nameMatch = false;
            for (String n : names) {
                if (n != null && (mRule.isFuzzy() ? name.contains(n) : name.equals(n))) {
                    nameMatch = true;
                    break;
                }
            }
            if (!nameMatch) return false;
        }
        UUID[] uuids = mRule.getServiceUuids();
        if (uuids != null && uuids.length > 0) {
            List<ParcelUuid> advertised = record != null ? record.getServiceUuids() : null;
            // When UUIDs are required, an advertisement with no service list never matches.
            if (advertised == null) return false;
            for (UUID uuid : uuids) {
                if (advertised.contains(new ParcelUuid(uuid))) return true;
            }
            return false;
        }
        return true;
    }
}
