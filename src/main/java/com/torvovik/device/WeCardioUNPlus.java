/*
 * Streams a one-channel BLE device at 320 samples per second, where each FFB1/FFB2 notification is
 * either an ECG packet of twelve 13-bit samples or a battery packet carrying a level and an 8-bit
 * counter. parse decodes ECG packets, checks their sequence numbers and holds them in ecgCache,
 * while each packet also goes straight to the converter for display and, through toHeartData, to
 * calcHRValue for heart-rate detection. A battery packet flushes the cache into the DataProvider
 * and pads gaps with zero packets. getData and getDataHolter share this path, and getDataHolter
 * also passes each packet to HolterTask, which it first initialises with the file path. A separate
 * FFA1/FFA2 characteristic carries a 16-byte code write and the device's reply.
 */
package com.torvovik.device;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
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
import com.torvovik.jni.callback.HeatRateListener;
import com.torvovik.jni.util.QRSDetCache;
import com.torvovik.jni.util.QRSDetUtil;
import com.torvovik.util.ByteUtil;
import com.torvovik.util.FileUtil;
import com.torvovik.util.UUIDUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;

class WeCardioUNPlus extends SimpleTorvovikDevice {

    /**
     * Samples per second; with twelve samples per packet, one packet spans 12/320 = 0.0375 s,
     * which is the step added to time for each ECG packet.
     */
    private final int SAMPLING = 320;

    private final int ADUNIT = 800;


    private final int PASSAGE_NUMBERS = 1;

    private final int ECG_SUUID = 0xFFB1;

    private final int ECG_CUUID = 0xFFB2;


    private final int ECG_SUUID_MD5 = 0xFFA1;

    private final int ECG_CUUID_MD5 = 0xFFA2;

    private final int PART_ONE = 1;


    /**
     * Samples decoded from each ECG packet; getPoint stores each in 2 bytes, so every cached
     * packet is 24 bytes.
     */
    private final int POINTS_EACH_RECEIVED = 12;

    /**
     * 3-bit sequence number (0..7) of the last ECG packet, or -1 when none has arrived since the
     * last cacheClear, which turns off the gap check for the next packet.
     */
    private int mLastNum = -1;

    /**
     * Number of packets in ecgCache and the key the next one is stored under; keys run
     * 0..cacheCounter-1 with no holes.
     */
    private int cacheCounter;

    private SparseArray<byte[]> ecgCache = new SparseArray<>();

    /**
     * Latest battery packet as {level, counter}, or null until one arrives after cacheClear; parse
     * uses the counter to find skipped battery packets and getBattery reads the level.
     */
    private int[] mBatCache;

    /**
     * Each new heart-rate value goes in with add, and the value that is reported comes out with
     * poll.
     */
    QRSDetCache qrsDetCache;

    @Override
    public int getADUnit() {
        return ADUNIT;
    }

    @Override
    public int getSampling() {
        return SAMPLING;
    }

    @Override
    public String getName() {
        return "WeCardio UN+";
    }

    @Override
    public int getPassageNumbers() {
        return PASSAGE_NUMBERS;
    }

    /**
     * Seconds of ECG received; it grows by 0.0375 per ECG packet and is reset on subscribe unless
     * keepProgress is set.
     */
    private float time;

    WeCardioUNPlus() {
        converter = new WeCardioUNPlusConverter();
        // Calls the detector with a zero sample and last argument 1 for 160, 200 and 320 Hz before
        // any data; calcHRValue later feeds it with last argument 0 at 320 Hz.
        QRSDetUtil.doQRSDet(SAMPLING / 2, 0, 1);
        QRSDetUtil.doQRSDet(SAMPLING * 5 / 8, 0, 1);
        QRSDetUtil.doQRSDet(SAMPLING, 0, 1);
        qrsDetCache = new QRSDetCache();
    }

    @Override
    public void disConnect(BleDevice bleDevice) {
        super.disConnect(bleDevice);
        // Only while a Holter loop is running does the Holter callback get onDataEnd with the
        // task's data code, and then the task is stopped.
        if (HolterTask.getInstance().isLoop()) {
            if (this.mBleHolterDataCallback != null)
                this.mBleHolterDataCallback.onDataEnd(HolterTask.getInstance().getDataCode());
            HolterTask.getInstance().quit();
        }
    }

