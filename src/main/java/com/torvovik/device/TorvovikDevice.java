/*
 * Wraps one Bluetooth LE device, either a scanned BleDevice or a bare advertised name, in a single
 * handle that apps call for connecting, commands, data transfer and teardown. The advertised name
 * selects an ITorvovikDevice model. Nearly every public method forwards to that model, passing the
 * BleDevice and, where data is collected, the DataProvider that DataProviderManager returns for
 * this wrapper. Because that lookup is keyed by this object, equals and hashCode decide which
 * stored data a wrapper reaches. When device codes are enabled, the first close or disConnect call
 * fetches a code from the device, and the callback then calls the same method again to finish the
 * teardown.
 */
package com.torvovik.device;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torvovik.ble.TorvovikBleManager;
import com.torvovik.ble.callback.BatteryCallback;
import com.torvovik.ble.callback.TorvovikBleDataCallback;
import com.torvovik.ble.callback.TorvovikBleEigthLDataCallBack;
import com.torvovik.ble.callback.TorvovikBleGattCallback;
import com.torvovik.ble.callback.TorvovikBleHolterDataCallback;
import com.torvovik.ble.callback.TorvovikBleWriteCallback;
import com.torvovik.ble.callback.RtcTimeCallback;
import com.torvovik.blecore.data.BleDevice;
import com.torvovik.blecore.exception.BleException;
import com.torvovik.blecore.exception.OtherException;
import com.torvovik.blecore.exception.TimeoutException;
import com.torvovik.device.callback.BloodOxygenListener;
import com.torvovik.device.callback.BloodPressureListener;
import com.torvovik.device.callback.BloodSugarListener;
import com.torvovik.device.callback.BodyFatScaleListener;
import com.torvovik.device.callback.DataPartTwoListener;
import com.torvovik.device.callback.OfflineECGListener;
import com.torvovik.device.callback.OnAddPointListener;
import com.torvovik.jni.callback.HeatRateListener;
import com.torvovik.jni.util.QRSDetCache;
import com.torvovik.util.FileUtil;
import com.torvovik.util.MD5Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 博深设备实例类，可由扫描到的设备或设备名称创建
 */

public class TorvovikDevice implements Parcelable {
    /**
     * Stays null for wrappers built from a name until setBleDevice supplies one. getAddress,
     * getDeviceName, equals and hashCode all dereference it.
     */
    private BleDevice bleDevice;
    /**
     * Model chosen from the advertised name. It is null only when that name was empty, and then
     * every delegating method throws.
     */
    private ITorvovikDevice torvovikDevice;
    private QRSDetCache qrsDetCache;

    /**
     * 当前是否要求返回设备操作代码
     */
    private boolean enableDeviceCode = false;
    /**
     * Last device code as a Base64 string without line breaks, set by getCodeAsync or the teardown
     * code fetch. A failed fetch keeps the previous value.
     */
    private String code = null;
    /**
     * Set to true once a teardown call has started the code fetch, and never reset. From then on
     * close and disConnect skip the fetch and tear down directly.
     */
    private boolean IsDone = false;
    /**
     * Read by TimeOutTask when the timer fires, so replacing it through
     * setTorvovikDeviceCodeCallback or a later getCodeAsync redirects a pending timeout.
     */
    private TorvovikDeviceCodeCallback torvovikDeviceCodeCallback;
    /**
     * Delay in milliseconds between a successful code request write and the timeout failure, so
     * 3000 gives the device 3 seconds to reply.
     */
    private long timeOut = 3000;
    /**
     * Holds only the timer created by the most recent successful code request. Receiving the code
     * cancels that timer.
     */
    private Timer mTimer = null;


    /**
     * Reuses the device model already attached to the BleDevice, so every wrapper of one scanned
     * device shares a single ITorvovikDevice. When none is attached, it builds one from the
     * advertised name and attaches it. A null device reaches bleDevice.getName() here and throws
     * NullPointerException.
     */
    private TorvovikDevice(BleDevice device) {
        bleDevice = device;
        if (device == null || device.getTorvovikDevice() == null) {
            createTorvovikDevice(bleDevice.getName());
            device.setTorvovikDevice(torvovikDevice);
        } else {
            torvovikDevice = device.getTorvovikDevice();
        }
    }


