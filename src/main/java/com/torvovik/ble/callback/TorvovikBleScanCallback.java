/*
 * Bridges the core library's scan listener to TorvovikDevice-based callbacks. Each instance builds
 * one BleScanCallback when it is constructed. Callers pass that object to the core scanner through
 * getScanCallback, and it converts each of its three events before forwarding them to the abstract
 * methods below.
 */
package com.torvovik.ble.callback;

import com.torvovik.blecore.callback.BleScanCallback;
import com.torvovik.blecore.data.BleDevice;
import com.torvovik.device.TorvovikDevice;

import java.util.List;

/**
 * Adapts the core scan callback to TorvovikDevice, so callers never see BleDevice directly.
 */
public abstract class TorvovikBleScanCallback {

    /**
     * As an anonymous inner class, it reaches the outer subclass's handlers through
     * TorvovikBleScanCallback.this.
     */
    private final BleScanCallback scanCallback = new BleScanCallback() {
        @Override
        public void onScanFinished(List<BleDevice> scanResultList) {
            // The whole result list is converted in one TorvovikDevice.create call before it is
            // forwarded.
            TorvovikBleScanCallback.this.onScanFinished(
                    TorvovikDevice.create(scanResultList)
            );
        }

        @Override
        public void onScanStarted(boolean success) {
            TorvovikBleScanCallback.this.onScanStarted(success);
        }

        @Override
        public void onScanning(BleDevice result) {
            TorvovikBleScanCallback.this.onScanning(
                    TorvovikDevice.create(result)
            );
        }
    };

    /**
     * 开始扫描
     *
     * @param success 是否成功开始
     */
    public abstract void onScanStarted(boolean success);


    /**
     * 扫描中
     */
    public abstract void onScanning(TorvovikDevice torvovikDevice);

    /**
     * 扫描完成
     *
     * @param results 扫描到的设备
     */
    public abstract void onScanFinished(List<TorvovikDevice> results);

    /**
     * 获取中间类
     *
     * @return 中间类
     */
    public BleScanCallback getScanCallback() {
        // Returns the same adapter instance on every call.
        return scanCallback;
    }
}