    @Override
    public byte[] getRecordData(DataProvider dataProvider) {
        // Builds the record once by laying each PART_ONE packet at a 24-byte stride and caches it
        // on the provider, so later calls return that stored array; a packet longer than 24 bytes
        // makes arraycopy throw, and a shorter one leaves zero bytes in its slot.
        if (dataProvider == null) return null;
        if (dataProvider.getRecordData() == null) {
            List<byte[]> datas = dataProvider.getDatas().get(PART_ONE);
            if (datas == null) return null;
            int len = datas.size();
            byte[] aData = new byte[len * 24];
            for (int i = 0; i < len; i++) {
                byte[] data = datas.get(i);
                System.arraycopy(data, 0, aData, i * 24, data.length);
            }
            dataProvider.setRecordData(aData);
        }
        return dataProvider.getRecordData();
    }

    @Override
    public void getData(@NonNull DataProvider dataProvider, BleDevice bleDevice, final TorvovikBleDataCallback callback, boolean keepProgress) {
        getData(dataProvider, bleDevice, callback, keepProgress, PART_ONE);
    }

    @Override
    public void getData(@NonNull final DataProvider dataProvider, final BleDevice bleDevice, final TorvovikBleDataCallback callback, final boolean keepProgress, int partOne) {
        // Resets the sequence, cache and battery state, so a new subscription never flushes
        // packets left over from an earlier one.
        cacheClear();
        BleManager.getInstance().notify(bleDevice,
                UUIDUtil.getUUID(ECG_SUUID).toString(),
                UUIDUtil.getUUID(ECG_CUUID).toString(),
                new BleNotifyCallback() {

                    @Override
                    public void onNotifySuccess() {
                        if (!keepProgress) WeCardioUNPlus.this.time = 0;
                        callback.onDataSuccess();
                    }

                    @Override
                    public void onNotifyFailure(BleException e) {
                        callback.onDataFailure(e);
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        // parse returns the 24 decoded bytes for an ECG packet and null for a
                        // battery packet; toHeartData decodes the same packet again as ints for
                        // the QRS detector.
                        byte[] ecgData = parse(dataProvider, data, callback);

                        int[] hrs = toHeartData(data);
                        if (hrs != null)
                            calcHRValue(hrs);

                        if (ecgData != null) {
                            time += 0.0375F;
                            callback.onDataProgress(time);
                            // Samples are marked as recorded only once more than prepareDuration
                            // seconds have passed and keepData is set.
                            converter.convert(dataProvider, ecgData, 1, time > prepareDuration && keepData);
                        }
                    }
                });
    }

    /**
     * Packs each sample low byte first into two bytes; samples are 13-bit, so the high byte is at
     * most 0x1F.
     */
    private byte[] getPoint(int[] pointss) {
        byte[] pointSS = new byte[pointss.length * 2];
        for (int i = 0; i < pointss.length; i++) {
            pointSS[i * 2] = (byte) (pointss[i] & 0xff);
            pointSS[i * 2 + 1] = (byte) ((pointss[i] >> 8) & 0xff);
        }
        return pointSS;
    }

    private int[] getPoints(byte[] ecg) {
        int[] points = new int[ecg.length / 2];
        for (int j = 0; j < ecg.length / 2; j++) {
            points[j] = ByteUtil.getPointForLE(ecg[j * 2], ecg[j * 2 + 1]);
        }
        return points;
    }

    private static boolean IsInit = false;

    byte[] debugData = null;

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

