/*
 * Describes a BLE signal device to the app through three groups of members. Fixed properties are
 * its name, sampling rate, AD unit, channel count and icon. Operations on a BleDevice report their
 * results through callbacks: connect, disconnect, notification streams, battery, clock, parameter
 * writes and command writes. Settings shape recording: a rate listener, a prepare duration,
 * whether data is kept, and a filter switch. Received data goes into a caller-owned DataProvider,
 * from which getRecordData later assembles the recorded bytes, and being Parcelable, a configured
 * device can be passed inside a Parcel.
 */
package com.torvovik.device;

import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.DrawableRes;

import com.torvovik.ble.callback.BatteryCallback;
import com.torvovik.ble.callback.TorvovikBleDataCallback;
import com.torvovik.ble.callback.TorvovikBleEigthLDataCallBack;
import com.torvovik.ble.callback.TorvovikBleGattCallback;
import com.torvovik.ble.callback.TorvovikBleHolterDataCallback;
import com.torvovik.ble.callback.TorvovikBleWriteCallback;
import com.torvovik.ble.callback.RtcTimeCallback;
import com.torvovik.blecore.data.BleDevice;
import com.torvovik.jni.callback.HeatRateListener;

import java.util.Map;

public interface ITorvovikDevice extends Parcelable{

    String getName();

    int getSampling();

    int getADUnit();

    int getPassageNumbers();

    /***
     * 客户端调用的获取数据的方法
     * @param bleDevice
     * @param callback
     */
    void getData(@NonNull DataProvider dataProvider, BleDevice bleDevice, TorvovikBleDataCallback callback);

    /**
     * isHandlerData decides whether a new subscription continues the progress count; in MetaCor a
     * false value resets the elapsed progress to zero when the subscription succeeds.
     */
    void getData(@NonNull DataProvider dataProvider, BleDevice bleDevice, TorvovikBleDataCallback callback, boolean isHandlerData);

    void getData(@NonNull DataProvider dataProvider,BleDevice bleDevice, TorvovikBleDataCallback callback, boolean isHandlerData, int len);

    void getOfflineNumber(@NonNull DataProvider dataProvider, BleDevice bleDevice, TorvovikBleDataCallback callback);

    void getDataCode(BleDevice bleDevice, String code, final TorvovikBleDataCallback callback);

    void getDataHolter(@NonNull DataProvider dataProvider, BleDevice bleDevice, TorvovikBleHolterDataCallback callback, String code,
                       boolean isHandlerData);

    void getDataPartTwo(BleDevice bleDevice);

    boolean hasDataPartTwo();

    boolean isReverse();

    void getOfflineData(BleDevice bleDevice, TorvovikBleWriteCallback callback);

    void getBattery(BleDevice bleDevice, BatteryCallback callback);

    void disConnect(BleDevice bleDevice);

    void connect(BleDevice bleDevice, TorvovikBleGattCallback callback);

    void sendCommandType(BleDevice bleDevice, int type, TorvovikBleWriteCallback callback);

    void setDeviceParameter(BleDevice bleDevice, TorvovikBleWriteCallback callback);

    void setDeviceParameter(BleDevice bleDevice, Map<String, String> map, TorvovikBleWriteCallback callback);

    void setDeviceParameter(BleDevice bleDevice, Map<String, String> map, int type, TorvovikBleWriteCallback callback);

    void getTemperatureData(BleDevice bleDevice, TorvovikBleDataCallback callback);

    void notifyOne(BleDevice bleDevice, TorvovikBleDataCallback callback);

    void notify(BleDevice bleDevice, TorvovikBleDataCallback callback);

    void notifyEightL(BleDevice bleDevice, TorvovikBleEigthLDataCallBack callback);

    void getRtcTime(BleDevice bleDevice, RtcTimeCallback callback);

    void setRtcTime(BleDevice bleDevice, long time, TorvovikBleWriteCallback callback);

    /**
     * May be null when nothing was recorded; the MetaCor converter returns null when the provider
     * holds no byte chunks under key 1.
     */
    @Nullable
    byte[] getRecordData(@NonNull DataProvider dataProvider);

    /**************心率**************/
    void setHeatRateListenr(HeatRateListener listener);

    HeatRateListener getHeatRateListener();

    /**
     * In MetaCor, incoming data is stored only once the notification progress value exceeds this
     * duration and keepData is set.
     */
    void setPrepareDuration(int prepareDuration);

    void setKeepData(boolean isKeepData);

    boolean isKeepData();

    int getPrepareDuration();

    void openFilter(boolean isOpen);

    int[] ecgFragmentFilter(int[] arr);

    /**
     * type selects which packet is sent; MetaCor builds a packet only for TYPE_COMMAND_SET_DATE
     * and TYPE_COMMAND_SET_STATUS.
     */
    void write(BleDevice bleDevice, int type, TorvovikBleWriteCallback callback);

    @DrawableRes
    int getDeviceIcon();

}
