/*
 * Drives a single-channel BLE ECG device sampled at 200 Hz. getData subscribes to the ECG
 * characteristic. Each notification advances an elapsed-time counter, goes to
 * WeCardioSTDConverter, is decoded into little-endian points for heart-rate detection, and is then
 * passed raw to the caller. calcHRValue feeds every point to QRSDetUtil and turns the sample
 * distance between consecutive beats into a rate, which is smoothed through QRSDetCache before it
 * reaches listener. Battery level comes from a one-byte read, and time, converter, keepData and
 * prepareDuration survive parcelling while the beat counters start fresh.
 */
package com.torvovik.device;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import com.torvovik.ble.callback.BatteryCallback;
import com.torvovik.ble.callback.TorvovikBleDataCallback;
import com.torvovik.blecore.BleManager;
import com.torvovik.blecore.R;
import com.torvovik.blecore.callback.BleNotifyCallback;
import com.torvovik.blecore.callback.BleReadCallback;
import com.torvovik.blecore.data.BleDevice;
import com.torvovik.blecore.exception.BleException;
import com.torvovik.blecore.exception.OtherException;
import com.torvovik.jni.util.QRSDetCache;
import com.torvovik.jni.util.QRSDetUtil;
import com.torvovik.util.ByteUtil;
import com.torvovik.util.UUIDUtil;

class WeCardioSTD extends SimpleTorvovikDevice {

    /**
     * Elapsed seconds of received data, advanced per notification and reset when notification
     * starts unprepared; compared with prepareDuration to decide whether packets are kept.
     */
    private float time;
    /**
     * Samples per second; at 200 Hz each point lasts 0.005 s, the step used to advance time, and
     * this rate is also what the QRS detector is fed with.
     */
    private final int SAMPLING = 200;
    private final int ADUNIT = 840;
    private final int PASSAGE_NUMBERS = 1;
    /**
     * 16-bit short IDs of the ECG service and its notify characteristic, expanded to full UUID
     * strings by UUIDUtil.getUUID.
     */
    private final int ECG_SUUID = 0xFFB1;
    private final int ECG_CUUID = 0xFFB2;

    /**
     * Battery Service and Battery Level characteristic IDs from the Bluetooth standard.
     */
    private final int BATTERY_SUUID = 0x180f;
    private final int BATTERY_CUUID = 0x2a19;
    /**
     * Part number handed to the converter with every packet.
     */
    private final int PART_ONE = 1;

    //接收到的数据包计数
    private int count = 0;
    //上一个波峰点的位置
    private int preOffsetPoint = 0;
    //当前波峰点的位置
    private int currentOffsetPoint = 0;
    //每个数据包包含的点数
    private final int POINTS_EACH_RECEIVED=10;



    /**
     * Calls the QRS detector with flag 1 for rates 160, 200 and 320 before calcHRValue feeds
     * samples with flag 0, then creates the empty smoothing cache used for reported rates.
     */
    WeCardioSTD() {
        converter = new WeCardioSTDConverter();

        QRSDetUtil.doQRSDet(160, 0, 1);
        QRSDetUtil.doQRSDet(200, 0, 1);
        QRSDetUtil.doQRSDet(320, 0, 1);
        qrsDetCache = new QRSDetCache();
    }