    private TorvovikDevice(String deviceName) {
        createTorvovikDevice(deviceName);
    }

    /**
     * Reads the two parcelables in the same order writeToParcel writes them. The code flag, the
     * cached code and the callbacks are not carried, so they start at their defaults.
     */
    protected TorvovikDevice(Parcel in) {
        bleDevice = in.readParcelable(BleDevice.class.getClassLoader());
        torvovikDevice = in.readParcelable(ITorvovikDevice.class.getClassLoader());
    }

    public static final Creator<TorvovikDevice> CREATOR = new Creator<TorvovikDevice>() {
        @Override
        public TorvovikDevice createFromParcel(Parcel in) {
            return new TorvovikDevice(in);
        }

        @Override
        public TorvovikDevice[] newArray(int size) {
            return new TorvovikDevice[size];
        }
    };


    /**
     * Throws IllegalArgumentException when the advertised name matches no model.
     */
    public static TorvovikDevice create(BleDevice bleDevice) {
        return new TorvovikDevice(bleDevice);
    }

    /**
     * Builds one wrapper per element, in order. An element whose name matches no model throws, so
     * the whole call fails and no list is returned.
     */
    public static List<TorvovikDevice> create(List<BleDevice> bleDevices) {
        List<TorvovikDevice> torvovikDevices = new ArrayList<>();
        for (BleDevice device : bleDevices) {
            torvovikDevices.add(create(device));
        }
        return torvovikDevices;
    }

    /**
     * No BleDevice is attached here, so this wrapper can answer model questions such as sampling
     * or icon, but address-based calls need setBleDevice first.
     */
    public static TorvovikDevice create(String deviceName) {
        return new TorvovikDevice(deviceName);
    }


    /**
     * Maps an advertised name to its device model by exact match. An empty or null name leaves
     * torvovikDevice null, and every delegating method then throws.
     */
    private void createTorvovikDevice(String deviceName) {
        if (TextUtils.isEmpty(deviceName)) {
            return;
        }
        switch (deviceName) {
            case TorvovikDeviceType.WECARDIO_LTS://WeCardio LTS
                torvovikDevice = new WeCardioLTS();
                break;
            case TorvovikDeviceType.WECARDIO_PLUS://WeCardio PLUS
                torvovikDevice = new WeCardioPLUS();
                break;
            case TorvovikDeviceType.BODY_FAT_SCALE://MEDXING-BMI
                torvovikDevice = new BodyFatScale();
                break;
            case TorvovikDeviceType.BLOOD_PRESSURE://MEDXING-NIBP
                torvovikDevice = new BloodPressure();
                break;
            case TorvovikDeviceType.SIMPLE_BLE://SimpleBLE
                torvovikDevice = new SimpleBLE();
                break;
            case TorvovikDeviceType.WECARDIO_STD://WeCardio STD
                torvovikDevice = new WeCardioSTD();
                break;
            case TorvovikDeviceType.WECARDIO_STDF://WeCardio STDF
                torvovikDevice = new WeCardioSTDF();
                break;
            case TorvovikDeviceType.WECARDIO_TTM://WeCardio TTM
                torvovikDevice = new WeCardioTTM();
                break;
            case TorvovikDeviceType.BLOOD_OXYGEN://MEDXING-SpO2
                torvovikDevice = new BloodOxygen();
                break;
            case TorvovikDeviceType.WECARDIO_UNPLUS://WeCardio UN+
                torvovikDevice = new WeCardioUNPlus();
                break;
            case TorvovikDeviceType.WECARDIO_UN://WeCardio UN
                torvovikDevice = new WeCardioUN();
                break;
            case TorvovikDeviceType.WECARDIO_SIXL://WeCardio 6L
                torvovikDevice = new WeCardioSixL();
                break;
            case TorvovikDeviceType.WECARDIO_X3://WeCardio X3
                torvovikDevice = new WeCardioX3();
                break;
            case TorvovikDeviceType.WECARDIO_EIGHTL://WeCardio 8L
                torvovikDevice = new WecardioEightL();
                break;
            case TorvovikDeviceType.META_COR://MetaCor
                torvovikDevice = new MetaCor();
                break;
            case TorvovikDeviceType.BLOOD_OXYGEN_KS://KS M6100P
                torvovikDevice = new BloodOxygenKS();
                break;
            // Names that match no case fall back to a substring test, so an advertised name such
            // as "BeneCheck 01" still selects the blood sugar model. Any other unknown name is
            // rejected.
            default:
                if (deviceName.contains(TorvovikDeviceType.BLOOD_SUGAR)) {
                    torvovikDevice = new BloodSugar();
                } else {
                    throw new IllegalArgumentException(deviceName + " this device is not a torvovik device");
                }
        }
    }

