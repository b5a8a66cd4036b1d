/*
 * Drives one ECG recorder over Bluetooth LE through the shared BleManager, using separate GATT
 * services for commands (0xfff0), replies (0xffe0), ECG samples (0xffb1) and battery. Each
 * operation subscribes to notifications and, once that succeeds, writes a short command; bytes
 * that arrive are handed to a WeCardioTTMConverter along with a mode (PART_ONE for live ECG,
 * OFFLINE for stored records) and echoed to the caller's callback. The device clock is set from
 * the phone's time during connection before the base class finishes connecting. The float `time`
 * and the converter are instance state shared by the callbacks and written to a Parcel.
 */
package com.torvovik.device;

import android.bluetooth.BluetoothGatt;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import com.torvovik.ble.callback.BatteryCallback;
import com.torvovik.ble.callback.TorvovikBleDataCallback;
import com.torvovik.ble.callback.TorvovikBleGattCallback;
import com.torvovik.ble.callback.TorvovikBleWriteCallback;
import com.torvovik.ble.callback.RtcTimeCallback;
import com.torvovik.blecore.BleManager;
import com.torvovik.blecore.R;
import com.torvovik.blecore.callback.BleNotifyCallback;
import com.torvovik.blecore.callback.BleReadCallback;
import com.torvovik.blecore.callback.BleWriteCallback;
import com.torvovik.blecore.data.BleDevice;
import com.torvovik.blecore.exception.BleException;
import com.torvovik.blecore.exception.OtherException;
import com.torvovik.util.ByteUtil;
import com.torvovik.util.UUIDUtil;

import java.util.Calendar;

/**
 * The PART_ONE and OFFLINE constants are package-visible because the converter compares the
 * `which` argument of convert against them to pick live or offline decoding.
 */
class WeCardioTTM extends SimpleTorvovikDevice {
    static final int PART_ONE = 1;
    static final int OFFLINE = 2;
    static final int GET_RTC_TIME = 3;
    static final int SAMPLING = 200;
    private final int ADUNIT = 840;
    private final int PASSAGE_NUMBERS = 1;
    private final int ECG_SUUID = 0xffb1;
    private final int ECG_CUUID = 0xffb2;
    private final int WRITE_SUUID = 0xfff0;
    private final int WRITE_CUUID = 0xfff1;
    private final int READ_SUUID = 0xffe0;
    private final int READ_CUUID = 0xffe1;
    private final int BATTERY_SUUID = 0x180f;
    private final int BATTERY_CUUID = 0x2a19;
    /**
     * Each command is a repeated two-byte opcode. It is written to the 0xfff1 characteristic,
     * either through ByteUtil.completeByteArray with length 20 or copied into a 20-byte buffer in
     * setRtcTime.
     */
    private final byte[] GET_ECG_DATA_COMMOND = new byte[]{(byte) 0xaa, (byte) 0xaa};
    private final byte[] GET_OFFLINE_DATA_NUMBS = new byte[]{0x10, 0x10};
    private final byte[] GET_OFFLINE_DATAS = new byte[]{0x11, 0x11};
    private final byte[] GET_RTC_TIME_COMMOND = new byte[]{0x14, 0x14};
    private final byte[] SET_RTC_TIME_COMMOND = new byte[]{0x15, 0x15};
    private final int POINTS_EACH_RECEIVED = 10;
    /**
     * Seconds of live ECG received so far. getData advances it by 0.05 per notification, which is
     * 10 points at the 200 Hz rate in SAMPLING.
     */
    private float time;

    WeCardioTTM() {
        converter = new WeCardioTTMConverter();
    }

    public static final Parcelable.Creator<WeCardioTTM> CREATOR = new Parcelable.Creator<WeCardioTTM>() {
        @Override
        public WeCardioTTM createFromParcel(Parcel in) {
            return new WeCardioTTM(in);
        }

        @Override
        public WeCardioTTM[] newArray(int size) {
            return new WeCardioTTM[size];
        }
    };