    @Override
    public int describeContents() {
        return 0;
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
    public int getADUnit() {
        return ADUNIT;
    }

    /**
     * Bits are numbered most-significant first across the frame, so position 19 lies in byte 2
     * (19/8) and getOffset gives its place 3 within that byte.
     */
    private static byte getBytesIndex(int location) {
        if (location == 0) {
            return 0;
        }

        return (byte) (location / 8);
    }

    /**
     * 在需要取出对应的字节偏移量的情况下,进行位置偏移(对8取余)
     */

    public static byte getOffset(int location) {
        byte offset;
        offset = (byte) (location % 8);
        return offset;
    }

    /**
     * 将byte数组(小端,每两个字节一个点)转换为心电点
     */
    private int[] getPoints(final byte[] byteData) {
        int points[] = new int[byteData.length / 2];
        for (int index = 0; index < byteData.length / 2; index++) {
            points[index]=ByteUtil.getPointForLE(byteData[index*2],byteData[index*2+1]);
        }
        return points;
    }
    /**
     * Unpacks 12 samples from a 20-byte frame: frame bits 4 to 15 give 12 flag bits, and each
     * later 3-byte group holds two samples, built as flag<<12 | nibble<<8 | low byte, so each
     * value spans 13 bits.
     */
    private int[] parserHeartData(final short[] data) {

        int n = 0;
        byte[] w1 = new byte[12];

        // Position 4 has offset 4, so the shift is 3: this collects the low nibble of byte 0
        // followed by all 8 bits of byte 1 into w1.
        for (int loopA = 4; loopA <= 15; loopA++) {
            w1[n++] = (byte) (data[getBytesIndex(loopA)] >> (7 - getOffset(loopA)) & 0x1);
        }

        int x = 0;
        int[] dataResult = new int[12];
        // loop_a takes 16, 40, 64, 88, 112 and 136, six groups covering bytes 2 to 19. For the
        // first group, sample 0 combines byte 2 with the high nibble of byte 3, and sample 1
        // combines byte 4 with the low nibble of byte 3.
        for (int loop_a = 16; loop_a <= 159; loop_a += 8 * 3) {
            int index1 = loop_a;
            int index2 = index1 + 8;
            int index3 = index2 + 8;

            byte a = (byte) (data[getBytesIndex(index2)] >> (4) & 0xF);
            byte b = (byte) (data[getBytesIndex(index2)] & 0xF);
            dataResult[x] = (a << 8 | w1[x] << 12) | (data[getBytesIndex(index1)]);
            x++;
            dataResult[x] = (b << 8 | w1[x] << 12) | (data[getBytesIndex(index3)]);
            x++;
        }

        return dataResult;
    }


    /**
     * Widens each byte to 0-255 so the shifts in parserHeartData see unsigned values; a set top
     * bit in byte 0 yields null and no samples for that frame.
     */
    private int[] toHeartData(final byte[] data) {

        short[] sb = new short[data.length];
        for (int index = 0; index < data.length; index++) {
            sb[index] = (short) (data[index] & 0xff);
        }

        //如果作为第一位表示是否是导联脱落标志
        short w = (short) (sb[0] >> 7 & 0x1);
        if (w != 0) {
            // 导联脱落
            return null;
        }

        return parserHeartData(sb);
    }

    QRSDetCache qrsDetCache;

    /**
     * currentOffsetPoint counts every point fed since construction, and a detected beat converts
     * its distance from the previous beat into a rate via getHRValueFromPoint. The first beat only
     * records its position, so nothing is reported until the second beat.
     */
    public void calcHRValue(final int[] data) {
        int qrs;
        float point;
        if (data != null) {
            for (int loop_a = 0; loop_a < data.length; loop_a++) {
                qrs = QRSDetUtil.doQRSDet(SAMPLING, data[loop_a], 0);
                currentOffsetPoint++;
                if (qrs != 0) {
                    // Zero means no earlier beat: currentOffsetPoint is incremented before
                    // detection, so any stored beat position is at least 1.
                    if (preOffsetPoint != 0) {
                        point = QRSDetUtil.getHRValueFromPoint(SAMPLING, preOffsetPoint, currentOffsetPoint);
                        qrsDetCache.add((int) point);
                        // The value reported is whatever the cache returns after this add, which
                        // need not equal the rate just computed.
                        point = qrsDetCache.poll();
                        if (listener != null) {
                            listener.onReceiver((int) point);
                        }
                    }
                    preOffsetPoint = currentOffsetPoint;
                }
            }
        }
    }

    @Override
    public String getName() {
        return "WeCardio STD";
    }

    @Override
    public void getDataCode(BleDevice bleDevice, final String dataCode, final TorvovikBleDataCallback callback) {

    }

    /**
     * prepared false starts a new timeline, so time restarts once subscription succeeds; true
     * continues counting from the current time.
     */
    @Override
    public void getData(@NonNull final DataProvider dataProvider, BleDevice bleDevice, final TorvovikBleDataCallback callback, final boolean prepared) {

        BleManager.getInstance().notify(
                bleDevice,

                UUIDUtil.getUUID(ECG_SUUID).toString(),
                UUIDUtil.getUUID(ECG_CUUID).toString(),
                new BleNotifyCallback() {

                    @Override
                    public void onNotifySuccess() {
                        if (!prepared) {
                            time = 0F;
                        }
                        callback.onDataSuccess();
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        callback.onDataFailure(exception);
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        count++;
                        // Each packet is counted as 10 points of 0.005 s, so time grows by 0.05 s
                        // per notification whatever the packet length.
                        time += (0.005F * POINTS_EACH_RECEIVED);
                        callback.onDataProgress(time);
                        // Raw packets are stored only once more than prepareDuration seconds have
                        // passed and keepData is set; the converter still outputs points for every
                        // packet.
                        converter.convert(dataProvider,data, PART_ONE, time > prepareDuration && keepData);
                        //心跳的计算
                        int [] points= getPoints(data);
                        if (points != null) {
                            calcHRValue(points);
                        }

                        // The caller gets the raw packet only after conversion and heart-rate
                        // processing for it have run.
                        callback.onDataChanged(data);
                    }
                });
    }

    @Override
    public void getBattery(BleDevice bleDevice, final BatteryCallback callback) {
        BleManager.getInstance().read(
                bleDevice,
                UUIDUtil.getUUID(BATTERY_SUUID).toString(),
                UUIDUtil.getUUID(BATTERY_CUUID).toString(),
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] data) {
                        // Battery Level is one unsigned byte, masked to 0-255; a null or empty
                        // payload is reported through onError instead.
                        if (data != null && data.length >= 1) {
                            callback.onSuccess(data[0] & 0xff);
                        } else {
                            callback.onError(new OtherException("get battery error"));
                        }
                    }

                    @Override
                    public void onReadFailure(BleException exception) {
                        callback.onError(exception);
                    }

                });
    }

    @Override
    @DrawableRes
    public int getDeviceIcon() {
        return R.drawable.ic_device_wecardio_un;
    }

    /**
     * Write order must match the Parcel constructor exactly: time, converter, keepData,
     * prepareDuration.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(this.time);
        dest.writeParcelable(this.converter, flags);
        dest.writeByte(this.keepData ? (byte) 1 : (byte) 0);
        dest.writeInt(this.prepareDuration);
    }

    /**
     * Restores the parcelled fields and sets up the detector and cache again; count and both beat
     * positions restart at 0, so the first beat after restoring emits no rate.
     */
    protected WeCardioSTD(Parcel in) {
        this.time = in.readFloat();
        this.converter = in.readParcelable(IConverter.class.getClassLoader());
        this.keepData = in.readByte() != 0;
        this.prepareDuration = in.readInt();
        QRSDetUtil.doQRSDet(160, 0, 1);
        QRSDetUtil.doQRSDet(200, 0, 1);
        QRSDetUtil.doQRSDet(200, 0, 1);
        qrsDetCache = new QRSDetCache();
    }

    public static final Parcelable.Creator<WeCardioSTD> CREATOR = new Parcelable.Creator<WeCardioSTD>() {
        @Override
        public WeCardioSTD createFromParcel(Parcel source) {
            return new WeCardioSTD(source);
        }

        @Override
        public WeCardioSTD[] newArray(int size) {
            return new WeCardioSTD[size];
        }
    };
}