    @NonNull
    private DataProvider getDataProvider() {
        // Looked up again on every call rather than cached, so after close removes this wrapper's
        // entry, a later call gets whatever the manager supplies at that time.
        return DataProviderManager.getInstance().getDataProvider(this);
    }

    /**
     * Returns the model's name, which can differ from the advertised name that getDeviceName
     * returns, for example for blood sugar meters matched by substring.
     */
    public String getName() {
        return torvovikDevice.getName();
    }

    public String getDeviceName() {
        return bleDevice.getName();
    }

    public String getAddress() {
        return bleDevice.getMac();
    }

    public void setOnAddPointListener(OnAddPointListener onAddPointListener) {
        getDataProvider().setOnAddPointListener(onAddPointListener);
    }

    /**
     * Exact match on the two models that support the device code request. A null name throws
     * inside the try block and yields false.
     */
    private boolean IsSupportDevice(String strDeviceName) {
        boolean bRet = false;
        
        try {
        	if (strDeviceName.equals("WeCardio UN") || strDeviceName.equals("WeCardio UN+")) {
        		bRet = true;
        	}
        } catch(Exception e)  {
        	e.printStackTrace();
        }

        return bRet;
    }

    /**
     * 获取心电设备的心率
     */
    public void setHeatRateListener(HeatRateListener listener) {
        Log.d("Tiger", "TorvovikDevice.setHeatRateListener.listener:  " + listener);
        torvovikDevice.setHeatRateListenr(listener);
    }

    /**
     * 开启过滤
     */
    public void openFilter(boolean b) {

        torvovikDevice.openFilter(b);
    }

    /**
     * 获取血压计随访时间
     *
     * @param bleDataCallback 返回读取血压计数据的数据监听
     */
    public void getOfflineNumber(TorvovikBleDataCallback bleDataCallback) {
        // Passes the provider so that the model can store the records it reads.
        torvovikDevice.getOfflineNumber(getDataProvider(), bleDevice, bleDataCallback);
    }

    public void getOfflineData(TorvovikBleWriteCallback bleWriteCallback) {
        torvovikDevice.getOfflineData(bleDevice, bleWriteCallback);
    }

    public void getTemperatureData(TorvovikBleDataCallback bleDataCallback) {
        torvovikDevice.getTemperatureData(bleDevice, bleDataCallback);
    }

    /**
     * 连接设备，连接前清除已有数据
     *
     * @param bleGattCallback 连接回调
     */
    public void connect(TorvovikBleGattCallback bleGattCallback) {
        // Clears previously collected data by default, so a new session does not append to old
        // data.
        connect(bleGattCallback, true);
    }

    /**
     * 连接设备
     *
     * @param bleGattCallback 连接回调
     * @param clearData       连接前是否清除已有数据
     */
    public void connect(TorvovikBleGattCallback bleGattCallback, boolean clearData) {
        if (clearData) {
            // Clearing happens before the connection attempt, so it runs even if that attempt then
            // fails.
            getDataProvider().clearData();
        }
        torvovikDevice.connect(bleDevice, bleGattCallback);

    }




    /**
     * 获取设备RTC时间
     *
     * @param rtcTimeCallback 返回读取硬件时间的数据监听
     */
    public void getRtcTime(RtcTimeCallback rtcTimeCallback) {
        torvovikDevice.getRtcTime(bleDevice, rtcTimeCallback);
    }

    /**
     * 设置设备RTC时间
     *
     * @param timeMillis      时间戳
     */
    public void setRtcTime(long timeMillis, TorvovikBleWriteCallback torvovikBleWriteCallback) {
        torvovikDevice.setRtcTime(bleDevice, timeMillis, torvovikBleWriteCallback);
    }

