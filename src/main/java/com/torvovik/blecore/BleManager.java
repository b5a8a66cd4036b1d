/*
 * A process-wide singleton that holds the Bluetooth adapter, the scan rule and the connection
 * settings, and routes each device operation to that device's link. init must run first. It stores
 * the Application, looks up the adapter, creates the controller that tracks connecting and
 * connected links, and installs a default scan rule. connect has the controller build a connecting
 * link and passes it the auto-connect flag from the scan rule. notify, write and read look up the
 * connected link and report a failure through the callback when there is none. The links read the
 * timeouts, the split size and the reconnect settings back from this object.
 */
package com.torvovik.blecore;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;

import com.torvovik.blecore.bluetooth.BleBluetooth;
import com.torvovik.blecore.bluetooth.MultipleBluetoothController;
import com.torvovik.blecore.callback.BleGattCallback;
import com.torvovik.blecore.callback.BleNotifyCallback;
import com.torvovik.blecore.callback.BleReadCallback;
import com.torvovik.blecore.callback.BleScanCallback;
import com.torvovik.blecore.callback.BleWriteCallback;
import com.torvovik.blecore.data.BleDevice;
import com.torvovik.blecore.data.BleScanState;
import com.torvovik.blecore.exception.OtherException;
import com.torvovik.blecore.scan.BleScanRuleConfig;
import com.torvovik.blecore.scan.BleScanner;

import java.util.List;

/**
 * Entry point of the BLE core: settings, scanning, and the connect, notify, write and read
 * operations on connected devices.
 */
public class BleManager {

    /**
     * Scan time limit for the default rule that init builds; initScanRule can replace it.
     */
    private static final int DEFAULT_SCAN_TIME = 10000;
    /**
     * Default value for getMaxConnectCount. setMaxConnectCount replaces it only with a positive
     * count.
     */
    private static final int DEFAULT_MAX_MULTIPLE_DEVICE = 7;
    /**
     * Default wait, in milliseconds, before a notify, write or read fails with a timeout.
     */
    private static final int DEFAULT_OPERATE_TIME = 5000;
    /**
     * Default packet size in bytes for split writes; 45 bytes go out as packets of 20, 20 and 5.
     */
    private static final int DEFAULT_WRITE_DATA_SPLIT_COUNT = 20;
    /**
     * Default time limit for each connect attempt, in milliseconds, counted until services are
     * discovered.
     */
    private static final int DEFAULT_CONNECT_OVER_TIME = 10000;

    /**
     * Uses the holder idiom: the instance is created once, on the first call, and the JVM makes
     * that creation thread-safe without locking.
     */
    public static BleManager getInstance() {
        return BleManagerHolder.sBleManager;
    }

    private static class BleManagerHolder {
        private static final BleManager sBleManager = new BleManager();
    }

    private Application context;
    private BleScanRuleConfig bleScanRuleConfig;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;
    private MultipleBluetoothController multipleBluetoothController;
    private boolean logEnabled;
    private int maxConnectCount = DEFAULT_MAX_MULTIPLE_DEVICE;
    private int operateTimeout = DEFAULT_OPERATE_TIME;
    /**
     * With no retries by default, the first failed attempt is reported at once. The interval is
     * the wait in milliseconds before each retry.
     */
    private int reConnectCount = 0;
    private long reConnectInterval = 5000;
    private int splitWriteNum = DEFAULT_WRITE_DATA_SPLIT_COUNT;
    private long connectOverTime = DEFAULT_CONNECT_OVER_TIME;

    public void init(Application app) {
        // Only the first call with a non-null app takes effect until destroy clears the context.
        // After destroy, init builds a new controller and resets the scan rule to the default.
        if (context == null && app != null) {
            context = app;
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            // Falls back to the default adapter when the system service is unavailable.
            bluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
            multipleBluetoothController = new MultipleBluetoothController();
            bleScanRuleConfig = new BleScanRuleConfig.Builder().setScanTimeOut(DEFAULT_SCAN_TIME).build();
        }
    }

    public Context getContext() {
        return context;
    }