    private byte[] parse(DataProvider dataProvider, byte[] data, TorvovikBleDataCallback callback) {
        byte[] temp = new byte[24];
        byte[] zip;
        short[] ubytes;
        zip = data;

        ubytes = new short[zip.length];
        for (int k = 0; k < zip.length; k++) {
            ubytes[k] = (short) (zip[k] & 0xff);
        }

        // Bit 7 of byte 0 clear marks an ECG packet, and bits 4..6 hold its sequence number.
        if (((ubytes[0] >> 7) & 0x1) == 0) {
            int curNum = (ubytes[0] >> 4) & 0x7;
            boolean isLost = false;
            int lostNum = -1;
            // A gap exists when curNum is not last+1 mod 8; for example last=2 and cur=5 give
            // 5-2-1 = 2 lost packets, and a run of eight lost packets looks like no gap.
            if (mLastNum != -1 && curNum != (mLastNum + 1) % 8) {
                isLost = true;
                if (mLastNum > curNum) {
                    // Wraparound case. With last=6 and cur=1, this gives 1-6+8-1=2, which matches
                    // packets 7 and 0. The non-wrapping branch gives cur-last-1, the number of
                    // skipped packets.
                    lostNum = curNum - mLastNum + 8 - 1;
                } else {
                    lostNum = curNum - mLastNum - 1;
                }
            }
            mLastNum = curNum;

            int[] pos = parserHeartData(ubytes);
            byte[] pointSS = getPoint(pos);
            // Each missing packet is cached as 24 zero bytes ahead of the current one, so gaps
            // keep their length in time.
            if (isLost) {
                for (int i = 0; i < lostNum; i++) {
                    ecgCache.put(cacheCounter, getZeroBytes(pointSS.length));
                    cacheCounter++;
                }
            }
            ecgCache.put(cacheCounter, pointSS);
            cacheCounter++;
            return pointSS;
        } else {
            if (((ubytes[0] >> 7) & 0x1) == 1) {
                // bat[1] is the device's battery-packet counter, and next is the counter expected
                // if none were missed, wrapping from 255 to 0.
                int[] bat = parserBatteryData(ubytes);
                int next = 0;
                if (mBatCache != null) {
                    next = mBatCache[1] + 1;
                    next = next % 256;
                }
                // Each battery step is taken to span 48 ECG packets, which is 1.8 s at 0.0375 s
                // each.
                int counter = 48;
                // A battery packet was skipped, and dif is the packet count expected since the
                // previous one; for example prev=255 and cur=1 give (1+256-255)*48 = 96.
                if (mBatCache != null && bat[1] != next) {
                    int difTemp;
                    if (bat[1] < mBatCache[1]) {
                        // The wrap adds 256, so a jump across zero counts as a modulo-256
                        // difference.
                        difTemp = (bat[1] + 256) - mBatCache[1];
                    } else {
                        difTemp = bat[1] - mBatCache[1];
                    }
                    int dif = difTemp * counter;
                    // When the cache holds exactly dif packets all of them are flushed; otherwise
                    // exactly dif are written, cached ones first and then 24-byte zero packets,
                    // and cached packets beyond dif are dropped.
                    if (dif == cacheCounter) {
                        for (int j = 0; j < cacheCounter; j++) {
                            dataProvider.addData(ecgCache.get(j), PART_ONE);
                            callback.onDataChanged(ecgCache.get(j));
                        }
                    } else {
                        for (int j = 0; j < dif; j++) {
                            if (j < cacheCounter) {
                                dataProvider.addData(ecgCache.get(j), PART_ONE);
                                callback.onDataChanged(ecgCache.get(j));
                            } else {
                                byte[] zeroBytes = getZeroBytes(temp.length);
                                dataProvider.addData(zeroBytes, PART_ONE);
                                callback.onDataChanged(zeroBytes);
                            }
                        }
                    }
                } else {
                    // With no earlier battery packet, everything cached is flushed as it is; after
                    // an in-order one exactly 48 are written, zero-padded or cut in the same way.
                    if (mBatCache == null) counter = cacheCounter;
                    for (int j = 0; j < counter; j++) {
                        if (j < cacheCounter) {
                            dataProvider.addData(ecgCache.get(j), PART_ONE);
                            callback.onDataChanged(ecgCache.get(j));
                        } else {
                            byte[] zeroBytes = getZeroBytes(temp.length);
                            dataProvider.addData(zeroBytes, PART_ONE);
                            callback.onDataChanged(zeroBytes);
                        }
                    }
                }
                // cacheClear also nulls mBatCache and resets mLastNum, so the new battery state
                // must be stored after it, and the sequence check restarts with the next ECG
                // packet.
                cacheClear();
                mBatCache = bat;
                if (mBatteryCallback != null)
                    mBatteryCallback.onSuccess(mBatCache[0]);
                return null;
            }
        }
        return null;
    }

    private byte[] getZeroBytes(int len) {
        byte[] zeroBytes = new byte[len];
        Arrays.fill(zeroBytes, ((byte) 0));
        return zeroBytes;
    }

    private void cacheClear() {
        mBatCache = null;
        cacheCounter = 0;
        ecgCache.clear();
        mLastNum = -1;
    }

    /**
     * The level is the low seven bits of byte 0, since bit 7 is the battery-packet flag, and the
     * counter is byte 1.
     */
    private int[] parserBatteryData(short[] data) {
        int[] temp = new int[2];
        temp[0] = data[0] & 0x7f;
        temp[1] = data[1];
        return temp;
    }

