/*
 * Drives a single-channel ECG Bluetooth LE device sampled at 200 per second through BleManager.
 * Most requests first turn on notifications on one characteristic, then write a 20-byte command to
 * the WRITE characteristic, and handle the reply in the notification callback. Live packets are
 * split into samples and fed one by one to the native QRS detector to derive heart-rate values for
 * the listener. They are also handed, as raw bytes, to the converter as type 1, while
 * offline-record packets go to it as type 2. The elapsed-time counter, the converter and the
 * beat-position fields are shared state across notifications. The clock is written on each connect
 * before the base connect handling runs.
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
import com.torvovik.jni.callback.HeatRateListener;
import com.torvovik.jni.util.QRSDetCache;
import com.torvovik.jni.util.QRSDetUtil;
import com.torvovik.util.ByteUtil;
import com.torvovik.util.UUIDUtil;

import java.util.Calendar;

class WeCardioSTDF extends SimpleTorvovikDevice {
    private final int ADUNIT = 840;
    private final int PASSAGE_NUMBERS = 1;
    /**
     * Short service and characteristic IDs, turned into full UUID strings by UUIDUtil.getUUID. The
     * ECG pair carries live and offline sample packets, the READ pair carries count and clock
     * replies, and every command is written to the WRITE pair.
     */
    private final int ECG_SUUID = 65457;
    private final int ECG_CUUID = 65458;
    private final int WRITE_SUUID = 65520;
    private final int WRITE_CUUID = 65521;
    private final int READ_SUUID = 65504;
    private final int READ_CUUID = 65505;
    private final int BATTERY_SUUID = 6159;
    private final int BATTERY_CUUID = 10777;
    private final int SAMPLING = 200;
    /**
     * Two-byte command heads, each passed to ByteUtil.completeByteArray with a length of 20,
     * except the clock-set head, which setRtcTime copies into its own 20-byte buffer.
     */
    private final byte[] GET_ECG_DATA_COMMOND = {(byte) 0xAA, (byte) 0xAA};
    private final byte[] GET_OFFLINE_DATA_NUMBS = {(byte) 0x10, (byte) 0x10};
    private final byte[] GET_OFFLINE_DATAS = {(byte) 0x11, (byte) 0x11};
    /**
     * Packet type codes for the converter: WeCardioSTDFConverter.convert treats 1 as live samples
     * and 2 as offline record bytes.
     */
    private final int PART_ONE = 1;
    private final int OFFLINE = 2;
    private final int GET_RTC_TIME = 3;
    private final byte[] GET_RTC_TIME_COMMOND = {(byte) 0x14, (byte) 0x14};
    private final byte[] SET_RTC_TIME_COMMOND = {(byte) 0x15, (byte) 0x15};
    private final int POINTS_EACH_RECEIVED = 10;
    /**
     * Seconds of live signal received so far, advanced by 0.05 per notification and sent as
     * progress; compared with prepareDuration to decide when live packets start being kept.
     */
    private float time;
    private int count = 0;
    /**
     * Beat tracking for heart rate: currentOffsetPoint counts every sample fed to the detector
     * across all packets, and preOffsetPoint holds the position of the last detected beat, with 0
     * meaning no beat yet.
     */
    private int preOffsetPoint = 0;
    private int currentOffsetPoint = 0;
    QRSDetCache qrsDetCache;
    private static boolean IsInit = false;

    /**
     * Creates the converter, then calls the native detector three times with a last argument of 1
     * (sample rates 160, 200 and 320) before any sample is fed; calcHRValue later calls it with 0.
     */
    WeCardioSTDF() {
        converter = new WeCardioSTDFConverter();
        QRSDetUtil.doQRSDet(160, 0, 1);
        QRSDetUtil.doQRSDet(200, 0, 1);
        QRSDetUtil.doQRSDet(320, 0, 1);
        qrsDetCache = new QRSDetCache();
    }

    @Override
    public String getName() {
        return "WeCardio STDF";
    }

    /**
     * Turns on ECG notifications and writes the start command only once they are on. When
     * keepProgress is set, time carries on from the previous session instead of restarting at
     * zero.
     */
    @Override
    public void getData(@NonNull final DataProvider dataProvider, final BleDevice bleDevice, final TorvovikBleDataCallback callback, final boolean keepProgress) {
        BleManager.getInstance()
                .notify(bleDevice, UUIDUtil.getUUID(ECG_SUUID).toString()
                        , UUIDUtil.getUUID(ECG_CUUID).toString()
                        , new BleNotifyCallback() {
                            @Override
                            public void onNotifySuccess() {
                                if(!keepProgress){
                                    time = 0;
                                }
                                sendECGData(bleDevice, callback);
                            }

                            @Override
                            public void onNotifyFailure(BleException e) {
                                callback.onDataFailure(e);
                            }

                            @Override
                            public void onCharacteristicChanged(byte[] data) {
                                // 0.05 s equals 10 samples at 200 per second, the count a 20-byte
                                // packet holds; progress rises by this step whatever the packet's
                                // actual size.
                                time = time + (float) 0.05;
                                callback.onDataProgress(time);
                                int[] points = getPoints(data);
                                if (points != null) {
                                    calcHRValue(points);
                                }
                                // The keep flag stays false until time passes prepareDuration, and
                                // also while keepData is off. For example, with prepareDuration 3
                                // roughly the first 60 notifications are passed on without their
                                // raw bytes being stored; float sums of 0.05 make the exact
                                // cut-off packet depend on rounding.
                                converter.convert(dataProvider, data, PART_ONE, time > prepareDuration && keepData);
                                callback.onDataChanged(data);
                            }
                        });
    }

    /**
     * Holds back the base connect handling until the clock write answers. Success and failure both
     * continue the same way, so a failed clock set does not stop the connection from completing.
     */
    @Override
    void onConnectSuccess(final BleDevice bleDevice, final BluetoothGatt gatt,  final int status,  final TorvovikBleGattCallback callback) {
        setRtcTime(bleDevice, System.currentTimeMillis(), new TorvovikBleWriteCallback() {
            @Override
            public void onWriteSuccess(int currentSize, int total, byte[] justWrite) {
                WeCardioSTDF.super.onConnectSuccess(bleDevice, gatt, status, callback);
            }

            @Override
            public void onWriteFailure(BleException exception) {
                WeCardioSTDF.super.onConnectSuccess(bleDevice, gatt, status, callback);
            }
        });
    }

    /**
     * Feeds samples one at a time to the native detector at 200 Hz; a non-zero return marks a beat
     * at the running sample position. The first beat only records its position. Each later beat
     * turns the distance since the previous beat into a rate through getHRValueFromPoint, cuts it
     * to int, adds it to the cache and reports the polled value. For example, beats at positions
     * 400 and 560 are 160 samples, 0.8 s, apart.
     */
    public void calcHRValue(int[] points) {
        int qrs_flag = 0;
        if (points != null) {
            for (int i = 0; i < points.length; i++) {
                qrs_flag = QRSDetUtil.doQRSDet(SAMPLING, points[i], 0);
                // Incremented before the beat check, so the first sample is position 1 and 0 can
                // serve as the no-beat-yet marker.
                currentOffsetPoint++;
                if (qrs_flag != 0) {
                    int currentPoint = currentOffsetPoint;
                    if (preOffsetPoint != 0) {
                        float hrValue = QRSDetUtil.getHRValueFromPoint(200, preOffsetPoint, currentPoint);
                        qrsDetCache.add((int) hrValue);
                        int tempValue = qrsDetCache.poll();
                        if (listener != null)
                            listener.onReceiver(tempValue);


                    }
                    // Set on every beat, the first included, so each distance is measured from the
                    // latest beat.
                    preOffsetPoint = currentPoint;
                }
            }
        }
    }

    @Override
    public void getDataCode(BleDevice bleDevice, String tag, TorvovikBleDataCallback callback) {

    }

    /**
     * Builds a 20-byte frame: the two-byte head, then year minus 2000, month, day, hour, minute
     * and second in the default time zone, one byte each, followed by zeros in bytes 8 to 19.
     */
    @Override
    public void setRtcTime(BleDevice bleDevice, long time, final TorvovikBleWriteCallback callback) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        byte[] command = new byte[20];
        System.arraycopy(SET_RTC_TIME_COMMOND, 0, command, 0, SET_RTC_TIME_COMMOND.length);
        // Calendar months run 0 to 11, hence the +1; the byte cast keeps only the low eight bits
        // of each field.
        byte[] commandBody = new byte[]{
                (byte) (calendar.get(Calendar.YEAR) - 2000),
                (byte) (calendar.get(Calendar.MONTH) + 1),
                (byte) (calendar.get(Calendar.DAY_OF_MONTH)),
                (byte) (calendar.get(Calendar.HOUR_OF_DAY)),
                (byte) (calendar.get(Calendar.MINUTE)),
                (byte) (calendar.get(Calendar.SECOND))
        };
        System.arraycopy(commandBody, 0, command, SET_RTC_TIME_COMMOND.length, commandBody.length);
        BleManager.getInstance()
                .write(bleDevice, UUIDUtil.getUUID(WRITE_SUUID).toString()
                        , UUIDUtil.getUUID(WRITE_CUUID).toString()
                        , command, new BleWriteCallback() {
                    @Override
                    public void onWriteFailure(BleException exception) {
                        callback.onWriteFailure(exception);
                    }

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        callback.onWriteSuccess(current, total, justWrite);
                    }
                });

    }

    /**
     * Subscribes to the READ characteristic and writes the clock query only after the subscription
     * succeeds; the reply is decoded here, and a reply under 6 bytes is reported as a failure.
     */
    @Override
    public void getRtcTime(final BleDevice bleDevice, final RtcTimeCallback callback) {
        BleManager.getInstance()
                .notify(bleDevice, UUIDUtil.getUUID(READ_SUUID).toString()
                        , UUIDUtil.getUUID(READ_CUUID).toString()
                        , new BleNotifyCallback() {
                            @Override
                            public void onNotifySuccess() {
                                sendGetRtcCommond(bleDevice, callback);
                            }

                            @Override
                            public void onNotifyFailure(BleException e) {
                                callback.onFailure(e);
                            }

                            @Override
                            public void onCharacteristicChanged(byte[] data) {
                                if(data.length < 6){
                                    callback.onFailure(new OtherException("GET RTC TIME FAILURE"));
                                    return;
                                }
                                Calendar calendar = Calendar.getInstance();
                                // Reverses setRtcTime's layout: adds 2000 to the year byte and
                                // turns the 1-based month back into Calendar's 0-based one.
                                calendar.set(data[0] + 2000, data[1] - 1, data[2] , data[3], data[4], data[5]);
                                callback.onRtcTime(calendar.getTimeInMillis());
                            }
                        });
    }

    // 实时数据部分
    private int[] getPoints(byte[] bytes) {
        // Joins bytes 0-1, 2-3 and so on into samples through ByteUtil.getPointForLE. An odd
        // trailing byte is dropped, so 20 and 21 bytes both give 10 samples, and an empty array
        // gives an empty result.
        int length = bytes.length / 2;
        int[] points = new int[length];
        for (int i = 0; i < length; i++) {
            int di = i * 2;
            points[i] = ByteUtil.getPointForLE(bytes[di], bytes[di + 1]);
        }
        return points;
    }

    /**
     * Bit positions count from the most significant bit of byte 0. For example, bit 12 lies in
     * byte 1 and getOffset gives 4, which parserHeartData turns into a right shift of 3. The zero
     * case returns the same value that bit / 8 would.
     */
    private static byte getBytesIndex(int bit) {
        if (bit == 0) {
            return 0;
        }
        return (byte) (bit / 8);
    }

    public static byte getOffset(int bit) {
        return (byte) (bit % 8);
    }

    // Bits 4..15 hold the top bit of each of the 12 points; after that every
    // 3 bytes carry two points: low byte, a byte of two 4-bit middle parts, low byte.
    private int[] parserHeartData(short[] data) {
        // Needs at least 20 entries, each 0 to 255: the flag bits take bytes 0 and 1, and six
        // three-byte groups take bytes 2 to 19.
        byte[] highBits = new byte[12];
        int index = 0;
        int bit = 4;
        int highIndex = 0;
        while (bit <= 15) {
            highBits[highIndex] = (byte) (data[getBytesIndex(bit)] >> 7 - getOffset(bit) & 1);
            bit++;
            highIndex++;
        }
        int[] points = new int[12];
        int nextBit;
        // Each pass consumes 24 bits and yields two points. Positions 16, 40, 64, 88, 112 and 136
        // run, and 160 ends the loop, so exactly 12 points are filled.
        for (int position = 16; position <= 159; position = nextBit + 8) {
            short low = data[getBytesIndex(position)];
            position += 8;
            byte firstMiddle = (byte) (data[getBytesIndex(position)] >> 4 & 0xf);
            byte secondMiddle = (byte) (data[getBytesIndex(position)] & 0xf);
            // A point is the low byte, a middle nibble in bits 8 to 11 and a flag in bit 12. For
            // example, low 0x34, middle 0x2 and flag 1 give 0x1234, or 4660, so values range from
            // 0 to 8191.
            points[index] = low | (firstMiddle << 8 | highBits[index] << 12);
            index++;
            nextBit = position + 8;
            points[index] = data[getBytesIndex(nextBit)] | (highBits[index] << 12 | secondMiddle << 8);
            index++;
        }
        return points;
    }

    private int[] toHeartData(byte[] bytes) {
        // Widens signed bytes to 0..255 so the shifts and ORs in parserHeartData see no sign
        // extension; a frame whose first bit is set yields null instead of points.
        short[] data = new short[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (short) (bytes[i] & 0xff);
        }
        if ((data[0] >> 7 & 1) != 0) {
            return null;
        }
        return parserHeartData(data);
    }


    // 离线数据部分.
    private void getOfflineCount(@NonNull final DataProvider dataProvider, final BleDevice bleDevice, final TorvovikBleDataCallback callback) {
        // Writes the count query; once the write succeeds, it reports success and turns on ECG
        // notifications, so offline sample packets are taken only after the request has gone out.
        BleManager.getInstance()
                .write(bleDevice, UUIDUtil.getUUID(WRITE_SUUID).toString()
                        , UUIDUtil.getUUID(WRITE_CUUID).toString()
                        , ByteUtil.completeByteArray(20, GET_OFFLINE_DATA_NUMBS), new BleWriteCallback() {
                    @Override
                    public void onWriteFailure(BleException e) {
                        callback.onDataFailure(e);
                    }

                    @Override
                    public void onWriteSuccess(int i, int i1, byte[] bytes) {
                        callback.onDataSuccess();
                        notifyOfflineData(dataProvider, bleDevice, callback);
                    }
                });
    }

    /**
     * ECG packets here always go to the converter as type 2, which appends them to the record
     * being built whatever prepareDuration is.
     */
    private void notifyOfflineData(@NonNull final DataProvider dataProvider, BleDevice bleDevice, final TorvovikBleDataCallback callback) {
        BleManager.getInstance()
                .notify(bleDevice, UUIDUtil.getUUID(ECG_SUUID).toString()
                        , UUIDUtil.getUUID(ECG_CUUID).toString()
                        , new BleNotifyCallback() {
                            @Override
                            public void onNotifySuccess() {

                            }

                            @Override
                            public void onNotifyFailure(BleException e) {
                                callback.onDataFailure(e);
                            }

                            @Override
                            public void onCharacteristicChanged(byte[] data) {
                                converter.convert(dataProvider, data, OFFLINE, keepData);
                                callback.onDataChanged(data);
                            }
                        });
    }

    /**
     * Reads the first byte as an unsigned level from 0 to 255; a null or empty reply goes to
     * onError instead of onSuccess.
     */
    @Override
    public void getBattery(BleDevice bleDevice, final BatteryCallback callback) {
        BleManager.getInstance()
                .read(bleDevice, UUIDUtil.getUUID(BATTERY_SUUID).toString()
                        , UUIDUtil.getUUID(BATTERY_CUUID).toString()
                        , new BleReadCallback() {
                            @Override
                            public void onReadSuccess(byte[] data) {
                                if (data == null || data.length < 1) {
                                    callback.onError(new OtherException("get battery error"));
                                } else {
                                    int battery = (data[0]) & 0xff;
                                    callback.onSuccess(battery);
                                }
                            }

                            @Override
                            public void onReadFailure(BleException exception) {
                                callback.onError(exception);
                            }
                        });
    }

    /**
     * Writes the live-stream start command and reports the write's success as onDataSuccess; the
     * samples themselves arrive through the notification that getData set up.
     */
    private void sendECGData(BleDevice bleDevice, final TorvovikBleDataCallback callback) {
        BleManager.getInstance()
                .write(bleDevice, UUIDUtil.getUUID(WRITE_SUUID).toString()
                        , UUIDUtil.getUUID(WRITE_CUUID).toString()
                        , ByteUtil.completeByteArray(20, GET_ECG_DATA_COMMOND), new BleWriteCallback() {
                    @Override
                    public void onWriteFailure(BleException e) {
                        callback.onDataFailure(e);
                    }

                    @Override
                    public void onWriteSuccess(int i, int i1, byte[] bytes) {
                        callback.onDataSuccess();
                    }

                });
    }

    /**
     * Writes the offline record request and passes the write outcome straight to the caller.
     */
    @Override
    public void getOfflineData(BleDevice bleDevice, TorvovikBleWriteCallback callback) {
        final TorvovikBleWriteCallback c = callback;
        BleManager.getInstance()
                .write(bleDevice, UUIDUtil.getUUID(WRITE_SUUID).toString()
                        , UUIDUtil.getUUID(WRITE_CUUID).toString()
                        , ByteUtil.completeByteArray(20, GET_OFFLINE_DATAS)
                        , new BleWriteCallback() {
                            @Override
                            public void onWriteFailure(BleException e) {
                                c.onWriteFailure(e);
                            }

                            @Override
                            public void onWriteSuccess(int i, int i1, byte[] bytes) {
                                c.onWriteSuccess(i, i1, bytes);
                            }

                        });
    }

    @Override
    @DrawableRes
    public int getDeviceIcon() {
        return R.drawable.ic_device_wecardio_un;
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

    /**
     * Rebuilds the device through the Parcel constructor, which must read fields in the order
     * writeToParcel writes them.
     */
    public static final Parcelable.Creator<WeCardioSTDF> CREATOR = new Parcelable.Creator<WeCardioSTDF>() {
        @Override
        public WeCardioSTDF createFromParcel(Parcel in) {
            return new WeCardioSTDF(in);
        }

        @Override
        public WeCardioSTDF[] newArray(int size) {
            return new WeCardioSTDF[size];
        }
    };

    /**
     * Starts the offline flow: READ notifications first, then getOfflineCount writes the count
     * query and turns on ECG notifications. Packets from both characteristics reach the converter
     * as type 2, where a one-byte packet is posted as the record count.
     */
    @Override
    public void getOfflineNumber(@NonNull final DataProvider dataProvider, final BleDevice bleDevice, final TorvovikBleDataCallback callback) {
        BleManager.getInstance()
                .notify(bleDevice, UUIDUtil.getUUID(READ_SUUID).toString()
                        , UUIDUtil.getUUID(READ_CUUID).toString()
                        , new BleNotifyCallback() {
                            @Override
                            public void onNotifySuccess() {
                                getOfflineCount(dataProvider, bleDevice, callback);
                            }

                            @Override
                            public void onNotifyFailure(BleException e) {
                                callback.onDataFailure(e);
                            }

                            @Override
                            public void onCharacteristicChanged(byte[] data) {
                                converter.convert(dataProvider, data, OFFLINE, keepData);
                                callback.onDataChanged(data);
                            }
                        });
    }

    /**
     * Only write failures are reported here; on success the answer comes through the READ
     * notification that getRtcTime set up.
     */
    private void sendGetRtcCommond(BleDevice bleDevice, final RtcTimeCallback callback) {
        BleManager.getInstance()
                .write(bleDevice, UUIDUtil.getUUID(WRITE_SUUID).toString()
                        , UUIDUtil.getUUID(WRITE_CUUID).toString()
                        , ByteUtil.completeByteArray(20, GET_RTC_TIME_COMMOND), new BleWriteCallback() {

                    @Override
                    public void onWriteFailure(BleException e) {
                        callback.onFailure(e);
                    }

                    @Override
                    public void onWriteSuccess(int i, int i1, byte[] bytes) {
                    }

                });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Saves time, converter, keepData and prepareDuration. Beat positions and the cache are not
     * written, so heart-rate tracking on a restored device starts again with no beat recorded.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeFloat(time);
        parcel.writeParcelable(converter, flags);
        parcel.writeByte((byte) (keepData ? 1 : 0));
        parcel.writeInt(prepareDuration);
    }


    /**
     * Reads the four fields back in writeToParcel's order, then calls the native detector three
     * times with a last argument of 1 and creates a fresh cache.
     */
    protected WeCardioSTDF(Parcel in) {
        time = in.readFloat();
        converter = in.readParcelable(IConverter.class.getClassLoader());
        keepData = in.readByte() != 0;
        prepareDuration = in.readInt();
        QRSDetUtil.doQRSDet(160, 0, 1);
        QRSDetUtil.doQRSDet(200, 0, 1);
        QRSDetUtil.doQRSDet(200, 0, 1);
        qrsDetCache = new QRSDetCache();
    }

}