    public BluetoothManager getBluetoothManager() {
        return bluetoothManager;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    public MultipleBluetoothController getMultipleBluetoothController() {
        return multipleBluetoothController;
    }

    public BleScanRuleConfig getScanRuleConfig() {
        return bleScanRuleConfig;
    }

    /**
     * Call this after init, because init replaces the rule with the default. Later scans use this
     * rule, and connects read its auto-connect flag.
     */
    public void initScanRule(BleScanRuleConfig config) {
        this.bleScanRuleConfig = config;
    }

    public BleManager enableLog(boolean enable) {
        logEnabled = enable;
        return this;
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    public int getMaxConnectCount() {
        return maxConnectCount;
    }

    /**
     * A zero or negative count is ignored, and the previous value stays.
     */
    public BleManager setMaxConnectCount(int count) {
        if (count > 0) maxConnectCount = count;
        return this;
    }

    public int getOperateTimeout() {
        return operateTimeout;
    }

    /**
     * Stored without any check. Each notify, write and packet write waits this many milliseconds
     * for its answer.
     */
    public BleManager setOperateTimeout(int count) {
        operateTimeout = count;
        return this;
    }

    public int getReConnectCount() {
        return reConnectCount;
    }

    public long getReConnectInterval() {
        return reConnectInterval;
    }

    /**
     * Negative values are clamped to 0, so (-1, -500) gives no retries and no wait. A count of 2
     * gives a device up to three connect attempts.
     */
    public BleManager setReConnectCount(int count, long interval) {
        reConnectCount = Math.max(count, 0);
        reConnectInterval = Math.max(interval, 0);
        return this;
    }

    public int getSplitWriteNum() {
        return splitWriteNum;
    }

    /**
     * Non-positive sizes are ignored; a size of 0 would stop the packet-splitting loop in
     * WriteOperation from advancing.
     */
    public BleManager setSplitWriteNum(int num) {
        if (num > 0) splitWriteNum = num;
        return this;
    }

    public long getConnectOverTime() {
        return connectOverTime;
    }

    /**
     * Non-positive values are ignored. Each retry starts its own timer of this length.
     */
    public BleManager setConnectOverTime(long time) {
        if (time > 0) connectOverTime = time;
        return this;
    }

    /**
     * False before init or after destroy, since no context is held then.
     */
    public boolean isSupportBle() {
        return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBlueEnable() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * The result of enable is not checked, and the adapter turns on asynchronously, so
     * isBlueEnable can stay false for a while after this call.
     */
    public void enableBluetooth() {
        if (bluetoothAdapter != null) bluetoothAdapter.enable();
    }

    public void disableBluetooth() {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) bluetoothAdapter.disable();
    }

    public BleScanState getScanSate() {
        return BleScanner.getInstance().getScanState();
    }

    /**
     * Scans by the current scan rule.
     */
    public void scan(BleScanCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("BleScanCallback can not be Null!");
        }
        // With Bluetooth off, the scanner is not called and the callback only hears that the scan
        // did not start.
        if (!isBlueEnable()) {
            callback.onScanStarted(false);
            return;
        }
        BleScanner.getInstance().scan(bleScanRuleConfig, callback);
    }

    public BluetoothGatt connect(BleDevice bleDevice, BleGattCallback bleGattCallback) {
        if (bleGattCallback == null) {
            throw new IllegalArgumentException("BleGattCallback can not be Null!");
        }
        // These failures are reported through the callback and return null; only a null callback
        // throws.
        if (!isBlueEnable()) {
            bleGattCallback.onConnectFail(bleDevice, new OtherException("BlueTooth not enable!"));
            return null;
        }
        if (bleDevice == null || bleDevice.getDevice() == null) {
            bleGattCallback.onConnectFail(bleDevice, new OtherException("Not Found Device Exception Occurred!"));
            return null;
        }
        // The returned gatt comes from the first attempt and is null if that attempt failed at
        // once, whether the failure was reported or a retry was queued.
        BleBluetooth bleBluetooth = multipleBluetoothController.buildConnectingBle(bleDevice);
        return bleBluetooth.connect(bleDevice, bleScanRuleConfig.isAutoConnect(), bleGattCallback);
    }

    public void notify(BleDevice bleDevice, String uuidService, String uuidNotify, BleNotifyCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("BleNotifyCallback can not be Null!");
        }
        // Null when the controller holds no connected link for the device, or before init.
        BleBluetooth bleBluetooth = getBleBluetooth(bleDevice);
        if (bleBluetooth == null) {
            callback.onNotifyFailure(new OtherException("This device not connect!"));
        } else {
            bleBluetooth.enableCharacteristicNotify(uuidService, uuidNotify, callback);
        }
    }