    /**
     * 设置设备参数
     *
     * @param day        天数
     * @param time       时间戳
     * @param notifyCallback 指令返回
     */
    public void setDeviceParameter(int day, long time, TorvovikBleWriteCallback notifyCallback) {
        // Both values are sent as decimal strings under the keys "day" and "time", for example day
        // 7 becomes "7".
        Map<String, String> data = new HashMap<>();
        data.put("day", day + "");
        data.put("time", time + "");
        setDeviceParameter(data, notifyCallback);
    }

    /**
     * 设置设备参数
     *
     * @param dataMap   数据Map
     */
    public void setDeviceParameter(Map<String, String> dataMap, TorvovikBleWriteCallback dataCallback) {
        torvovikDevice.setDeviceParameter(bleDevice, dataMap, dataCallback);
    }

    /**
     * 批量设置设备参数
     *
     * @param dataMap       数据Map
     * @param type          参数命令类型，由设备型号解释
     */
    public void setDeviceParameter(Map<String, String> dataMap, int type, TorvovikBleWriteCallback torvovikBleWriteCallback) {
        torvovikDevice.setDeviceParameter(bleDevice, dataMap, type, torvovikBleWriteCallback);
    }

    /**
     * 获取设备基础功能服务,所有服务都是通知的形式返回给调用者，
     */
    public void notifyService(TorvovikBleDataCallback bleDataCallback) {
        torvovikDevice.notify(bleDevice, bleDataCallback);
    }

    /**
     * 获取设备基础功能服务,所有服务都是通知的形式返回给调用者，
     */
    public void notifyOneService(TorvovikBleDataCallback bleDataCallback){
        torvovikDevice.notifyOne(bleDevice,bleDataCallback);
    }

    public void notifyEightLService(TorvovikBleEigthLDataCallBack eightLDataCallBack) {
        torvovikDevice.notifyEightL(bleDevice, eightLDataCallBack);
    }


    public void getECGDataPartTwo() {
        torvovikDevice.getDataPartTwo(bleDevice);
    }

    /**
     * 蓝牙写服务
     *
     * @param type             蓝牙指令类型
     * @param bleWriteCallback 蓝牙写服务回调
     */
    public void write(int type, TorvovikBleWriteCallback bleWriteCallback) {
        torvovikDevice.write(bleDevice, type, bleWriteCallback);
    }

    /**
     * 开启8路电极心电
     */
    public void startEightL(TorvovikBleWriteCallback bleWriteCallback) {
        // Command types passed to sendCommandType are numbers that the model interprets. Start and
        // stop use different codes.
        torvovikDevice.sendCommandType(bleDevice, 6, bleWriteCallback);
    }

    /**
     * 结束8路电极心电
     */
    public void stopEightL(TorvovikBleWriteCallback bleWriteCallback) {
        torvovikDevice.sendCommandType(bleDevice, 13, bleWriteCallback);
    }

    /**
     * 获取电池信息接口
     */
    public void getBattery(BatteryCallback batteryCallback) {
        torvovikDevice.getBattery(bleDevice, batteryCallback);
    }

    /**
     * 获取固件版本
     */
    public void getVersionAsync(TorvovikBleWriteCallback writeCallback) {
        torvovikDevice.sendCommandType(bleDevice, 4, writeCallback);
    }

    /**
     * 获取设备配置
     */
    public void getDeviceConfigAsync(TorvovikBleWriteCallback writeCallback) {
        torvovikDevice.sendCommandType(bleDevice, 3, writeCallback);
    }


    
    
    /**
     * 主动关闭设备：断开连接并清除sdk在该设备连接期间搜集到的数据。
     * 开启了设备操作码时，首次调用先获取操作码，获取结束后再关闭
     */
    public void close() {		
        // With codes enabled, the first call only starts the fetch and returns while still
        // connected. The fetch callback calls close again, and because IsDone is now true the
        // second call disconnects and removes the data.
        if (enableDeviceCode && IsDone == false) {
            getDeviceCode(1);
            IsDone = true;
        } else {
            // disConnect runs first. With codes enabled IsDone is already true at this point, so
            // it goes straight to the model's disconnect instead of starting a second fetch.
            disConnect();
            // Dropping this wrapper's entry from the manager is what discards the data collected
            // during the connection.
            DataProviderManager.getInstance().remove(this);
        }
    }

