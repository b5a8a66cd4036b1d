/*
 * Drives a three-channel ECG device over BLE. getData subscribes to the ECG characteristic and,
 * once subscribed, writes the part-one command. getDataPartTwo switches curPart and writes the
 * part-two command. Each notification goes to the converter with the current part and is decoded
 * into points for that part; the first row feeds calcHRValue, which counts samples between
 * detected QRS peaks and reports smoothed heart rate to the listener. curPart and time are shared
 * between the write callbacks and the notify callback.
 */
package com.torvovik.device;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import com.torvovik.ble.callback.TorvovikBleDataCallback;
import com.torvovik.blecore.BleManager;
import com.torvovik.blecore.R;
import com.torvovik.blecore.callback.BleNotifyCallback;
import com.torvovik.blecore.callback.BleWriteCallback;
import com.torvovik.blecore.data.BleDevice;
import com.torvovik.blecore.exception.BleException;
import com.torvovik.jni.util.QRSDetCache;
import com.torvovik.jni.util.QRSDetUtil;
import com.torvovik.util.ByteUtil;
import com.torvovik.util.UUIDUtil;

class WeCardioPLUS extends SimpleTorvovikDevice {

    /**
     * These part numbers are the values passed to the converter as its part argument.
     */
    final static int PART_ONE = 1;
    final static int PART_TWO = 2;

    private static boolean IsInit = false;

    /**
     * A part-two packet carries six single-channel 3-byte points in its 18-byte payload.
     */
    protected final int POINTS_EACH_RECEIVED_PART_TWO = 6;

    private final int SAMPLING = 160;
    private final int PASSAGE_NUMBERS = 3;
    private final int ADUNIT = 9333;


    /**
     * Short 16-bit identifiers, expanded to full UUID strings by UUIDUtil before each BLE call.
     */
    private final int ECG_SUUID = 0xFFB1;
    private final int ECG_CUUID = 0xFFB2;
    private final int WRITE_SUUID = 0xFFF0;
    private final int WRITE_CUUID = 0xFFF1;

    /**
     * Two-byte commands, padded to 20 bytes with ByteUtil.completeByteArray before writing.
     */
    private final byte[] GET_ECG_DATA_COMMOND_PART_ONE = new byte[]{ (byte)0xBB, (byte)0xBB};
    private final byte[] GET_ECG_DATA_COMMOND_PART_TWO = new byte[]{ 0x22, 0x22};


    /**
     * Stays 0 until the part-one command is written successfully; while it is neither part,
     * notifications are still passed to the converter but not decoded into points.
     */
    private int curPart;
    /**
     * Part-one progress, raised by 0.01875 per packet; it is also compared with prepareDuration to
     * decide when recording begins.
     */
    private float time;


    @Override
    public int getSampling() {
        return SAMPLING;
    }

    @Override
    public int getPassageNumbers() {
        return PASSAGE_NUMBERS;
    }

    @Override
    public int getADUnit() {
        return ADUNIT;
    }

    @Override
    public boolean isReverse() {
        return false;
    }

    @Override
    public boolean hasDataPartTwo() {
        return true;
    }

    /**
     * Calls QRSDetUtil.doQRSDet with a third argument of 1 for rates 160, 200 and 320 before any
     * sample is fed, then creates the heart-rate cache.
     */
    WeCardioPLUS() {
        converter = new WeCardioPLUSConverter();
        QRSDetUtil.doQRSDet(SAMPLING, 0, 1);
        QRSDetUtil.doQRSDet(200, 0, 1);
        QRSDetUtil.doQRSDet(320, 0, 1);
        qrsDetCache = new QRSDetCache();
    }

    /**
     * Strips the 2-byte packet index and passes the 18 payload bytes on to sendPointsPartOne.
     */
    private void convertDataPartOne(byte[] raw) {
        byte[] tmp = new byte[18];
        System.arraycopy(raw, 2, tmp, 0, tmp.length);

        for (int i = 0; i < 3; i++) {
            int tmp1 = i * 3 * 2;
            byte[] one = new byte[]{tmp[tmp1], tmp[tmp1 + 1], tmp[tmp1 + 2]};
            byte[] two = new byte[]{tmp[tmp1 + 3], tmp[tmp1 + 4], tmp[tmp1 + 5]};

        }

        sendPointsPartOne(tmp);
    }

