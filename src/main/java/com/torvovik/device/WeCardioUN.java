/*
 * Drives a single-channel ECG device over BLE through one notification stream, whose packets are
 * ECG or battery packets told apart by the top bit of the first byte. Each ECG packet is decoded
 * into 12 samples and re-encoded as 24 little-endian bytes. Those bytes go at once to the
 * converter and to beat detection, and are also buffered in ecgCache. Each battery packet flushes
 * that buffer to the DataProvider and callback, pads gaps with zero-filled packets, then resets
 * the buffer and sequence tracking. Holter recording follows the same path and also hands each ECG
 * packet to HolterTask, while a separate UUID pair carries the data-code write and its reply.
 */
package com.torvovik.device;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.DrawableRes;

import com.torvovik.ble.callback.BatteryCallback;
import com.torvovik.ble.callback.TorvovikBleDataCallback;
import com.torvovik.ble.callback.TorvovikBleHolterDataCallback;
import com.torvovik.blecore.BleManager;
import com.torvovik.blecore.R;
import com.torvovik.blecore.callback.BleNotifyCallback;
import com.torvovik.blecore.callback.BleWriteCallback;
import com.torvovik.blecore.data.BleDevice;
import com.torvovik.blecore.exception.BleException;
import com.torvovik.blecore.exception.OtherException;
import com.torvovik.jni.util.QRSDetCache;
import com.torvovik.jni.util.QRSDetUtil;
import com.torvovik.util.ByteUtil;
import com.torvovik.util.FileUtil;
import com.torvovik.util.MD5Utils;
import com.torvovik.util.UUIDUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Parsing state lives in instance fields shared by getData and getDataHolter, and both clear it
 * with cacheClear before subscribing.
 */
class WeCardioUN extends SimpleTorvovikDevice {

    /**
     * Rebuilds through the Parcel constructor, which reads converter, keepData and prepareDuration
     * in the order writeToParcel writes them.
     */
    public static final Parcelable.Creator<WeCardioUN> CREATOR = new Parcelable.Creator<WeCardioUN>() {
        @Override
        public WeCardioUN createFromParcel(Parcel source) {
            return new WeCardioUN(source);
        }

        @Override
        public WeCardioUN[] newArray(int size) {
            return new WeCardioUN[size];
        }
    };
    private static boolean IsInit = false;
    private static byte[] tempBuff;//临时全数据
    private static DataProvider dataProviderTemp;
    private final int SAMPLING = 320;//采样率(点 / 秒)
    private final int ADUNIT = 800;//1mv电压的ad值
    private final int PASSAGE_NUMBERS = 1;//默认通道数
    /**
     * Short 16-bit UUIDs are expanded by UUIDUtil.getUUID. This pair carries the ECG and battery
     * notifications, and the MD5 pair below carries the data-code write and the device's reply.
     */
    private final int ECG_SUUID = 0xffb1;
    private final int ECG_CUUID = 0xffb2;
    private final int ECG_SUUID_MD5 = 0xffa1;
    private final int ECG_CUUID_MD5 = 0xffa2;
    private final int PART_ONE = 0b00001;
    /**
     * Also sets the size of zero-filled packets and of record slots: 12 samples times 2 bytes
     * gives 24 bytes.
     */
    private final int POINTS_EACH_RECEIVED = 12;//每个包各通道的各采样点数
    /**
     * Number of entries in ecgCache, whose keys run from 0 to cacheCounter - 1 with no holes
     * because lost ECG packets are filled with zero entries.
     */
    private int cacheCounter;
    /**
     * Last battery packet as {level, sequence}. It is null until the first one after cacheClear,
     * and that changes how the next battery packet flushes.
     */
    private int[] mBatCache;
    /**
     * Sequence number, 0 to 7, of the last ECG packet. It is -1 when there is none yet, and then
     * no loss is checked.
     */
    private int mLastNum = -1;
    private SparseArray<byte[]> ecgCache = new SparseArray<>();
    private String dataProviderMd5;
    private BatteryCallback mBatteryCallback;
    /**
     * Seconds of ECG received, grown by 12 / 320 = 0.0375 per ECG packet and compared with
     * prepareDuration to decide whether points are kept.
     */
    private float time;
    private TorvovikBleHolterDataCallback mBleHolterDataCallback;