    /**
     * 主动断开设备连接，不会清除当前接收到的数据。
     * 开启了设备操作码时，首次调用先获取操作码，获取结束后再断开
     */
    public void disConnect() {
        if (enableDeviceCode && IsDone == false) {
            getDeviceCode(2);
            IsDone = true;
        } else {
            torvovikDevice.disConnect(bleDevice);
        }
    }

    /**
     * 判断当前设备是否连接成功
     */
    public boolean isConnected() {
        // Asks the shared BLE manager, which identifies the device through this wrapper.
        return TorvovikBleManager.getInstance().isConnected(this);
    }

    public void setRecordData(@Nullable byte[] recordData) {
        getDataProvider().setRecordData(recordData);
    }

    public boolean hasDataPartTwo() {
        return torvovikDevice.hasDataPartTwo();
    }

    public int getPrepareDuration() {
        return torvovikDevice.getPrepareDuration();
    }

    @DrawableRes
    public int getDeviceIcon() {
        return torvovikDevice.getDeviceIcon();
    }

    public void setPrepareDuration(int prepareDuration) {
        torvovikDevice.setPrepareDuration(prepareDuration);
    }

    public boolean isKeepData() {
        return torvovikDevice.isKeepData();
    }

    public void setKeepData(boolean keepData) {
        torvovikDevice.setKeepData(keepData);
    }

    public int[] ecgFragmentFilter(int[] pusData){
        return torvovikDevice.ecgFragmentFilter(pusData);
    }

    public String getDeviceSerialNumber() {
        return bleDevice.getDeviceSerialNumber();
    }

    public void setOfflineECGListener(OfflineECGListener offlineECGListener) {
        getDataProvider().setOfflineECGListener(offlineECGListener);
    }

    public void setBodyFatScaleListener(BodyFatScaleListener bodyFatScaleListener) {
        getDataProvider().setBodyFatScaleListener(bodyFatScaleListener);
    }

    public void setBloodPressureListener(BloodPressureListener bloodPressureListener) {
        getDataProvider().setBloodPressureListener(bloodPressureListener);
    }

    public void setBloodOxygenListener(BloodOxygenListener bloodOxygenListener) {
        getDataProvider().setBloodOxygenListener(bloodOxygenListener);
    }

    public void setDataPartTwoListener(DataPartTwoListener dataPartTwoListener) {
        getDataProvider().setDataPartTwoListener(dataPartTwoListener);
    }

    public boolean isReverse() {
        return torvovikDevice.isReverse();
    }

