/*
 * Wraps the BleManager singleton behind an app-level singleton, passing most calls straight
 * through and unwrapping each TorvovikDevice to its BLE device. init sets the defaults once: a
 * fuzzy device-name filter for TorvovikDeviceType.SUMMARY, a 15000 scan timeout, 10 reconnects at
 * an interval of 5000 and a 15000 connect timeout. The setters return this so calls can be
 * chained. The scan methods start a scan only when BleManager does not report one in progress, and
 * a timeout given to scan is written into the stored scan rule.
 */
package com.torvovik.ble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.torvovik.ble.callback.TorvovikBleScanCallback;
import com.torvovik.blecore.BleManager;
import com.torvovik.blecore.bluetooth.BleBluetooth;
import com.torvovik.blecore.bluetooth.MultipleBluetoothController;
import com.torvovik.blecore.data.BleScanState;
import com.torvovik.blecore.scan.BleScanRuleConfig;
import com.torvovik.blecore.scan.BleScanner;
import com.torvovik.device.TorvovikDevice;
import com.torvovik.device.TorvovikDeviceType;

import java.util.List;

public class TorvovikBleManager {

    /**
     * The holder class is loaded and the instance built on the first call, under the JVM's
     * class-initialization rules.
     */
    public static TorvovikBleManager getInstance() {

        return TorvovikBleManagerHolder.instance;
    }

    private static class TorvovikBleManagerHolder {
        private static final TorvovikBleManager instance = new TorvovikBleManager();
    }

    private TorvovikBleManager() {

    }

    public void init(Application app) {
        // Returns without change when app is null or when BleManager already reports a context, so
        // repeated calls keep the first configuration.
        if (null == app || null != BleManager.getInstance().getContext()) {
            return;
        }
        BleManager.getInstance().init(app);
        // The true argument takes the same position that setScanTimeOut fills from isFuzzy(), so
        // names are matched loosely.
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setDeviceName(true, TorvovikDeviceType.SUMMARY)
                .setScanTimeOut(15000L)
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
        // Uses the one-argument overload, so the reconnect interval is 5000.
        setReConnectCount(10)
                .setConnectOverTime(15000L);
    }

    /**
     * Replaces the whole rule, including the name filter and timeout set by init.
     */
    public void initScanRule(BleScanRuleConfig scanRuleConfig) {
        BleManager.getInstance().initScanRule(scanRuleConfig);
    }

    public void destroy() {
        BleManager.getInstance().destroy();
    }

    public TorvovikBleManager enableLog(boolean enable) {
        BleManager.getInstance().enableLog(enable);
        return this;
    }

    public TorvovikBleManager setReConnectCount(int count, long interval) {
        BleManager.getInstance().setReConnectCount(count, interval);
        return this;
    }

    public TorvovikBleManager setReConnectCount(int count) {
        // Default interval of 5000 when only a count is given.
        return setReConnectCount(count, 5000);
    }

    public TorvovikBleManager setConnectOverTime(long connectOverTime) {
        BleManager.getInstance().setConnectOverTime(connectOverTime);
        return this;
    }

    public TorvovikBleManager setMaxConnectCount(int count) {
        BleManager.getInstance().setMaxConnectCount(count);
        return this;
    }

    public TorvovikBleManager setSplitWriteNum(int splitWriteNum) {
        BleManager.getInstance().setSplitWriteNum(splitWriteNum);
        return this;
    }

    public TorvovikBleManager setOperateTimeout(int operateTimeout) {
        BleManager.getInstance().setOperateTimeout(operateTimeout);
        return this;
    }

    public int getOperateTimeout() {
        return BleManager.getInstance().getOperateTimeout();
    }

    public int getReConnectCount() {
        return BleManager.getInstance().getReConnectCount();
    }

    public long getReConnectInterval() {
        return BleManager.getInstance().getReConnectInterval();
    }

    public long getConnectOverTime() {
        return BleManager.getInstance().getConnectOverTime();
    }

    public int getMaxConnectCount() {
        return BleManager.getInstance().getMaxConnectCount();
    }

    public int getSplitWriteNum() {
        return BleManager.getInstance().getSplitWriteNum();
    }

    public boolean isSupportBle() {
        return BleManager.getInstance().isSupportBle();
    }

    public boolean isBlueEnable() {
        return BleManager.getInstance().isBlueEnable();
    }

    public void enableBluetooth() {
        BleManager.getInstance().enableBluetooth();
    }

    public void disableBluetooth() {
        BleManager.getInstance().disableBluetooth();
    }