    /**
     * Before any sample is fed, the QRS detector is called for 160, 200 and 320 with a last
     * argument of 1, while calcHRValue later passes 0. The Parcel constructor repeats these steps.
     */
    WeCardioUN() {
        converter = new WeCardioUNConverter();
        QRSDetUtil.doQRSDet(160, 0, 1);
        QRSDetUtil.doQRSDet(200, 0, 1);
        QRSDetUtil.doQRSDet(320, 0, 1);
        qrsDetCache = new QRSDetCache();
    }

    @Override
    public String getName() {
        return "WeCardio UN";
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
    public int getSampling() {
        return SAMPLING;
    }

    @Override
    public int getPassageNumbers() {
        return PASSAGE_NUMBERS;
    }

    /**
     * Also clears mBatCache, so parse must store the new battery packet after calling this, not
     * before.
     */
    private void cacheClear() {
        mBatCache = null;
        cacheCounter = 0;
        ecgCache.clear();
        mLastNum = -1;
    }

    /**
     * Byte holding bit number num, counted from the start of the packet; for example bit 20 is in
     * byte 2. Bit 0 maps to byte 0 either way.
     */
    private static byte getBytesIndex(int num) {
        if (num == 0) {
            return 0;
        } else {
            return (byte) (num / 8);
        }
    }

    /**
     * Position of bit num inside its byte. parserHeartData counts it from the most significant bit
     * by shifting right by 7 minus this value.
     */
    public static byte getOffset(int num) {
        return (byte) (num % 8);
    }

    /**
     * 获取整型数据数组对应的byte数组
     *
     * @param points 整型数据数组
     * @return byte数据数组
     */
    private byte[] getPoint(int[] points) {
        // Each sample becomes two bytes, low byte first, keeping only the low 16 bits; for example
        // 4660 (0x1234) becomes 0x34, 0x12.
        byte[] bytes = new byte[points.length * 2];
        for (int i = 0; i < points.length; i++) {
            bytes[i * 2] = (byte) (points[i] & 0xff);
            bytes[i * 2 + 1] = (byte) ((points[i] >> 8) & 0xff);
        }
        return bytes;
    }

    /**
     * 获取byte数组对应的整型数据数组
     *
     * @param values byte数据数组
     * @return 整型数据数组
     */
    private int[] getPoints(byte[] values) {
        // An odd trailing byte is ignored because the count is length / 2.
        int[] points = new int[values.length / 2];
        for (int i = 0; i < values.length / 2; i++) {
            points[i] = ByteUtil.getPointForLE(values[i * 2], values[i * 2 + 1]);
        }
        return points;
    }

    private byte[] debugData = null;

    private byte[] getTestByte(int length) {
        if (debugData == null) {
            debugData = new byte[length];
            for (int i = 0; i < length; i++) {
                if (i % 24 < 12) {
                    debugData[i] = 100;
                } else {
                    debugData[i] = 50;
                }
            }
        }
        return debugData;
    }

    /**
     * Supplies the zero-filled packets that pad gaps left by lost ECG packets or short battery
     * windows.
     */
    private byte[] getZeroBytes(int length) {
        byte[] temp = new byte[length];
        Arrays.fill(temp, (byte) 0);
        return temp;
    }

    /**
     * Returns the 24 decoded bytes for an ECG packet and null for a battery packet; callers use
     * this to decide whether to advance time and convert. ECG bytes reach provider.addData only
     * later, when a battery packet arrives.
     */
    private byte[] parse(DataProvider provider, byte[] values, TorvovikBleDataCallback callback) {
        // Bytes are masked with 0xff into shorts, so the shifts below work on unsigned values 0 to
        // 255.
        short[] temp = new short[values.length];
        byte[] originData = null;
        for (int i = 0; i < values.length; i++) {
            temp[i] = (short) (values[i] & 0xff);
        }

        int dataType = (temp[0] >> 7) & 0x01;
        if (dataType == 0) {//心电数据包
            // Bits 6 to 4 of the first byte, a counter that wraps after 7.
            int num = (temp[0] >> 4) & 0b111;//包序号
            boolean lost = false;
            int lostCount = -1;
            // A repeated number makes the formula give -1, so no fill is added, but the packet is
            // still cached.
            if (mLastNum != -1 && num != (mLastNum + 1) % 8) {//丢包
                lost = true;
                // If the last number was 6 and the current one is 1, this gives 1 + 7 - 6 = 2 fill
                // packets. If the last was 2 and the current is 5, it gives 2.
                lostCount = mLastNum > num ? num + 7 - mLastNum : num - mLastNum - 1;
            }
            mLastNum = num;
            int[] points = parserHeartData(temp);
            originData = getPoint(points);
            if (lost) {
                for (int i = 0; i < lostCount; i++) {
                    // Fill entries have the same length as the real packet, which keeps every
                    // cache slot at 24 bytes.
                    ecgCache.put(cacheCounter, getZeroBytes(originData.length));
                    cacheCounter++;
                }
            }
            ecgCache.put(cacheCounter, originData);
            cacheCounter++;

        } else if (dataType == 1) {//电量包
            int[] data = parserBatteryData(temp);
            // The battery sequence is the whole second byte, so consecutive means one more modulo
            // 256; for example 255 followed by 0 counts as consecutive.
            if (mBatCache == null || (data[1] == (mBatCache[1] + 1) % 256)) {//电量包连续
                // For the first battery packet only what is cached is flushed. Otherwise exactly
                // 48 packets go out, padded with zero packets when fewer arrived and dropping any
                // past the 48th; for example 45 cached gives 45 real packets and 3 zero packets.
                for (int i = 0; i < (mBatCache == null ? cacheCounter : 48); i++) {
                    if (i >= cacheCounter) {
                        byte[] bytes = getZeroBytes(POINTS_EACH_RECEIVED * 2);
                        provider.addData(bytes, PASSAGE_NUMBERS);
                        callback.onDataChanged(bytes);
                    } else {
                        provider.addData(ecgCache.get(i), PASSAGE_NUMBERS);
                        callback.onDataChanged(ecgCache.get(i));
                    }
                }
            } else {
                // A battery sequence gap of n means n * 48 ECG packets should have arrived. The
                // wrap branch adds 256.
                int lostCount = data[1] < mBatCache[1] ? (data[1] + 256 - mBatCache[1]) * 48 : (data[1] - mBatCache[1]) * 48;
                // Example: last sequence 10 and now 12 gives 96. If exactly 96 packets were
                // cached, they are all flushed without padding.
                if (lostCount == cacheCounter) {
                    for (int i = 0; i < cacheCounter; i++) {
                        provider.addData(ecgCache.get(i), PASSAGE_NUMBERS);
                        callback.onDataChanged(ecgCache.get(i));
                    }
                } else {
                    // Otherwise lostCount packets are flushed, cached ones first and then zero
                    // packets, and cached packets beyond lostCount are dropped.
                    for (int i = 0; i < lostCount; i++) {
                        if (i >= cacheCounter) {
                            byte[] bytes = getZeroBytes(POINTS_EACH_RECEIVED * 2);
                            provider.addData(bytes, PASSAGE_NUMBERS);
                            callback.onDataChanged(bytes);
                        } else {
                            provider.addData(ecgCache.get(i), PASSAGE_NUMBERS);
                            callback.onDataChanged(ecgCache.get(i));
                        }
                    }
                }
            }
            // Clearing here also resets mLastNum, so the ECG packet after a battery packet is
            // never treated as lost.
            cacheClear();
            mBatCache = data;
            // Reports the level, the low 7 bits of the first byte, on every battery packet once
            // getBattery has set a callback.
            if (mBatteryCallback != null) {
                mBatteryCallback.onSuccess(mBatCache[0]);
            }
        }
        return originData;
    }

    private int[] parserBatteryData(short[] values) {
        // The first byte without the type bit; seq is the second byte, from 0 to 255.
        int sta = values[0] & 0x7f;
        int seq = values[1];
        return new int[]{sta, seq};
    }

    /**
     * Decodes the raw packet's points a second time for beat detection and returns null for
     * battery packets. It leaves the cache and sequence state untouched.
     */
    private int[] toHeartData(byte[] values) {
        short[] temp = new short[values.length];
        for (int i = 0; i < values.length; i++) {
            temp[i] = (short) (values[i] & 0xff);
        }
        int dataType = (temp[0] >> 7) & 0x01;
        if (dataType != 0) {
            return null;
        }
        int[] points = parserHeartData(temp);
        return points;
    }

    private int preOffsetPoint = 0;
    private int currentOffsetPoint = 0;
    QRSDetCache qrsDetCache;

    /**
     * Each point has 13 bits. Bits 4 to 15 of the packet, read most significant first from the low
     * nibble of byte 0 and all of byte 1, give bit 12 of the 12 points in order. The six 3-byte
     * groups start at byte 2 and end at byte 19, so a packet needs at least 20 bytes.
     */
    private int[] parserHeartData(short[] temp) {
        byte[] aps = new byte[12];
        for (int i = 4, j = 0; i <= 15; i++, j++) {
            byte v = (byte) ((temp[getBytesIndex(i)] >> (7 - getOffset(i))) & 0b00000001);
            aps[j] = v;
        }
        int[] points = new int[12];
        // 每3个字节组成2个点：低字节、共享的高半字节、低字节
        for (int i = 16, j = 0; i <= 159; i += 24, j = j + 2) {
            short tmp = temp[getBytesIndex(i)];
            // The middle byte's high nibble gives bits 8 to 11 of the first point, and its low
            // nibble gives those of the second.
            byte a2 = (byte) ((temp[getBytesIndex(i + 8)] >> 4) & 0b1111);
            byte a3 = (byte) (temp[getBytesIndex(i + 8)] & 0b1111);
            short b3 = temp[getBytesIndex(i + 16)];
            // Example: low byte 0x34, nibble 0x2 and top bit 1 give 0x34 | 0x200 | 0x1000 = 0x1234
            // = 4660.
            points[j] = (tmp | (short) (a2 << 8) | (short) ((aps[j] << 12) & 0xFFFF));
            points[j + 1] = (b3 | (short) (a3 << 8) | (short) ((aps[j + 1] << 12) & 0xFFFF));
        }
        return points;
    }

    @Override
    public void getBattery(BleDevice bleDevice, final BatteryCallback callback) {
        mBatteryCallback = callback;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mBatCache == null) {
                    callback.onError(new OtherException("not receive battery!!!"));
                } else {
                    int battery = mBatCache[0];
                    callback.onSuccess(battery);
                }
            }
        }, 500);
    }

    /**
     * Subscribes to the MD5 UUID pair and forwards every notification unchanged. sendMD5 calls
     * this only after its write succeeds, so the reply to the written code arrives through
     * callback.onDataChanged.
     */
    public void getBleDeviceCode(final BleDevice bleDevice, final TorvovikBleDataCallback callback) {
        BleManager.getInstance().notify(
                bleDevice,
                UUIDUtil.getUUID(ECG_SUUID_MD5).toString(),
                UUIDUtil.getUUID(ECG_CUUID_MD5).toString(),
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        // 打开通知操作成功
                        callback.onDataSuccess();
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        // 打开通知操作失败
                        callback.onDataFailure(exception);
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        // 打开通知后，设备发过来的数据将在这里出现
                        callback.onDataChanged(data);
                    }
                });
    }


    @Override
    public void getData(@NonNull final DataProvider dataProvider, BleDevice bleDevice, final TorvovikBleDataCallback callback, final boolean keepProgress) {
        getData(dataProvider, bleDevice, callback, keepProgress, PASSAGE_NUMBERS);
    }

    @Override
    public void getData(@NonNull final DataProvider dataProvider, BleDevice bleDevice, final TorvovikBleDataCallback callback, final boolean keepProgress, int passageNumber) {
        // Clearing first keeps packets and sequence numbers from an earlier stream out of the new
        // stream's fill and flush decisions.
        cacheClear();
        BleManager.getInstance().notify(
                bleDevice,
                UUIDUtil.getUUID(ECG_SUUID).toString(),
                UUIDUtil.getUUID(ECG_CUUID).toString(),
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        // 打开通知操作成功
                        if (!keepProgress) {
                            time = 0f;
                        }
                        callback.onDataSuccess();
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        // 打开通知操作失败
                        Log.d("Tiger", "获取数据失败异常:  " + exception);
                        callback.onDataFailure(exception);
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        // 打开通知后，设备发过来的数据将在这里出现
                        byte[] originData = parse(dataProvider, data, callback);
                        // The packet is decoded again here for heart rate, whatever parse
                        // returned.
                        int[] heartRateData = toHeartData(data);
                        if (heartRateData != null)
                            calcHRValue(heartRateData);
                        if (originData != null) {
                            time += POINTS_EACH_RECEIVED / 320f;
                            callback.onDataProgress(time);

                            // Points are marked as kept only when keepData is set and more than
                            // prepareDuration seconds have passed.
                            converter.convert(dataProvider, originData, PASSAGE_NUMBERS, time > prepareDuration && keepData);
                        }
                    }
                });
    }

    /**
     * Feeds each sample to the detector at 320, counting samples in currentOffsetPoint, and a
     * nonzero result marks a beat. From the second beat on, the heart rate between the previous
     * and current beat positions goes into qrsDetCache, and the value polled back is sent to the
     * listener. preOffsetPoint 0 means no beat has been seen yet.
     */
    public void calcHRValue(int[] temp) {
        if (temp == null) {
            return;
        }
        for (int i = 0; i < temp.length; i++) {
            int counter = QRSDetUtil.doQRSDet(320,temp[i], 0);
            currentOffsetPoint++;
            if (counter != 0) {
                if (preOffsetPoint != 0) {
                    float HRValue = QRSDetUtil.getHRValueFromPoint(320,preOffsetPoint, currentOffsetPoint);
                    qrsDetCache.add((int) HRValue);
                    HRValue = qrsDetCache.poll();
                    if (null!=listener) {
                        listener.onReceiver((int) HRValue);
                    }
                }
                preOffsetPoint = currentOffsetPoint;
            }

        }
    }

    @Override
    public void disConnect(BleDevice bleDevice) {
        super.disConnect(bleDevice);
        // Only while HolterTask is looping is the Holter callback given the task's data code,
        // before the task is stopped.
        if (HolterTask.getInstance().isLoop()) {
            if (mBleHolterDataCallback != null) {
                mBleHolterDataCallback.onDataEnd(HolterTask.getInstance().getDataCode());
            }
            HolterTask.getInstance().quit();
        }
    }

    @Override
    public byte[] getRecordData(DataProvider dataProvider) {
        if (null == dataProvider) {
            return null;
        }
        if (null != dataProvider.getRecordData()) {
            return dataProvider.getRecordData();
        }
        List<byte[]> list = (List<byte[]>) dataProvider.getDatas().get(PASSAGE_NUMBERS);
        if (null == list) {
            return null;
        } else {
            byte[] bytes = new byte[list.size() * POINTS_EACH_RECEIVED * 2];
            for (int i = 0; i < list.size(); i++) {
                System.arraycopy(list.get(i), 0, bytes, i * POINTS_EACH_RECEIVED * 2, list.get(i).length);
            }
            dataProvider.setRecordData(bytes);
            return bytes;
        }
    }

    @Override
    public void getDataCode(BleDevice bleDevice, String dateCode, TorvovikBleDataCallback callback) {
        // The digest is taken before tempBuff is checked for null. When no dateCode is given, the
        // digest of tempBuff is sent; with no tempBuff either, the callback is told of the failure.
        String codeRecord = MD5Utils.getMd5TempFile(tempBuff);
        if (TextUtils.isEmpty(dateCode)) {
            if (tempBuff == null) {
                callback.onDataFailure(new OtherException("No data code"));
            } else {
                sendMD5(bleDevice, codeRecord, callback);
            }
        } else {
            // Sends characters 8 to 23, 16 in all, so dateCode must be at least 24 characters long
            // or substring throws.
            String dataCodeTemp = dateCode.substring(8, 8 + 16);
            sendMD5(bleDevice, dataCodeTemp, callback);
        }

    }

    /**
     * The code string's bytes pass through ByteUtil.completeByteArray with length 16 and are
     * written to the MD5 UUID pair. The subscription for the reply on the same pair is made only
     * after the write succeeds.
     */
    public void sendMD5(BleDevice bleDevice, String codeRecord, final TorvovikBleDataCallback callback) {
        BleManager.getInstance().write(
                bleDevice,
                UUIDUtil.getUUID(ECG_SUUID_MD5).toString(),
                UUIDUtil.getUUID(ECG_CUUID_MD5).toString(),
                ByteUtil.completeByteArray(16, codeRecord.getBytes()),
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        // 发送数据到设备成功
                        getBleDeviceCode(bleDevice, callback);

                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        // 发送数据到设备失败
                        callback.onDataFailure(exception);
                    }
                });
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the Parcel constructor: converter, keepData as one byte, then
        // prepareDuration.
        dest.writeParcelable(converter, flags);
        dest.writeByte(this.keepData ? (byte) 1 : (byte) 0);
        dest.writeInt(this.prepareDuration);
    }

    protected WeCardioUN(Parcel in) {
        converter = in.readParcelable(IConverter.class.getClassLoader());
        this.keepData = in.readByte() != 0;
        this.prepareDuration = in.readInt();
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
    public void getDataHolter(@NonNull final DataProvider dataProvider, BleDevice bleDevice, final TorvovikBleHolterDataCallback callback, final String fileName, final boolean keepProgress) {
        mBleHolterDataCallback = callback;
        HolterTask.getInstance().init(new File(fileName), bleDevice, this);
        cacheClear();
        BleManager.getInstance().notify(
                bleDevice,
                UUIDUtil.getUUID(ECG_SUUID).toString(),
                UUIDUtil.getUUID(ECG_CUUID).toString(),
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        // 打开通知操作成功
                        if (!keepProgress) {
                            time = 0f;
                        }
                        callback.onDataSuccess(fileName);
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        // 打开通知操作失败
                        callback.onDataFailure(exception);
                        FileUtil.deleteFile(fileName);
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        // 打开通知后，设备发过来的数据将在这里出现
                        byte[] originData = parse(dataProvider, data, callback);
                        int[] heartRateData = toHeartData(data);
                        if (heartRateData != null)
                            calcHRValue(heartRateData);
                        if (originData != null) {
                            HolterTask.getInstance().add(originData);
                            time += POINTS_EACH_RECEIVED / 320f;
                            callback.onDataProgress(time);
                            converter.convert(dataProvider, originData, PASSAGE_NUMBERS, false);
                        }
                    }
                });
    }
}
