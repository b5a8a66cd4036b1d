/*
 * Drives a Bluetooth LE ECG recorder: commands go out as padded blocks on one write
 * characteristic, and ECG and offline records come back as notifications on another. getData
 * subscribes first and sends the part-one command only after the subscription succeeds. Once that
 * write succeeds, curPart becomes PART_ONE, and each packet then advances the recording time and
 * feeds six samples to the QRS detector, whose beat intervals become heart-rate values.
 * getDataPartTwo switches curPart, so later packets reach the converter tagged as part two, with
 * no time or heart-rate work. Session state survives parceling, while the detector setup is
 * repeated on restore.
 */
package com.torvovik.device;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import com.torvovik.ble.callback.BatteryCallback;
import com.torvovik.ble.callback.TorvovikBleDataCallback;
import com.torvovik.ble.callback.TorvovikBleWriteCallback;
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

import java.util.Arrays;
import java.util.Map;

class WeCardioLTS extends SimpleTorvovikDevice {
    /**
     * Used as samples per second: each part-one packet adds 6 / 320 = 0.01875 s to time, and heart
     * rate is derived from sample gaps at this rate.
     */
    static final int SAMPLING = 320;
    private final int PASSAGE_NUMBERS = 3;
    private final int ADUNIT = 9333;
    static final int PART_ONE = 1, PART_TWO = 2, OFFLINE = 3;
    private final int ECG_SUUID = 0xffd1, ECG_CUUID = 0xffd2;
    private final int WRITE_SUUID = 0xFFF0, WRITE_CUUID = 0xFFF1;
    private final int OFFLINE_SUUID = 0xffd1, OFFLINE_CUUID = 0xffd2;
    private final int BATTERY_SUUID = 0x180f, BATTERY_CUUID = 0x2a19;
    private final byte[] GET_ECG_DATA_COMMOND_PART_ONE = new byte[]{(byte) 0xBB, (byte) 0xBB};
    private final byte[] GET_ECG_DATA_COMMOND_PART_TWO = new byte[]{0x22, 0x22};
    private final byte[] GET_OFFLINE_DATA_NUMBS = new byte[]{(byte) 0x10, (byte) 0x10};
    private final byte[] GET_OFFLINE_DATAS = new byte[]{0x11, 0x11};
    private final byte[] SET_APN = new byte[]{0x33, 0x33};
    private final byte[] SET_4G_USERNAME = new byte[]{0x44, 0x44};
    private final byte[] SET_4G_PASSWORD = new byte[]{0x55, 0x55};
    private final byte[] SET_SERVER_ADDRESS = new byte[]{0x66, 0x66};


    /**
     * A 20-byte part-one packet carries a 2-byte prefix followed by exactly six 3-byte samples (2
     * + 6 * 3 = 20).
     */
    private final int POINTS_EACH_RECEIVED_PART_ONE = 6;
    /**
     * Both offsets count every sample fed to the detector; a preOffsetPoint of 0 means no beat has
     * been seen yet.
     */
    private int preOffsetPoint = 0, currentOffsetPoint = 0;
    /**
     * Block length that each command is padded to, and the spacing of parameter blocks in
     * getParamsBytes.
     */
    int mtu = 20;
    /**
     * curPart decides how each notification is handled, and it is also written to the parcel.
     */
    private int curPart, prePart;
    /**
     * Seconds of part-one data received so far; it is compared with prepareDuration to decide
     * whether the converter should keep data.
     */
    private float time;
    private static boolean IsInit = false;
    QRSDetCache qrsDetCache;

    /**
     * The three detector calls with a final argument of 1 are repeated in the parcel constructor
     * and in getDataPartTwo, before any sample is fed with a final argument of 0.
     */
    WeCardioLTS() {
        converter = new WeCardioLTSConverter();
        QRSDetUtil.doQRSDet(SAMPLING / 2, 0, 1);
        QRSDetUtil.doQRSDet(200, 0, 1);
        QRSDetUtil.doQRSDet(SAMPLING, 0, 1);
        qrsDetCache=new QRSDetCache();

    }