    /**
     * Splits the payload into three pairs of 3-byte big-endian points. Row 0 takes the first of
     * each pair and row 1 the second; e.g. i = 1 reads payload bytes 6–8 and 9–11.
     */
    private int[][] getPointsPartOne(byte[] raw) {
        byte[] tmp = new byte[18];
        System.arraycopy(raw, 2, tmp, 0, tmp.length);

        int[][] points = new int[2][POINTS_EACH_RECEIVED_PART_ONE];

        for (int i = 0; i < POINTS_EACH_RECEIVED_PART_ONE; i++) {
            int tmp1 = i * 3 * 2;
            byte[] one = new byte[]{tmp[tmp1], tmp[tmp1 + 1], tmp[tmp1 + 2]};
            byte[] two = new byte[]{tmp[tmp1 + 3], tmp[tmp1 + 4], tmp[tmp1 + 5]};

            points[0][i] = ByteUtil.getPointForBE(one[0], one[1], one[2]);
            points[1][i] = ByteUtil.getPointForBE(two[0], two[1], two[2]);
        }

        return points;
    }

    /**
     * Returns a single row of six consecutive 3-byte points, because a part-two packet carries one
     * channel only.
     */
    private int[][] getPointsPartTwo(byte[] raw) {
        byte[] tmp = new byte[18];
        System.arraycopy(raw, 2, tmp, 0, tmp.length);

        int[][] points = new int[1][POINTS_EACH_RECEIVED_PART_TWO];

        for (int i = 0; i < POINTS_EACH_RECEIVED_PART_TWO; i++) {
            int tmp1 = i * 3;
            byte[] one = new byte[]{tmp[tmp1], tmp[tmp1 + 1], tmp[tmp1 + 2]};
            points[0][i] = ByteUtil.getPointForBE(one[0], one[1], one[2]);
        }
        return points;
    }

    /**
     * Its value is a compile-time constant, so the methods above that use it already see 3.
     */
    private final int POINTS_EACH_RECEIVED_PART_ONE = 3;

    /**
     * @param data 18 bytes holding three pairs of 3-byte points, one per channel
     */
    public void sendPointsPartOne(byte[] data) {
        int[] one = new int[3], two = new int[3];
        for (int i = 0; i < 3; i++) {
            int tmp1 = i * 3 * 2;
            one[i] = ByteUtil.getPointForBE(data[tmp1], data[tmp1 + 1], data[tmp1 + 2]);
            two[i] = ByteUtil.getPointForBE(data[tmp1 + 3], data[tmp1 + 4], data[tmp1 + 5]);
        }
    }