    /**
     * Data longer than the split write number goes out in several packets.
     */
    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data, BleWriteCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("BleWriteCallback can not be Null!");
        }
        // Only null data is rejected here; an empty array passes on and is sent as one empty
        // packet.
        if (data == null) {
            callback.onWriteFailure(new OtherException("data is Null!"));
            return;
        }
        BleBluetooth bleBluetooth = getBleBluetooth(bleDevice);
        if (bleBluetooth == null) {
            callback.onWriteFailure(new OtherException("This device not connect!"));
        } else {
            bleBluetooth.writeCharacteristic(uuidService, uuidWrite, data, callback);
        }
    }

    public void read(BleDevice bleDevice, String uuidService, String uuidRead, BleReadCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("BleReadCallback can not be Null!");
        }
        BleBluetooth bleBluetooth = getBleBluetooth(bleDevice);
        if (bleBluetooth == null) {
            callback.onReadFailure(new OtherException("This device not connect!"));
        } else {
            bleBluetooth.readCharacteristic(uuidService, uuidRead, callback);
        }
    }

    public BleBluetooth getBleBluetooth(BleDevice bleDevice) {
        // Null before init, because the controller does not exist yet.
        return multipleBluetoothController != null ? multipleBluetoothController.getBleBluetooth(bleDevice) : null;
    }

    public BluetoothGatt getBluetoothGatt(BleDevice bleDevice) {
        BleBluetooth bleBluetooth = getBleBluetooth(bleDevice);
        return bleBluetooth != null ? bleBluetooth.getBluetoothGatt() : null;
    }

    public List<BluetoothGattService> getBluetoothGattServices(BleDevice bleDevice) {
        BluetoothGatt gatt = getBluetoothGatt(bleDevice);
        return gatt != null ? gatt.getServices() : null;
    }

    /**
     * The service must not be null; nothing guards this call.
     */
    public List<BluetoothGattCharacteristic> getBluetoothGattCharacteristics(BluetoothGattService service) {
        return service.getCharacteristics();
    }

    public void removeConnectGattCallback(BleDevice bleDevice) {
        BleBluetooth bleBluetooth = getBleBluetooth(bleDevice);
        // After this the link still works, but connect results and disconnects are no longer
        // reported to the caller.
        if (bleBluetooth != null) bleBluetooth.removeConnectGattCallback();
    }

    /**
     * True while a notify, write or read on the device waits for its answer.
     */
    public boolean isDeviceBusy(BleDevice bleDevice) {
        BleBluetooth bleBluetooth = getBleBluetooth(bleDevice);
        // False for a device that has no connected link.
        return bleBluetooth != null && bleBluetooth.isBusy();
    }

    public List<BleDevice> getAllConnectedDevice() {
        // Relies on init having created the controller.
        return multipleBluetoothController.getDeviceList();
    }

    /**
     * One of the BluetoothProfile STATE_ values.
     */
    public int getConnectState(BleDevice bleDevice) {
        // Connected is checked before connecting, so a device in both sets reports
        // STATE_CONNECTED.
        if (multipleBluetoothController.isContainDevice(bleDevice)) return BluetoothProfile.STATE_CONNECTED;
        if (multipleBluetoothController.isConnectingDevice(bleDevice)) return BluetoothProfile.STATE_CONNECTING;
        return BluetoothProfile.STATE_DISCONNECTED;
    }

    public boolean isConnected(BleDevice bleDevice) {
        return getConnectState(bleDevice) == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * Matches by MAC against connected devices only, so a device that is still connecting gives
     * false here.
     */
    public boolean isConnected(String mac) {
        for (BleDevice bleDevice : getAllConnectedDevice()) {
            if (bleDevice.getMac().equals(mac)) return true;
        }
        return false;
    }

    public void disconnect(BleDevice bleDevice) {
        multipleBluetoothController.disconnect(bleDevice);
    }

    public void disconnectAllDevice() {
        multipleBluetoothController.disconnectAllDevice();
    }

    /**
     * Stops the scan, drops every link without reporting it, and releases the context, so a later
     * init starts afresh.
     */
    public void destroy() {
        // Once the adapter and manager are cleared, isBlueEnable returns false, so scan and
        // connect report failure until init runs again.
        BleScanner.getInstance().stopLeScan();
        if (multipleBluetoothController != null) multipleBluetoothController.destroy();
        bluetoothAdapter = null;
        bluetoothManager = null;
        context = null;
    }
}