    /**
     * Bits are numbered from bit 7 of byte 0 onward, so bit i is bit 7-i%8 of byte i/8. Bits 4..15
     * give one extra bit per sample, used as bit 12. From bit 16, six 3-byte groups each give two
     * samples and reach byte 19, so a packet must hold at least 20 bytes.
     */
    private int[] parserHeartData(short[] data) {
        byte[] pX = new byte[POINTS_EACH_RECEIVED];
        for (int i = 4, j = 0; i <= 15; i++, j++) {
            pX[j] = (byte) ((data[getBytesIndex(i)] >> (7 - getOffset(i))) & 0x1);
        }
        int[] pos = new int[POINTS_EACH_RECEIVED];
        // 每3个字节存2个点：低8位各占1字节，中间字节的高/低4位分别为两点的第8~11位
        for (int i = 16, j = 0; i <= 159; i = i + 24, j = j + 2) {
            int bottomBit = data[getBytesIndex(i)];
            int midBit = (data[getBytesIndex(i + 8)] >> 4) & 0xf;
            int topBit = data[getBytesIndex(i + 8)] & 0xf;

            // Worked: bytes 0x34, 0xA5 and 0x12 with extra bits 1 and 0 give 0x34|0xA<<8|1<<12 =
            // 0x1A34 and 0x12|0x5<<8 = 0x512.
            pos[j] = (bottomBit) | (midBit << 8) | (pX[j] << 12);
            pos[j + 1] = (data[getBytesIndex(i + 16)]) | (topBit << 8) | (pX[j + 1] << 12);
        }
        return pos;
    }

    /**
     * Sample index of the previous QRS detection, which stays 0 until the first one;
     * currentOffsetPoint counts every sample fed to the detector and is never reset.
     */
    private int preOffsetPoint = 0;
    private int currentOffsetPoint = 0;

    /**
     * Feeds each sample to the detector. On every detection after the first, the heart rate comes
     * from the sample distance since the previous detection, passes through qrsDetCache, and the
     * polled value goes to the listener. The listener is read once into a local before the null
     * check and the call.
     */
    public void calcHRValue(int[] voltageADs) {
        if (voltageADs != null) {
            for (int i = 0; i < voltageADs.length; i++) {
                int voltageAD = voltageADs[i];
                int flag = QRSDetUtil.doQRSDet(SAMPLING, voltageAD, 0);
                currentOffsetPoint++;
                if (flag != 0) {
                    if (preOffsetPoint != 0) {
                        int alValue = (int) QRSDetUtil.getHRValueFromPoint(SAMPLING, preOffsetPoint, currentOffsetPoint);
                        qrsDetCache.add(alValue);
                        int result = qrsDetCache.poll();
                        HeatRateListener heatRateListener = listener;
                        if (heatRateListener != null) {
                            heatRateListener.onReceiver(result);
                        }
                    }
                    preOffsetPoint = currentOffsetPoint;
                }
            }
        }
    }

    /**
     * Returns the same 12 samples that parse decodes for an ECG packet, as ints, or null for a
     * battery packet, and keeps no state.
     */
    private int[] toHeartData(byte[] data) {
        short[] ubytes;
        ubytes = new short[data.length];
        for (int k = 0; k < data.length; k++) {
            ubytes[k] = (short) (data[k] & 0xff);
        }

        if (((ubytes[0] >> 7) & 0x1) == 0) {
            return parserHeartData(ubytes);
        } else {
            return null;
        }
    }

    /**
     * Restores only converter, keepData and prepareDuration, in the order writeToParcel writes
     * them; caches, callbacks and time start fresh, and the detector setup from the default
     * constructor is repeated.
     */
    protected WeCardioUNPlus(Parcel in) {
        converter = in.readParcelable(IConverter.class.getClassLoader());
        keepData = in.readByte() != 0;
        prepareDuration = in.readInt();
        QRSDetUtil.doQRSDet(SAMPLING / 2, 0, 1);
        QRSDetUtil.doQRSDet(SAMPLING * 5 / 8, 0, 1);
        QRSDetUtil.doQRSDet(SAMPLING, 0, 1);
        qrsDetCache = new QRSDetCache();
    }


    // Byte数据
    private static byte getBytesIndex(int index) {
        // Maps a bit position to the byte that holds it, 8 bits per byte.
        if (index == 0) return 0;
        return (byte) (index / 8);
    }

    // Bit数据
    public static byte getOffset(int index) {
        // Position of the bit within its byte; parserHeartData counts it from the most significant
        // bit.
        return (byte) (index % 8);
    }

    private TorvovikBleHolterDataCallback mBleHolterDataCallback;