    /**
     * Success is reported as soon as the request is written; the count itself arrives through the
     * notification callback set up in getOfflineNumber.
     */
    private void getOfflineCount(BleDevice device, final TorvovikBleDataCallback callback) {
        BleManager.getInstance().write(device,
                UUIDUtil.getUUID(WRITE_SUUID).toString(),
                UUIDUtil.getUUID(WRITE_CUUID).toString(),
                ByteUtil.completeByteArray(mtu, GET_OFFLINE_DATA_NUMBS),
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        callback.onDataSuccess();

                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        callback.onDataFailure(exception);
                    }
                });
    }

    // 参数按每包16个字符分包，每包占一个mtu长度
    private byte[] getParamsBytes(int command, byte[] commandBytes, String parms) {
        // One block per started run of 16 characters, plus one. For example, 20 characters give 2
        // blocks of 16 and 4, and 16 characters also give 2, the second with an empty passage.
        // parms must be non-null.
        int passageNumbers = parms.length() / 16 + 1;
        byte[] result = new byte[passageNumbers * mtu];
        for (int i = 0; i < passageNumbers; i++) {
            int end = (i + 1) * 16;
            if (end > parms.length()) {
                end = parms.length();
            }
            String passage = parms.substring(i * 16, end);
            byte[] singleResult = getParamsSingleBytes(commandBytes, parms.length(), passage);
            // Each 20-byte block lands at offset i * mtu, so with mtu at 20 the blocks sit back to
            // back.
            System.arraycopy(singleResult, 0, result, i * mtu, singleResult.length);
        }
        return result;
    }

    /**
     * Builds one 20-byte block: the command bytes, a byte with the full parameter length, a byte
     * with this passage's length, then the passage bytes. With a 2-byte command the text starts at
     * offset 4, so 16 single-byte characters fill it exactly.
     */
    private byte[] getParamsSingleBytes(byte[] commandBytes, int parmsLenth, String passage) {
        byte[] result = ByteUtil.completeByteArray(20, commandBytes);
        int index = 0 + commandBytes.length;
        // The (byte) cast keeps only the low 8 bits, so lengths above 127 are stored as negative
        // byte values.
        result[index++] = (byte) parmsLenth;
        result[index++] = (byte) passage.length();
        // Multi-byte characters can make passageBytes longer than 16; only the bytes that fit in
        // the 20-byte block after the command and the two length bytes are copied.
        byte[] passageBytes = passage.getBytes();
        System.arraycopy(passageBytes, 0, result, index, Math.min(passageBytes.length, result.length - index));
        return result;
    }

    /**
     * Returns null for a null packet or one shorter than 20 bytes. Otherwise sample i is read from
     * bytes 2 + 3i to 4 + 3i, so the last sample (i = 5) uses bytes 17 to 19.
     */
    private int[] getPoints(byte[] a) {
        int len = POINTS_EACH_RECEIVED_PART_ONE;
        if (a == null || a.length < 20)
            return null;
        int[] result = new int[len];
        for (int i = 0; i < result.length; i++) {
            result[i] = ByteUtil.getPointForBE(a[i * 3 + 2 + 0], a[i * 3 + 2 + 1], a[i * 3 + 2 + 2]);
        }
        return result;
    }

    /**
     * curPart becomes PART_ONE only when the write succeeds, so packets that arrive before that do
     * not advance time or reach the heart-rate code.
     */
    private void sendECGCommondPartOne(final BleDevice device, final TorvovikBleDataCallback callback) {
        BleManager.getInstance().write(device,
                UUIDUtil.getUUID(WRITE_SUUID).toString(),
                UUIDUtil.getUUID(WRITE_CUUID).toString(),
                ByteUtil.completeByteArray(mtu, GET_ECG_DATA_COMMOND_PART_ONE),
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        curPart = PART_ONE;
                        callback.onDataSuccess();
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        callback.onDataFailure(exception);
                    }
                });
    }

    /**
     * Feeds each sample to the detector and counts it. A nonzero result marks a beat: if an
     * earlier beat exists, the gap between the two sample counts is turned into a heart rate,
     * added to qrsDetCache, and the value polled back is what the listener receives.
     */
    public void calcHRValue(int[] pointArray) {
        if (pointArray == null) {
            return;
        }
        for (int i = 0; i < pointArray.length; i++) {
            int direction = QRSDetUtil.doQRSDet(SAMPLING, pointArray[i], 0);
            // Reading the field into a local makes the null check and the call below use the same
            // reference.
            HeatRateListener listener = this.listener;
            currentOffsetPoint++;
            if (direction != 0) {
                // The first beat has no predecessor, so it only records its position.
                if (preOffsetPoint != 0) {
                    //计算心率
                    float hr = QRSDetUtil.getHRValueFromPoint(SAMPLING, preOffsetPoint, currentOffsetPoint);
                    qrsDetCache.add((int) hr);
                    int finalHr=qrsDetCache.poll();
                    if (listener != null) {
                        listener.onReceiver(finalHr);
                    }
                }
                preOffsetPoint = currentOffsetPoint;
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads the Battery Level characteristic of the standard Battery Service. The first byte is
     * reported unsigned (0 to 255), and a null or empty payload is reported as an error.
     */
    @Override
    public void getBattery(BleDevice device, final BatteryCallback callback) {
        BleManager.getInstance().read(device, UUIDUtil.getUUID(BATTERY_SUUID).toString(), UUIDUtil.getUUID(BATTERY_CUUID).toString(), new BleReadCallback() {
            @Override
            public void onReadSuccess(byte[] data) {
                if (data == null || data.length < 1) {
                    callback.onError(new OtherException("get battery error"));
                    return;
                }
                callback.onSuccess(data[0] & 0xFF);
            }

            @Override
            public void onReadFailure(BleException exception) {
                callback.onError(exception);
            }
        });
    }

    @Override
    public void getData(@NonNull final DataProvider dataProvider, final BleDevice device, final TorvovikBleDataCallback callback, final boolean padding) {

        BleManager.getInstance().notify(device,
                UUIDUtil.getUUID(ECG_SUUID).toString(),
                UUIDUtil.getUUID(ECG_CUUID).toString(),
                new BleNotifyCallback() {
                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        if (curPart == PART_ONE) {
                            // Time advances only during part one; 320 packets add 6 s.
                            time += (float) POINTS_EACH_RECEIVED_PART_ONE / SAMPLING;
                            callback.onDataProgress(time);
                        }
                        // The final flag is true only once keepData is set and time has passed
                        // prepareDuration. During part two time stays at its part-one value.
                        converter.convert(dataProvider, data, curPart, time > prepareDuration && keepData);
                        int[] pointArray = getPoints(data);
                        // Heart rate is computed from part-one packets only, even though part-two
                        // packets also decode to points.
                        if (pointArray != null && curPart == PART_ONE) {
                            calcHRValue(pointArray);
                        }
                        prePart = curPart;
                        callback.onDataChanged(data);
                    }

                    @Override
                    public void onNotifySuccess() {
                        // With padding, time keeps counting from the previous session instead of
                        // restarting at 0.
                        if (!padding) {
                            time = 0;
                        }
                        // The start command is sent only after notifications are enabled, so the
                        // first packets are not lost.
                        sendECGCommondPartOne(device, callback);
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        callback.onDataFailure(exception);
                    }
                });

    }

    @Override
    public void getDataCode(BleDevice device, String address, TorvovikBleDataCallback callback) {

    }

    /**
     * The detector setup is repeated, and curPart is switched before the write is issued, so
     * packets that follow are tagged PART_TWO whatever the write's outcome. The write result is
     * not reported.
     */
    @Override
    public void getDataPartTwo(BleDevice device) {
        QRSDetUtil.doQRSDet(SAMPLING / 2, 0, 1);
        QRSDetUtil.doQRSDet(200, 0, 1);
        QRSDetUtil.doQRSDet(SAMPLING, 0, 1);
        curPart = PART_TWO;
        BleManager.getInstance().write(device,
                UUIDUtil.getUUID(WRITE_SUUID).toString(),
                UUIDUtil.getUUID(WRITE_CUUID).toString(),
                ByteUtil.completeByteArray(mtu, GET_ECG_DATA_COMMOND_PART_TWO),
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                    }

                    @Override
                    public void onWriteFailure(BleException exception) {

                    }
                });
    }

    @Override
    public int getADUnit() {
        return ADUNIT;
    }

    @Override
    @DrawableRes
    public int getDeviceIcon() {
        return R.drawable.ic_device_wecardio_3g;
    }

    @Override
    public int getPassageNumbers() {
        return PASSAGE_NUMBERS;
    }

    @Override
    public String getName() {
        return "WeCardio LTS";
    }

    @Override
    public int getSampling() {
        return SAMPLING;
    }

    @Override
    public boolean hasDataPartTwo() {
        return true;
    }

    @Override
    public boolean isReverse() {
        return false;
    }

    /**
     * Requests the offline records and passes the write outcome straight to the caller; the
     * records themselves arrive as notifications.
     */
    @Override
    public void getOfflineData(BleDevice device, final TorvovikBleWriteCallback callback) {

        BleManager.getInstance().write(device,
                UUIDUtil.getUUID(WRITE_SUUID).toString(),
                UUIDUtil.getUUID(WRITE_CUUID).toString(),
                ByteUtil.completeByteArray(mtu, GET_OFFLINE_DATAS),
                new BleWriteCallback() {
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

    /**
     * Subscribes to the same characteristic as live ECG. Every packet is converted with the
     * OFFLINE tag whatever curPart is, and the count request is sent only after the subscription
     * succeeds.
     */
    @Override
    public void getOfflineNumber(@NonNull final DataProvider dataProvider, final BleDevice device, final TorvovikBleDataCallback callback) {
        BleManager.getInstance().notify(device,
                UUIDUtil.getUUID(ECG_SUUID).toString(),
                UUIDUtil.getUUID(ECG_CUUID).toString(), new BleNotifyCallback() {
            @Override
            public void onCharacteristicChanged(byte[] data) {
                converter.convert(dataProvider, data, OFFLINE, keepData);
                callback.onDataChanged(data);
            }

            @Override
            public void onNotifySuccess() {
                getOfflineCount(device, callback);
            }

            @Override
            public void onNotifyFailure(BleException exception) {
                callback.onDataFailure(exception);
            }
        });
    }

    private final int COMMAND_APN = 0x33;
    private final int COMMAND_4G_USERNAME = 0x44;
    private final int COMMAND_4G_PASSWORD = 0x55;
    private final int COMMAND_SERVER_ADDRESS = 0x66;

    /**
     * Chooses the command prefix and map key for the code. Any code other than the four listed
     * returns null.
     */
    public byte[] paramsToBytes(int commandCode, Map<String, String> params) {

        byte[] result = null;
        switch (commandCode) {
            case COMMAND_APN:
                result = getParamsBytes(commandCode, SET_APN, params.get("apn"));
                break;
            case COMMAND_4G_USERNAME:
                result = getParamsBytes(commandCode, SET_4G_USERNAME, params.get("username"));
                break;
            case COMMAND_4G_PASSWORD:
                result = getParamsBytes(commandCode, SET_4G_PASSWORD, params.get("password"));
                break;
            case COMMAND_SERVER_ADDRESS:
                result = getParamsBytes(commandCode, SET_SERVER_ADDRESS, params.get("server_address"));
                break;
        }
        return result;
    }

    @Override
    public void setDeviceParameter(BleDevice device, Map<String, String> params, int commandCode, final TorvovikBleWriteCallback callback) {
        BleManager.getInstance().write(device,
                UUIDUtil.getUUID(WRITE_SUUID).toString(),
                UUIDUtil.getUUID(WRITE_CUUID).toString(),
                paramsToBytes(commandCode, params),
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        Log.d("Falcon", "WeCardioLTS.justWrite:   " + Arrays.toString(justWrite));
                        callback.onWriteSuccess(current, total, justWrite);
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Log.d("Falcon", "WeCardioLTS.onWriteFailure");
                        callback.onWriteFailure(exception);
                    }
                });
    }


    /**
     * The write order must match the reads in the parcel constructor. The sample offsets, mtu,
     * prePart and the heart-rate cache are not saved.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.curPart);
        dest.writeFloat(this.time);
        dest.writeParcelable(this.converter, flags);
        dest.writeByte(this.keepData ? (byte) 1 : (byte) 0);
        dest.writeInt(this.prepareDuration);
    }

    /**
     * Reads fields in the same order they were written, then repeats the detector setup and
     * creates a fresh cache, so heart-rate tracking starts over after restore.
     */
    protected WeCardioLTS(Parcel in) {
        this.curPart = in.readInt();
        this.time = in.readFloat();
        this.converter = in.readParcelable(IConverter.class.getClassLoader());
        this.keepData = in.readByte() != 0;
        this.prepareDuration = in.readInt();
        QRSDetUtil.doQRSDet(SAMPLING / 2, 0, 1);
        QRSDetUtil.doQRSDet(200, 0, 1);
        QRSDetUtil.doQRSDet(SAMPLING, 0, 1);
        qrsDetCache=new QRSDetCache();
    }

    /**
     * Recreates instances through the parcel constructor.
     */
    public static final Parcelable.Creator<WeCardioLTS> CREATOR = new Parcelable.Creator<WeCardioLTS>() {
        @Override
        public WeCardioLTS createFromParcel(Parcel source) {
            return new WeCardioLTS(source);
        }

        @Override
        public WeCardioLTS[] newArray(int size) {
            return new WeCardioLTS[size];
        }
    };

}