    /**
     * On a successful write, curPart becomes PART_ONE, so only notifications after that are
     * counted for progress and decoded as part one; a failure is passed to the callback unchanged.
     */
    private void sendECGCommondPartOne(BleDevice bleDevice, TorvovikBleDataCallback callback) {
        BleManager.getInstance().write(
                bleDevice, UUIDUtil.getUUID(WRITE_SUUID).toString(),
                UUIDUtil.getUUID(WRITE_CUUID).toString(),
                ByteUtil.completeByteArray(20, GET_ECG_DATA_COMMOND_PART_ONE),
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
     * Sample position of the last detected peak; 0 means no peak yet, so the first peak only
     * records its position.
     */
    private int preOffsetPoint = 0;
    private int currentOffsetPoint = 0;

    QRSDetCache qrsDetCache;

    /**
     * Every point is fed to the detector and advances currentOffsetPoint. A nonzero result marks a
     * peak. From the second peak on, the two peak positions (e.g. 160 and 320) give a heart rate;
     * it goes into the cache, and the value polled from the cache is what the listener receives.
     */
    public void calcHRValue(int[] points) {
        float hr;
        if (points == null) {
            return;
        }
        for (int i = 0; i < points.length; i++) {
            // qrsDet 检测峰值
            int qrsDet = QRSDetUtil.doQRSDet(SAMPLING, points[i], 0);
            currentOffsetPoint++;
            if (qrsDet != 0) {
                if (preOffsetPoint != 0) {
                    hr = QRSDetUtil.getHRValueFromPoint(SAMPLING, preOffsetPoint, currentOffsetPoint);
                    qrsDetCache.add((int) hr);
                    int hrResult = qrsDetCache.poll();
                    if (listener != null) {
                        listener.onReceiver(hrResult);
                    }
                }
                preOffsetPoint = currentOffsetPoint;
            }
        }
    }

    @Override
    public void getData(@NonNull DataProvider dataProvider, BleDevice bleDevice, TorvovikBleDataCallback callback, boolean keepData) {
        BleManager.getInstance().notify(
                bleDevice,
                UUIDUtil.getUUID(ECG_SUUID).toString(),
                UUIDUtil.getUUID(ECG_CUUID).toString(),
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        // Without keepData, progress restarts from 0 for this session.
                        if (!keepData) {
                            time = 0;
                        }
                        // The start command is written only after the subscription succeeds, so
                        // the packets it triggers arrive on an active subscription.
                        sendECGCommondPartOne(bleDevice, callback);
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        callback.onDataFailure(exception);
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] datas) {
                        if (curPart == PART_ONE) {
                            time += 0.01875f;
                            callback.onDataProgress(time);
                        }
                        // Recording is flagged only once time exceeds prepareDuration and the
                        // object's own keepData field is set; the keepData parameter of getData is
                        // not used here.
                        converter.convert(dataProvider, datas, curPart, time > prepareDuration && WeCardioPLUS.this.keepData);
                        int[][] points;
                        if (curPart == PART_ONE) {
                            points = getPointsPartOne(datas);
                        } else if (curPart == PART_TWO) {
                            points = getPointsPartTwo(datas);
                        } else {
                            points = null;
                        }
                        if (points != null) {
                            // Only the first row drives heart rate: the first channel in part one,
                            // or the single channel in part two.
                            calcHRValue(points[0]);
                        }

                        callback.onDataChanged(datas);
                    }
                });
    }

    @Override
    public void getDataPartTwo(BleDevice bleDevice) {
        // curPart changes before the write is sent and whatever the write's outcome, so packets
        // arriving after this call are already decoded as part two.
        curPart = PART_TWO;
        BleManager.getInstance().write(
                bleDevice, UUIDUtil.getUUID(WRITE_SUUID).toString(),
                UUIDUtil.getUUID(WRITE_CUUID).toString(),
                ByteUtil.completeByteArray(20, GET_ECG_DATA_COMMOND_PART_TWO),
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                    }
                });
    }

    /**
     * Does nothing for this device; the callback is never invoked.
     */
    @Override
    public void getDataCode(BleDevice bleDevice, String code, TorvovikBleDataCallback callback) {

    }

    @Override
    public String getName() {
        return "WeCardio PLUS";
    }


    @Override
    @DrawableRes
    public int getDeviceIcon() {
        return R.drawable.ic_device_wecardio_3g;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The converter is written as a Parcelable, and the order must match the Parcel
        // constructor.
        dest.writeInt(this.curPart);
        dest.writeFloat(this.time);
        dest.writeParcelable(this.converter, flags);
        dest.writeByte(this.keepData ? (byte) 1 : (byte) 0);
        dest.writeInt(this.prepareDuration);
    }

    /**
     * Besides the parceled fields, it repeats the detector calls and creates a new cache; the peak
     * positions are not parceled, so they start again from 0.
     */
    protected WeCardioPLUS(Parcel in) {
        this.curPart = in.readInt();
        this.time = in.readFloat();
        this.converter = in.readParcelable(IConverter.class.getClassLoader());
        this.keepData = in.readByte() != 0;
        this.prepareDuration = in.readInt();
        QRSDetUtil.doQRSDet(SAMPLING, 0, 1);
        QRSDetUtil.doQRSDet(200, 0, 1);
        QRSDetUtil.doQRSDet(320, 0, 1);
        qrsDetCache = new QRSDetCache();
    }

    public static final Parcelable.Creator<WeCardioPLUS> CREATOR = new Parcelable.Creator<WeCardioPLUS>() {
        @Override
        public WeCardioPLUS createFromParcel(Parcel source) {
            return new WeCardioPLUS(source);
        }

        @Override
        public WeCardioPLUS[] newArray(int size) {
            return new WeCardioPLUS[size];
        }
    };
}