    @Override
    public void getDataHolter(@NonNull final DataProvider dataProvider, BleDevice bleDevice, final TorvovikBleHolterDataCallback callback,
                              final String holterPath, final boolean keepProgress) {
        // Stored so disConnect can end the recording through this callback.
        this.mBleHolterDataCallback = callback;
        HolterTask.getInstance().init(new File(holterPath), bleDevice, this);
        cacheClear();
        BleManager.getInstance().notify(
                bleDevice,
                UUIDUtil.getUUID(ECG_SUUID).toString(),
                UUIDUtil.getUUID(ECG_CUUID).toString(),
                new BleNotifyCallback() {

                    @Override
                    public void onNotifySuccess() {
                        if (!keepProgress) WeCardioUNPlus.this.time = 0;
                        callback.onDataSuccess(holterPath);
                    }

                    @Override
                    public void onNotifyFailure(BleException e) {
                        callback.onDataFailure(e);
                        // The Holter file is deleted when subscribing fails.
                        FileUtil.deleteFile(holterPath);
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        byte[] ecgData = parse(dataProvider, data, callback);

                        int[] hrs = toHeartData(data);
                        if (hrs != null)
                            calcHRValue(hrs);

                        if (ecgData != null) {
                            // Each decoded ECG packet also goes to HolterTask, and converter
                            // output is never marked as recorded on this path.
                            HolterTask.getInstance().add(ecgData);
                            time += 0.0375F;
                            callback.onDataProgress(time);
                            converter.convert(dataProvider, ecgData, 1, false);
                        }
                    }
                });
    }

    private BatteryCallback mBatteryCallback;

    @Override
    public void getBattery(BleDevice bleDevice, final BatteryCallback callback) {
        // Saved so parse reports every later battery packet; after 500 ms on the main thread, the
        // check reports the last level seen, or an error if none arrived.
        mBatteryCallback = callback;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mBatCache == null) {
                    callback.onError(new OtherException("not receive battery!!!"));
                } else {
                    callback.onSuccess(mBatCache[0]);
                }
            }
        }, 500);
    }

    @Override
    @DrawableRes
    public int getDeviceIcon() {
        return R.drawable.ic_device_wecardio_un;
    }


    public void getBleDeviceCode(BleDevice bleDevice, final TorvovikBleDataCallback callback) {
        BleManager.getInstance().notify(bleDevice,
                UUIDUtil.getUUID(ECG_SUUID_MD5).toString(),
                UUIDUtil.getUUID(ECG_CUUID_MD5).toString(),
                new BleNotifyCallback() {
                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        callback.onDataChanged(data);
                    }

                    @Override
                    public void onNotifySuccess() {
                        callback.onDataSuccess();
                    }

                    @Override
                    public void onNotifyFailure(BleException e) {
                        callback.onDataFailure(e);
                    }
                });
    }

    /**
     * Writes the code to the FFA2 characteristic, sized to 16 bytes by ByteUtil.completeByteArray,
     * and on success subscribes to the same characteristic so the device's reply reaches
     * callback.onDataChanged.
     */
    public void sendMD5(final BleDevice bleDevice, String code, final TorvovikBleDataCallback callback) {
        BleManager.getInstance().write(bleDevice,
                UUIDUtil.getUUID(ECG_SUUID_MD5).toString(),
                UUIDUtil.getUUID(ECG_CUUID_MD5).toString(),
                ByteUtil.completeByteArray(16, (code).getBytes()),
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        getBleDeviceCode(bleDevice, callback);
                    }

                    @Override
                    public void onWriteFailure(BleException e) {
                        callback.onDataFailure(e);
                    }
                });
    }

    @Override
    public void getDataCode(final BleDevice bleDevice, String dataCode, final TorvovikBleDataCallback callback) {
        if (!TextUtils.isEmpty(dataCode)) {
            // Sends characters 8..23 of the data code; a non-empty code shorter than 24 characters
            // makes substring throw.
            sendMD5(bleDevice, dataCode.substring(8, 24), callback);
        } else {
            callback.onDataFailure(new OtherException("No data code"));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order must match the Parcel constructor.
        dest.writeParcelable(converter, flags);
        dest.writeByte(this.keepData ? (byte) 1 : (byte) 0);
        dest.writeInt(this.prepareDuration);
    }

    public static final Parcelable.Creator<WeCardioUNPlus> CREATOR = new Parcelable.Creator<WeCardioUNPlus>() {
        @Override
        public WeCardioUNPlus createFromParcel(Parcel source) {
            return new WeCardioUNPlus(source);
        }

        @Override
        public WeCardioUNPlus[] newArray(int size) {
            return new WeCardioUNPlus[size];
        }
    };

}
