/*
 * Base for device classes that supplies a default for every device operation, so a subclass
 * overrides only what its hardware handles. Most unsupported operations report an OtherException
 * through the given callback's failure method instead of throwing, while getDataPartTwo and
 * getDataCode do nothing. connect turns BleManager's raw events into TorvovikBleGattCallback
 * events through overridable hooks that wrap the BleDevice with TorvovikDevice.create. The
 * converter, listener and keepData fields are shared state that subclasses fill in, and the filter
 * and record methods delegate to the converter. createParamsBytes builds framed command packets
 * ending in an XOR check byte.
 */
package com.torvovik.device;

import android.bluetooth.BluetoothGatt;

import androidx.annotation.NonNull;
import androidx.annotation.DrawableRes;

import com.torvovik.ble.callback.BatteryCallback;
import com.torvovik.ble.callback.TorvovikBleDataCallback;
import com.torvovik.ble.callback.TorvovikBleEigthLDataCallBack;
import com.torvovik.ble.callback.TorvovikBleGattCallback;
import com.torvovik.ble.callback.TorvovikBleHolterDataCallback;
import com.torvovik.ble.callback.TorvovikBleWriteCallback;
import com.torvovik.ble.callback.RtcTimeCallback;
import com.torvovik.blecore.BleManager;
import com.torvovik.blecore.R;
import com.torvovik.blecore.callback.BleGattCallback;
import com.torvovik.blecore.data.BleDevice;
import com.torvovik.blecore.exception.BleException;
import com.torvovik.blecore.exception.OtherException;
import com.torvovik.jni.callback.HeatRateListener;

import java.util.Map;

abstract class SimpleTorvovikDevice implements ITorvovikDevice {

    /**
     * Left null here, so a subclass must assign it; openFilter and ecgFragmentFilter tolerate
     * null, while getRecordData requires it to be set.
     */
    protected IConverter converter;

    protected HeatRateListener listener;

    /**
     * Passed by subclasses into converter calls to decide whether incoming data is also stored;
     * defaults to true.
     */
    protected boolean keepData = true;

    protected int prepareDuration;