    public void setBleDevice(BleDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    public BleDevice getBleDevice() {
        return bleDevice;
    }

    public void setBloodSugarListener(BloodSugarListener bloodSugarListener) {
        getDataProvider().setBloodSugarListener(bloodSugarListener);
    }

    /**
     * Compares the model's name against the twelve ECG model names. Body fat scale, blood
     * pressure, both blood oxygen models and the blood sugar meter give false.
     */
    public boolean isEcgDevice() {
        return torvovikDevice.getName().equals(TorvovikDeviceType.SIMPLE_BLE)
                || torvovikDevice.getName().equals(TorvovikDeviceType.WECARDIO_LTS)
                || torvovikDevice.getName().equals(TorvovikDeviceType.WECARDIO_PLUS)
                || torvovikDevice.getName().equals(TorvovikDeviceType.WECARDIO_STD)
                || torvovikDevice.getName().equals(TorvovikDeviceType.WECARDIO_STDF)
                || torvovikDevice.getName().equals(TorvovikDeviceType.WECARDIO_TTM)
                || torvovikDevice.getName().equals(TorvovikDeviceType.WECARDIO_UNPLUS)
                || torvovikDevice.getName().equals(TorvovikDeviceType.WECARDIO_UN)
                || torvovikDevice.getName().equals(TorvovikDeviceType.WECARDIO_SIXL)
                || torvovikDevice.getName().equals(TorvovikDeviceType.WECARDIO_X3)
                || torvovikDevice.getName().equals(TorvovikDeviceType.WECARDIO_EIGHTL)
                || torvovikDevice.getName().equals(TorvovikDeviceType.META_COR);
    }

    public void setEnableDeviceCode(boolean enableDeviceCode) {
        this.enableDeviceCode = enableDeviceCode;
    }

    public void setTorvovikDeviceCodeCallback(TorvovikDeviceCodeCallback torvovikDeviceCodeCallback) {
        this.torvovikDeviceCodeCallback = torvovikDeviceCodeCallback;
    }

    /**
     * 采用异步模式获取设备返回的操作码，仅支持WeCardio UN与WeCardio UN+。
     * 命令发送成功后开始计时，超时未返回操作码则回调超时失败
     */
    public void getCodeAsync(final TorvovikDeviceCodeCallback codeCallback) {
        // Stored in the field as well, because the timeout task reports through the field rather
        // than through this parameter.
        torvovikDeviceCodeCallback = codeCallback;
        // The record data is hashed before the support check, so it is read even when the device
        // is then rejected.
        byte[] rawData=getRecordData();
        String md5Temp=MD5Utils.getMd5TempFile(rawData);
        if(IsSupportDevice(torvovikDevice.getName()) == false){
            codeCallback.onDataFailure(new OtherException("Device Not Support"));
            return;
        }
        // The request runs in two steps. A successful write starts the timeout, and the reply
        // either cancels it and reports the code, or the timer reports TimeoutException first.
        torvovikDevice.getDataCode(bleDevice, md5Temp, new TorvovikBleDataCallback() {
            @Override
            public void onDataChanged(byte[] data) {
            	// The timer is null when no write has succeeded yet on this wrapper.
            	if ( mTimer != null ) {
            		mTimer.cancel();
            	}
                // NO_WRAP keeps the Base64 text on one line, so the code can be compared or sent
                // as a single token.
                code = Base64.encodeToString(data,Base64.NO_WRAP);
                codeCallback.onSuccess(code);
            }

            @Override
            public void onDataFailure(BleException exception) {
                codeCallback.onDataFailure(exception);
            }

            @Override
            public void onDataSuccess() {
                // The timeout starts only after the write succeeds. Time spent on the write itself
                // does not count toward the 3 seconds.
                createTimeOutTime();
            }

            @Override
            public void onDataProgress(float progress) {

            }
        });
    }

    private void createTimeOutTime() {
        // A new Timer is created on each call. An earlier timer is not cancelled here and keeps
        // its own schedule.
        mTimer = new Timer();
        mTimer.schedule(new TimeOutTask(), timeOut);
    }

    /**
     * java.util.Timer runs this task on its own background thread, so the failure callback is not
     * on the caller's thread.
     */
    private class TimeOutTask extends TimerTask {
        @Override
        public void run() {
            torvovikDeviceCodeCallback.onDataFailure(new TimeoutException());
        }
    }

    @Deprecated
    public String getCode() {
        return this.code;
    }

    /**
     * 获取操作码，结束后按type继续关闭设备
     * @param type  1:close,2:disconnect
     */
    private void getDeviceCode(final int type) {
        // Requests the code for the hash of the current record data, the same way getCodeAsync
        // does, but without a timeout.
        byte[] rawData=getRecordData();
        String md5Temp=MD5Utils.getMd5TempFile(rawData);
        torvovikDevice.getDataCode(bleDevice, md5Temp, new TorvovikBleDataCallback() {
            @Override
            public void onDataChanged(byte[] data) {
                code = Base64.encodeToString(data,Base64.NO_WRAP);
                // Teardown continues whether the fetch succeeds or fails, so a missing code never
                // prevents closing or disconnecting.
                closeType(type);
            }

            @Override
            public void onDataFailure(BleException exception) {
                closeType(type);
            }

            @Override
            public void onDataSuccess() {

            }

            @Override
            public void onDataProgress(float progress) {

            }
        });
    }

    /**
     * 1 continues close and 2 continues disConnect. Any other value does nothing.
     */
    private void closeType(int type) {
        switch (type) {
            case 1:
                close();
                break;
            case 2:
                disConnect();
                break;
        }
    }

    public void clearListener() {
        getDataProvider().clearListener();
    }




    public void getData(TorvovikBleDataCallback bleDataCallback){
        // Defaults to discarding previously collected data.
        getData(bleDataCallback,false);
    }

    /**
     * 获取设备采集的数据
     */
    public void getData(TorvovikBleDataCallback bleDataCallback, boolean keepOldData) {
        torvovikDevice.getData(getDataProvider(), bleDevice, bleDataCallback, keepOldData);
    }

    /**
     * 获取数据分段接口
     */
    public void getData(TorvovikBleDataCallback bleDataCallback, boolean keepOldData, int section) {
        torvovikDevice.getData(getDataProvider(), bleDevice, bleDataCallback, keepOldData, section);
    }

    /**
     * 获取设备操作码
     */
    public void getDataCode(String timeMDPath, TorvovikBleDataCallback bleDataCallback) {
        // Unlike getCodeAsync, this starts no timeout and performs no model check. The caller
        // supplies the path and handles the raw reply.
        torvovikDevice.getDataCode(bleDevice, timeMDPath, bleDataCallback);
    }

    /**
     * 获取holter数据
     *
     * @param path             文件所在目录
     */
    public void getDataHolter(TorvovikBleHolterDataCallback bleDataCallback, String path) {
        getDataHolter(bleDataCallback, path, false);
    }

    /**
     * 获取holter数据接口，数据写入path目录下新建的.holter文件
     */
    public void getDataHolter(TorvovikBleHolterDataCallback bleDataCallback, String path, boolean keepData) {
        // The file name is a hash of a fixed prefix plus the current time, so each call writes to
        // a new file such as <hash>.holter inside the given directory.
        File file = new File(path, MD5Utils.MD5("TorvovikBleSDK" + System.currentTimeMillis()) + ".holter");
        // If the file cannot be created, the failure is reported and no transfer is started.
        if (!FileUtil.createFile(file, keepData)) {
            bleDataCallback.onDataFailure(new OtherException("Invalid file path"));
            return;
        }
        torvovikDevice.getDataHolter(getDataProvider(), bleDevice, bleDataCallback, file.getPath(), keepData);
    }

    public int getSampling() {
        return torvovikDevice.getSampling();
    }

    public int getADUnit() {
        return torvovikDevice.getADUnit();
    }

    public int getPassageNumbers() {
        return torvovikDevice.getPassageNumbers();
    }

    public byte[] getRecordData() {
        // The model builds the record from the data held in this wrapper's provider.
        return torvovikDevice.getRecordData(getDataProvider());
    }

    public SparseArray<List<byte[]>> getDatas() {
        return getDataProvider().getDatas();
    }

    /**
     * Two devices are equal when both are exactly TorvovikDevice, not subclasses, and share model
     * name and MAC address. This keeps the provider lookup consistent across separate wrappers of
     * one device.
     */
    @Override
    public boolean equals(Object obj) {
        boolean isEqualsDevice = obj != null;
        if (isEqualsDevice) {
            isEqualsDevice = obj == this;
            if (!isEqualsDevice) {
                isEqualsDevice = obj.getClass() == TorvovikDevice.class;
                if (isEqualsDevice) {
                    TorvovikDevice temp = (TorvovikDevice) obj;
                    isEqualsDevice = temp.getName().equals(this.getName())
                            && temp.getAddress().equals(getAddress());
                }
            }
        }
        return isEqualsDevice;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, starting from 17 with multiplier 31,
        // so equal wrappers hash alike and reach the same provider entry.
        int result = 17;
        result = 31 * result + this.getName().hashCode();
        return 31 * result + this.getAddress().hashCode();
    }

    @Override
    @NonNull
    public String toString() {
        return "TorvovikDevice " +
                "Name:" + getName()
                + " Address:" + getAddress();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the order the Parcel constructor reads in.
        dest.writeParcelable(bleDevice, flags);
        dest.writeParcelable(torvovikDevice, flags);
    }

    /**
     * 搜集所有心电数据获取到的操作码的返回
     */
    public interface TorvovikDeviceCodeCallback {
        /**
         * Receives TimeoutException when no code arrives in time, OtherException when the model
         * does not support codes, or the failure reported by the BLE layer.
         */
        void onDataFailure(BleException bleException);

        /**
         * Receives the code as Base64 text without line breaks.
         */
        void onSuccess(String code);
    }

}