    @Override
    public void getOfflineNumber(@NonNull final DataProvider provider, final BleDevice device, final TorvovikBleDataCallback callback) {
        // Reply notifications must be enabled before the count request is written, or the reply
        // could arrive with no listener. Reply packets go to the converter in OFFLINE mode, and
        // the converter posts a one-byte packet as the offline record count.
        BleManager.getInstance().notify(device, UUIDUtil.getUUID(READ_SUUID).toString(), UUIDUtil.getUUID(READ_CUUID).toString(), new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                getOfflineCount(provider, device, callback);
            }

            @Override
            public void onNotifyFailure(BleException exception) {
                callback.onDataFailure(exception);
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                converter.convert(provider,data,OFFLINE,keepData);
                callback.onDataChanged(data);
            }
        });
    }

    /**
     * Offline samples reach the converter only through this ECG subscription. getOfflineData
     * subscribes to nothing itself, so within this class getOfflineNumber must run before it for
     * downloaded records to be decoded.
     */
    private void notifyOfflineData(@NonNull final DataProvider provider, BleDevice device, final TorvovikBleDataCallback callback) {
        BleManager.getInstance().notify(device, UUIDUtil.getUUID(ECG_SUUID).toString(), UUIDUtil.getUUID(ECG_CUUID).toString(), new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {

            }

            @Override
            public void onNotifyFailure(BleException exception) {
                callback.onDataFailure(exception);
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                converter.convert(provider,data,OFFLINE,keepData);
                callback.onDataChanged(data);
            }
        });
    }

    private void getOfflineCount(@NonNull final DataProvider provider, final BleDevice device, final TorvovikBleDataCallback callback) {
        BleManager.getInstance().write(device, UUIDUtil.getUUID(WRITE_SUUID).toString(), UUIDUtil.getUUID(WRITE_CUUID).toString(),
                ByteUtil.completeByteArray(20, GET_OFFLINE_DATA_NUMBS), new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        // Success is reported once the count request is written, not when the
                        // count arrives; the count comes later through the reply notification set
                        // up in getOfflineNumber.
                        callback.onDataSuccess();
                        notifyOfflineData(provider, device, callback);
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        callback.onDataFailure(exception);
                    }
                });
    }

    @Override
    public void getOfflineData(BleDevice device, final TorvovikBleWriteCallback callback) {
        // Only sends the download command; the record bytes come back on the ECG notification
        // opened by notifyOfflineData.
        BleManager.getInstance().write(device, UUIDUtil.getUUID(WRITE_SUUID).toString(), UUIDUtil.getUUID(WRITE_CUUID).toString(),
                ByteUtil.completeByteArray(20, GET_OFFLINE_DATAS), new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        callback.onWriteSuccess(current, total, justWrite);
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        callback.onWriteFailure(exception);
                    }
                });
    }

    @Override
    public void setRtcTime(final BleDevice device, final long time, final TorvovikBleWriteCallback callback) {
        Calendar current = Calendar.getInstance();
        current.setTimeInMillis(time);
        // The 20-byte frame holds the opcode in bytes 0–1 and six date fields in bytes 2–7, with
        // the rest left zero. The year is sent as an offset from 2000 and the month one-based:
        // Calendar's month 0 goes out as 1.
        byte[] bytes = new byte[20];
        System.arraycopy(SET_RTC_TIME_COMMOND, 0, bytes, 0, SET_RTC_TIME_COMMOND.length);
        byte[] commond = new byte[]{(byte) (current.get(Calendar.YEAR) - 2000), (byte) (current.get(Calendar.MONTH) + 1),
                (byte) (current.get(Calendar.DAY_OF_MONTH)), (byte) (current.get(Calendar.HOUR_OF_DAY)),
                (byte) (current.get(Calendar.MINUTE)), (byte) (current.get(Calendar.SECOND))};
        System.arraycopy(commond, 0, bytes, SET_RTC_TIME_COMMOND.length, commond.length);
        BleManager.getInstance().write(device, UUIDUtil.getUUID(WRITE_SUUID).toString(), UUIDUtil.getUUID(WRITE_CUUID).toString(), bytes, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                callback.onWriteSuccess(current, total, justWrite);
            }

            @Override
            public void onWriteFailure(BleException exception) {
                callback.onWriteFailure(exception);
            }
        });
    }

    @Override
    public void getRtcTime(BleDevice device, final RtcTimeCallback callback) {
        // The reply is parsed with the same layout setRtcTime writes: year minus 2000, one-based
        // month, day, hour, minute, second. data[1]-1 turns the month back into Calendar's
        // zero-based form.
        BleManager.getInstance().notify(device, UUIDUtil.getUUID(READ_SUUID).toString(), UUIDUtil.getUUID(READ_CUUID).toString(), new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                sendGetRtcCommond(device,callback);
            }

            @Override
            public void onNotifyFailure(BleException exception) {
                callback.onFailure(exception);
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                // A reply shorter than the six date fields is reported as a failure rather than
                // parsed.
                if(data.length < 6)
                    callback.onFailure(new OtherException("GET RTC TIME FAILURE"));
                else{
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(data[0]+2000,data[1]-1,data[2],data[3],data[4],data[5]);
                    callback.onRtcTime(calendar.getTimeInMillis());
                }
            }
        });
    }

    private void sendGetRtcCommond(BleDevice device, final RtcTimeCallback callback) {
        BleManager.getInstance().write(device, UUIDUtil.getUUID(WRITE_SUUID).toString(), UUIDUtil.getUUID(WRITE_CUUID).toString(), ByteUtil.completeByteArray(20, GET_RTC_TIME_COMMOND), new BleWriteCallback() {
            // Write success is not reported here; the caller hears back only when the time arrives
            // in getRtcTime's notification, or through onFailure.
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {

            }

            @Override
            public void onWriteFailure(BleException exception) {
                callback.onFailure(exception);
            }
        });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(time);
        dest.writeParcelable(converter, flags);
        dest.writeByte(keepData ? (byte) 1 : (byte) 0);
        dest.writeInt(prepareDuration);
    }

    protected WeCardioTTM(Parcel in) {
        time = in.readFloat();
        // The converter is read with IConverter's class loader, so whatever concrete converter was
        // written is restored.
        this.converter = in.readParcelable(IConverter.class.getClassLoader());
        this.keepData = in.readByte() != 0;
        this.prepareDuration = in.readInt();
    }

    @Override
    public String getName() {
        return "WeCardio TTM";
    }

    @Override
    public int getADUnit() {
        return ADUNIT;
    }

    @Override
    public int getPassageNumbers() {
        return PASSAGE_NUMBERS;
    }

    @Override
    public int getSampling() {
        return SAMPLING;
    }

    @Override
    @DrawableRes
    public int getDeviceIcon() {
        return R.drawable.ic_device_wecardio_un;
    }

    @Override
    public void getBattery(BleDevice device, final BatteryCallback callback) {
        // Reads the standard Battery Service level characteristic once instead of subscribing.
        BleManager.getInstance().read(device, UUIDUtil.getUUID(BATTERY_SUUID).toString(), UUIDUtil.getUUID(BATTERY_CUUID).toString(), new BleReadCallback() {
            @Override
            public void onReadSuccess(byte[] data) {
                if (data == null || data.length < 1) {
                    callback.onError(new OtherException("get battery error"));
                } else {
                    // Masking with 0xff keeps the byte unsigned, so a raw byte of 0xC8 is reported
                    // as 200 and not −56.
                    callback.onSuccess(data[0] & 0xff);
                }
            }

            @Override
            public void onReadFailure(BleException exception) {
                callback.onError(exception);
            }
        });
    }

    @Override
    public void getData(@NonNull final DataProvider provider, final BleDevice device, final TorvovikBleDataCallback callback, final boolean isAddProgress) {
        BleManager.getInstance().notify(device, UUIDUtil.getUUID(ECG_SUUID).toString(), UUIDUtil.getUUID(ECG_CUUID).toString(), new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                // When isAddProgress is true, the elapsed time continues from the previous session
                // instead of restarting at zero, so progress and the prepareDuration cutoff count
                // across both sessions.
                if (!isAddProgress) time = 0;
                sendECGData(device, callback);
            }

            @Override
            public void onNotifyFailure(BleException exception) {
                callback.onDataFailure(exception);
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                time += 0.05f;
                callback.onDataProgress(time);
                // Samples are marked for keeping only after the warm-up has passed and keepData is
                // set. For example, with prepareDuration 2, about 40 notifications (2 s at 0.05 s
                // each) go by before keep becomes true.
                converter.convert(provider, data, PART_ONE, time > prepareDuration && keepData);
                callback.onDataChanged(data);
            }
        });
    }

    private void sendECGData(BleDevice device, final TorvovikBleDataCallback callback) {
        BleManager.getInstance().write(device, UUIDUtil.getUUID(WRITE_SUUID).toString(), UUIDUtil.getUUID(WRITE_CUUID).toString(),
                ByteUtil.completeByteArray(20, GET_ECG_DATA_COMMOND), new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        // onDataSuccess means the start command was written; samples then arrive
                        // through getData's onCharacteristicChanged.
                        callback.onDataSuccess();
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        callback.onDataFailure(exception);
                    }
                });
    }

    @Override
    public void getDataCode(BleDevice device, String code, TorvovikBleDataCallback callback) {

    }

    @Override
    void onConnectSuccess(final BleDevice bleDevice, final BluetoothGatt gatt, final int status, final TorvovikBleGattCallback gattCallback) {
       // The clock is synced on every connection. super.onConnectSuccess runs whether or not the
       // write succeeds, so a failed time set never blocks the connection.
       setRtcTime(bleDevice, System.currentTimeMillis(), new TorvovikBleWriteCallback() {
           @Override
           public void onWriteSuccess(int current, int total, byte[] justWrite) {
               WeCardioTTM.super.onConnectSuccess(bleDevice,gatt,status,gattCallback);
           }

           @Override
           public void onWriteFailure(BleException exception) {
               WeCardioTTM.super.onConnectSuccess(bleDevice,gatt,status,gattCallback);
           }
       });
    }
}