    public void scan(TorvovikBleScanCallback torvovikBleScanCallback) {
        // A call made while a scan runs is ignored, and its callback never sees results.
        if (BleManager.getInstance().getScanSate() != BleScanState.STATE_SCANNING) {
            BleManager.getInstance().scan(torvovikBleScanCallback.getScanCallback());
        }
    }

    public void scan(TorvovikBleScanCallback callback, long timeOut) {
        if (BleManager.getInstance().getScanSate() != BleScanState.STATE_SCANNING) {
            // The new timeout stays in the stored rule, so later scan(callback) calls use it too.
            setScanTimeOut(timeOut);
            BleManager.getInstance().scan(callback.getScanCallback());
        }
    }

    public void setScanTimeOut(long timeOut) {
        // Only auto-connect, the name filter with its fuzzy flag, the MAC, the service UUIDs and
        // the new timeout are carried over into the rebuilt rule.
        BleScanRuleConfig currentConfig = BleManager.getInstance().getScanRuleConfig();
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setAutoConnect(currentConfig.isAutoConnect())
                .setDeviceName(currentConfig.isFuzzy(), currentConfig.getDeviceNames())
                .setDeviceMac(currentConfig.getDeviceMac())
                .setServiceUuids(currentConfig.getServiceUuids())
                .setScanTimeOut(timeOut)
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
    }

    public BleScanState getScanSate() {
        // Reads the state from BleScanner directly, while scan and cancelScan check it through
        // BleManager.
        return BleScanner.getInstance().getScanState();
    }

    public void cancelScan() {
        // The stop goes straight to BleScanner and only when BleManager reports an active scan.
        if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING)
            BleScanner.getInstance().stopLeScan();
    }

    public void disconnect(TorvovikDevice torvovikDevice) {
        // A null torvovikDevice throws NullPointerException here, as in every method that calls
        // getBleDevice.
        BleManager.getInstance().disconnect(torvovikDevice.getBleDevice());
    }

    public void disconnectAllDevice() {
        BleManager.getInstance().disconnectAllDevice();
    }

    public boolean isConnected(TorvovikDevice torvovikDevice) {
        return BleManager.getInstance().isConnected(torvovikDevice.getBleDevice());
    }

    public boolean isConnected(String macAddress) {
        // Looks the device up by address string, with no TorvovikDevice needed.
        return BleManager.getInstance().isConnected(macAddress);
    }

    public int getConnectState(TorvovikDevice torvovikDevice) {
        return BleManager.getInstance().getConnectState(torvovikDevice.getBleDevice());
    }

    public List<TorvovikDevice> getAllConnectedDevice() {
        // Wraps the connected devices in TorvovikDevice on every call.
        return TorvovikDevice.create(BleManager.getInstance().getAllConnectedDevice());
    }

    public Context getContext() {
        return BleManager.getInstance().getContext();
    }

    public BluetoothManager getBluetoothManager() {
        return BleManager.getInstance().getBluetoothManager();
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return BleManager.getInstance().getBluetoothAdapter();
    }

    public BluetoothGatt getBluetoothGatt(TorvovikDevice torvovikDevice) {
        return BleManager.getInstance().getBluetoothGatt(torvovikDevice.getBleDevice());
    }

    public MultipleBluetoothController getMultipleBluetoothController() {
        return BleManager.getInstance().getMultipleBluetoothController();
    }

    public BleScanRuleConfig getScanRuleConfig() {
        return BleManager.getInstance().getScanRuleConfig();
    }

    public BleBluetooth getBleBluetooth(TorvovikDevice torvovikDevice) {
        return BleManager.getInstance().getBleBluetooth(torvovikDevice.getBleDevice());
    }

    public List<BluetoothGattService> getBluetoothGattServices(TorvovikDevice torvovikDevice) {
        return BleManager.getInstance().getBluetoothGattServices(torvovikDevice.getBleDevice());
    }

    public List<BluetoothGattCharacteristic> getBluetoothGattCharacteristics(BluetoothGattService gattService) {
        return BleManager.getInstance().getBluetoothGattCharacteristics(gattService);
    }

    public void removeConnectGattCallback(TorvovikDevice torvovikDevice) {
        BleManager.getInstance().removeConnectGattCallback(torvovikDevice.getBleDevice());
    }

    public void clearCharacterCallback(TorvovikDevice torvovikDevice) {
        // When no BleBluetooth exists for the device, nothing is cleared and no error is raised.
        BleBluetooth bleBluetooth = getBleBluetooth(torvovikDevice);
        if (null != bleBluetooth) {
            bleBluetooth.clearCharacterCallback();
        }
    }
}