    @Override
    public void connect(final BleDevice bleDevice, final TorvovikBleGattCallback callback) {

        // Each BLE-level event is routed through an overridable method, letting subclasses react
        // before the caller's callback sees a wrapped TorvovikDevice.
        BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                SimpleTorvovikDevice.this.onConnectFail(bleDevice, exception, callback);
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                SimpleTorvovikDevice.this.onConnectSuccess(bleDevice, gatt, status, callback);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {

                SimpleTorvovikDevice.this.onDisConnected(isActiveDisConnected, bleDevice, gatt, status, callback);
            }

            // The start event goes straight to the caller with no hook, so subclasses cannot
            // intercept it.
            @Override
            public void onStartConnect() {
                callback.onStartConnect();
            }
        });
    }

    /**
     * A subclass that overrides any of the three hooks must call the callback itself, otherwise
     * the caller never hears of the event.
     */
    void onConnectFail(BleDevice bleDevice, BleException exception, TorvovikBleGattCallback callback) {
        callback.onConnectFail(TorvovikDevice.create(bleDevice), exception);
    }


    void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt
            gatt, int status, TorvovikBleGattCallback callback) {
        callback.onDisConnected(isActiveDisConnected, TorvovikDevice.create(bleDevice), gatt, status);
    }


    void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status, TorvovikBleGattCallback callback) {
        callback.onConnectSuccess(TorvovikDevice.create(bleDevice), gatt, status);
    }

    @Override
    @DrawableRes
    public int getDeviceIcon() {
        return R.drawable.ic_unknown_device;
    }

    @Override
    public void notify(BleDevice bleDevice, TorvovikBleDataCallback callback) {
        callback.onDataFailure(new OtherException("this device not support this method"));
    }

    @Override
    public void write(BleDevice bleDevice, int command, TorvovikBleWriteCallback callback) {
        callback.onWriteFailure(new OtherException("this device not support this method"));
    }

    @Override
    public void setDeviceParameter(BleDevice bleDevice, TorvovikBleWriteCallback callback) {
        callback.onWriteFailure(new OtherException("this device not support this method"));
    }

    @Override
    public void setDeviceParameter(BleDevice bleDevice, Map<String, String> params, TorvovikBleWriteCallback callback) {
        callback.onWriteFailure(new OtherException("this device not support this method"));
    }

    @Override
    public void setDeviceParameter(BleDevice bleDevice, Map<String, String> params, int type, TorvovikBleWriteCallback callback) {
        callback.onWriteFailure(new OtherException("this device not support this method"));
    }

    @Override
    public void setRtcTime(BleDevice bleDevice, long time, TorvovikBleWriteCallback callback) {
        callback.onWriteFailure(new OtherException("this device not support this method"));
    }

    @Override
    public void getRtcTime(BleDevice bleDevice, RtcTimeCallback callback) {
        callback.onFailure(new OtherException("this device not support this method"));
    }

    @Override
    public void sendCommandType(BleDevice bleDevice, int writeType, TorvovikBleWriteCallback callback) {
        callback.onWriteFailure(new OtherException("this device not support this method"));
    }

    @Override
    public void getOfflineNumber(@NonNull DataProvider dataProvider, BleDevice bleDevice, TorvovikBleDataCallback callback) {
        callback.onDataFailure(new OtherException("this device not support this method"));
    }

    @Override
    public void getTemperatureData(BleDevice bleDevice, TorvovikBleDataCallback callback) {
        callback.onDataFailure(new OtherException("this device not support this method"));
    }

    @Override
    public void getBattery(BleDevice bleDevice, BatteryCallback callback) {
        callback.onError(new OtherException("this device not support this method"));
    }

    /**
     * This form always passes keepProgress false, so progress starts over.
     */
    @Override
    public void getData(@NonNull DataProvider dataProvider,
                        BleDevice bleDevice, TorvovikBleDataCallback callback) {
        getData(dataProvider, bleDevice, callback, false);
    }

    /**
     * Device classes override this four-argument form; the three- and five-argument forms both end
     * up here.
     */
    @Override
    public void getData(@NonNull DataProvider dataProvider, BleDevice bleDevice, TorvovikBleDataCallback callback, boolean keepProgress) {
        callback.onDataFailure(new OtherException("this device not support this method"));
    }

    /**
     * The part argument is discarded; keepProgress is handed on to the four-argument form.
     */
    @Override
    public void getData(@NonNull DataProvider dataProvider, BleDevice bleDevice, TorvovikBleDataCallback callback, boolean keepProgress, int part) {
        getData(dataProvider, bleDevice, callback, keepProgress);
    }

    @Override
    public void getDataHolter(@NonNull DataProvider dataProvider,
                              BleDevice bleDevice, TorvovikBleHolterDataCallback callback, String code, boolean keepProgress) {
        callback.onDataFailure(new OtherException("this device not support this method"));
    }

    @Override
    public void getDataPartTwo(BleDevice bleDevice) {

    }

    @Override
    public void getDataCode(BleDevice bleDevice, String dataCode, TorvovikBleDataCallback callback) {

    }

    @Override
    public void getOfflineData(BleDevice bleDevice, TorvovikBleWriteCallback callback) {
        callback.onWriteFailure(new OtherException("this device not support this method"));
    }

    @Override
    public void notifyOne(BleDevice bleDevice, TorvovikBleDataCallback callback) {
        callback.onDataFailure(new OtherException("this device not support this method"));
    }

    @Override
    public void notifyEightL(BleDevice bleDevice, TorvovikBleEigthLDataCallBack callback) {
        callback.onDataFailure(new OtherException("this device not support this method"));
    }

    /**
     * A filter choice made before a subclass assigns its converter is not remembered.
     */
    @Override
    public void openFilter(boolean isOpen) {
        if (converter != null) {
            converter.openFilter(isOpen);
        }
    }

    /**
     * Delegates without a null check, so converter must already be set.
     */
    @Override
    public byte[] getRecordData(@NonNull DataProvider dataProvider) {
        return converter.getRecordData(dataProvider);
    }

    @Override
    public void disConnect(BleDevice bleDevice) {
        BleManager.getInstance().removeConnectGattCallback(bleDevice);
        BleManager.getInstance().disconnect(bleDevice);
    }

    @Override
    public boolean isReverse() {
        return true;
    }

    /**
     * Returns an empty array rather than null when no converter is set, so callers can iterate the
     * result either way.
     */
    @Override
    public int[] ecgFragmentFilter(int[] pointsDiff) {
        if (converter != null) {
            return converter.ecgFragmentFilter(pointsDiff);
        }
        return new int[0];
    }

    @Override
    public boolean hasDataPartTwo() {
        return false;
    }

    /**
     * Only stored; subclasses read listener directly when they have a value to report.
     */
    @Override
    public void setHeatRateListenr(HeatRateListener heatRateListener) {
        this.listener = heatRateListener;
    }

    @Override
    public HeatRateListener getHeatRateListener() {
        return this.listener;
    }

    @Override
    public boolean isKeepData() {
        return keepData;
    }

    @Override
    public void setKeepData(boolean keepData) {
        this.keepData = keepData;
    }

    @Override
    public int getPrepareDuration() {
        return prepareDuration;
    }

    @Override
    public void setPrepareDuration(int prepareDuration) {
        this.prepareDuration = prepareDuration;
    }

    /**
     * 通用方法 生成公共尾巴
     *
     * @param head    head
     * @param cmd     命令
     * @param params  参数
     * @return bytes
     */
    protected byte[] createParamsBytes(byte[] head, int cmd, byte[] params) {
        // The length byte counts the command byte plus params, so null params give len 1.
        int len = params != null ? params.length : 0;
        //数据长度
        len++;
        // Layout is head, one length byte, len bytes (command then params) and one check byte; a
        // 2-byte head with 3 params gives len 4 and packetSize 2 + 4 + 1 + 1 = 8.
        int packetSize = head.length + len + 1 + 1;
        byte[] data = new byte[packetSize];
        int resultIndex = 0;
        System.arraycopy(head, 0, data, resultIndex, head.length);
        resultIndex += head.length;
        //数据长度1字节
        data[resultIndex++] = (byte) (len & 0xff);
        //数据域1字节
        data[resultIndex++] = (byte) (cmd & 0xff);
        if (params != null) {
            System.arraycopy(params, 0, data, resultIndex, params.length);
            resultIndex += params.length;
        }
        // Starting from -1 makes the result the bitwise complement of a plain XOR; the loop stops
        // before the last slot, which is still 0. For bytes 0x01 and 0x02 the value is -1 ^ 1 ^ 2,
        // whose low byte is 0xFC, the complement of 0x03.
        int checkXOR = -1;
        for (int i = 0; i < data.length - 1; i++) {
            checkXOR = checkXOR ^ data[i];
        }
        //校验和
        data[resultIndex++] = (byte) (checkXOR & 0xff);
        return data;
    }

}
