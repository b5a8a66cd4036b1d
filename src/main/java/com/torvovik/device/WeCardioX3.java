/*
 * Drives a single-channel ECG patch over BLE. It subscribes to the ECG, temperature and setting
 * characteristics, writes commands and Wi-Fi or server settings, and reports battery level and
 * rate values. ECG notifications go through parse, which decodes each 20-byte packet into 12
 * samples, zero-fills gaps in the 3-bit packet sequence and buffers them in ecgCache. A later
 * battery packet flushes that buffer to the DataProvider and callback, padding by its own counter,
 * and restarts the sequence check. The same samples are decoded again by toHeartData and fed one
 * at a time to the native QRS detector in calcHRValue, whose beat-to-beat values pass through
 * qrsDetCache to the listener.
 */
package com.torvovik.device;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.torvovik.ble.callback.BatteryCallback;
import com.torvovik.ble.callback.TorvovikBleDataCallback;
import com.torvovik.ble.callback.TorvovikBleWriteCallback;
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
import com.torvovik.util.UUIDUtil;

import java.util.Arrays;
import java.util.Map;

public class WeCardioX3 extends SimpleTorvovikDevice {

    /**
     * Fixed byte width of the Wi-Fi name and of the password in the settings payload, so that
     * payload is 32 bytes.
     */
    private static final int PARAMS_LENGTH = 16;

    // 心电数据包长度（160 bit）
    private static final int HEART_PACKAGE_LENGTH = 20;
    // 电量数据包最小长度
    private static final int BATTERY_PACKAGE_LENGTH = 2;

    /**
     * Samples per second, also passed to the QRS detector and used to turn packet counts into
     * seconds.
     */
    private final int SAMPLING = 320;
    private final int ADUNIT = 800;
    private final int PASSAGE_NUMBERS = 1;

    /**
     * 16-bit ids expanded by UUIDUtil into the service and characteristic of each channel: ECG
     * notifications, temperature notifications, and the setting channel that carries both commands
     * and their responses.
     */
    private final int ECG_SUUID = 0xFFB1;
    private final int ECG_CUUID = 0xFFB2;
    private final int TEMPERATURE_SUUID = 0xFFA1;
    private final int TEMPERATURE_CUUID = 0xFFA2;
    private final int SETTING_SUUID = 0xFFC1;
    private final int SETTING_CUUID = 0xFFC2;

    private final int PART_ONE = 1;

    private final int command_setting_uuid = 0x01;
    private final int command_setting_wifi = 0x03;
    private final int command_setting_server = 0x05;
    private final int command_setting_get_config = 0x07;

    /**
     * Samples carried by one ECG packet; a zero-filled packet is twice this many bytes, 24, to
     * match the output of getPoint.
     */
    private final int POINTS_EACH_RECEIVED = 12;

    /**
     * Seconds of signal received so far, advanced on each ECG-channel notification and compared
     * with prepareDuration to decide what the converter keeps.
     */
    private float time;

    /**
     * Last battery packet as {power, counter}, null until the first one arrives; getBattery reads
     * it.
     */
    private int[] mBatCache;
    /**
     * 3-bit sequence tag of the previous ECG packet, -1 when none has been seen since the last
     * battery packet, so the first packet after a flush is never counted as a gap.
     */
    private int mLastNum = -1;
    /**
     * Number of entries in ecgCache; keys run from 0 to cacheCounter - 1 without holes because
     * lost packets are stored as zeros.
     */
    private int cacheCounter;
    private SparseArray<byte[]> ecgCache = new SparseArray<>();

    // length = 2
    private final byte[] PACKAGE_HEADER = new byte[]{(byte) 0xA0, (byte) 0xA1};

    //QRSDet算法
    private int preOffsetPoint = 0;
    /**
     * Sample positions counted from the first sample fed to the detector; preOffsetPoint holds the
     * position of the last detected beat and stays 0 until the first one.
     */
    private int currentOffsetPoint = 0;


    /**
     * Calls the native detector once for each rate 160, 200 and 320 with a sample of 0 and a final
     * flag of 1, unlike the per-sample calls in calcHRValue, which pass 0; the Parcel constructor
     * repeats the same steps.
     */
    WeCardioX3() {
        converter = new WeCardioX3Converter();
        QRSDetUtil.doQRSDet(160, 0, 1);
        QRSDetUtil.doQRSDet(200, 0, 1);
        QRSDetUtil.doQRSDet(320, 0, 1);
        qrsDetCache = new QRSDetCache();
    }

    /**
     * Empties the ECG buffer and forgets the last sequence tag and battery packet; parse stores
     * the new battery packet right after calling this.
     */
    private void cacheClear() {
        mBatCache = null;
        cacheCounter = 0;
        ecgCache.clear();
        mLastNum = -1;
    }

    /**
     * Command frames carry only the header and the command code, with no contents.
     */
    private byte[] createCommandBytes(int command) {
        return createParamsBytes(PACKAGE_HEADER, command, null);
    }

    @Override
    public String getName() {
        return "WeCardio X3";
    }

    @Override
    public int getSampling() {
        return SAMPLING;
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
    public int getDeviceIcon() {
        return R.drawable.ic_device_wecardio_x3;
    }

    @Override
    public void getTemperatureData(BleDevice bleDevice, final TorvovikBleDataCallback callback) {
        // Temperature notifications are handed to the callback raw, without decoding.
        BleManager.getInstance().notify(bleDevice,
                UUIDUtil.getUUID(TEMPERATURE_SUUID).toString(),
                UUIDUtil.getUUID(TEMPERATURE_CUUID).toString(),
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        android.util.Log.d("Tiger", "温度监听成功onNotifySuccess");
                        callback.onDataSuccess();
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        android.util.Log.d("Tiger", "温度监听失败onNotifySuccess");
                        callback.onDataFailure(exception);
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        callback.onDataChanged(data);
                    }
                });
    }

    @Override
    public void getData(@NonNull final DataProvider dataProvider,
                        final BleDevice bleDevice,
                        final TorvovikBleDataCallback callback, final boolean sideForward) {
        getData(dataProvider, bleDevice, callback, sideForward, 11);
    }

    /**
     * 监听设置通道的响应，只打印日志
     */
    @Override
    public void notify(BleDevice bleDevice, final TorvovikBleDataCallback callback) {
        BleManager.getInstance().notify(bleDevice,
                UUIDUtil.getUUID(SETTING_SUUID).toString(),
                UUIDUtil.getUUID(SETTING_CUUID).toString(),
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        android.util.Log.d("Tiger", "setting监听成功");
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        android.util.Log.d("Tiger", "setting监听失败");
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        android.util.Log.d("Tiger", "setting 响应:  " + Arrays.toString(data));
                    }
                });
    }

    @Override
    public void write(BleDevice bleDevice, int command, final TorvovikBleWriteCallback callback) {
        // The device's reply arrives on the setting subscription made by notify, which only logs
        // it.
        BleManager.getInstance().write(bleDevice,
                UUIDUtil.getUUID(SETTING_SUUID).toString(),
                UUIDUtil.getUUID(SETTING_CUUID).toString(),
                createCommandBytes(command),
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        android.util.Log.d("Tiger", "写入命令成功: " + Arrays.toString(justWrite));
                        callback.onWriteSuccess(current, total, justWrite);
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        android.util.Log.d("Tiger", "写入命令失败 ");
                        callback.onWriteFailure(exception);
                    }
                });
    }

    @Override
    public void getData(@NonNull final DataProvider dataProvider,
                        final BleDevice bleDevice, final TorvovikBleDataCallback callback,
                        final boolean sideForward, int frameCount) {
        // Each ECG-channel notification is handled in this order: elapsed time, decoding and
        // buffering in parse, beat detection, then live conversion. parse returns bytes only for
        // ECG packets, so battery packets skip the converter, and the converter's keep flag stays
        // false until time passes prepareDuration.
        BleManager.getInstance().notify(bleDevice,
                UUIDUtil.getUUID(ECG_SUUID).toString(),
                UUIDUtil.getUUID(ECG_CUUID).toString(),
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        android.util.Log.d("Tiger", "心电数据监听成功 onNotifySuccess  ");
                        callback.onDataSuccess();
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        callback.onDataFailure(exception);
                        android.util.Log.d("Tiger", "心电数据监听失败 onNotifySuccess  ");
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        // Each notification adds 12 / 320 = 0.0375 s, whether it carries ECG or
                        // battery data.
                        time += (float) POINTS_EACH_RECEIVED / SAMPLING;
                        callback.onDataProgress(time);
                        byte[] guide = parse(dataProvider, data, callback);
                        // Decodes the packet a second time for the detector; null for battery or
                        // short packets.
                        int[] arr = toHeartData(data);
                        if (arr != null) {
                            calcHRValue(arr);
                        }
                        if (guide != null) {
                            converter.convert(dataProvider, guide, PASSAGE_NUMBERS, time > prepareDuration && keepData);
                        }
                    }
                });
    }


    // 设置蓝牙参数
    @Override
    public void setDeviceParameter(BleDevice bleDevice, Map<String, String> params, final TorvovikBleWriteCallback callback) {
        // 根据Wifi账号密码连接指定热点
        setDeviceParameter(bleDevice, params, 3, callback);
    }

    /**
     * Reads the fields in the order writeToParcel writes them; time, caches and detector positions
     * are not stored and start fresh.
     */
    protected WeCardioX3(Parcel in) {
        converter = in.readParcelable(IConverter.class.getClassLoader());
        keepData = in.readByte() != 0;
        prepareDuration = in.readInt();
        QRSDetUtil.doQRSDet(160, 0, 1);
        QRSDetUtil.doQRSDet(200, 0, 1);
        QRSDetUtil.doQRSDet(320, 0, 1);
        qrsDetCache = new QRSDetCache();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(converter, flags);
        dest.writeByte(keepData ? (byte) 1 : (byte) 0);
        dest.writeInt(prepareDuration);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<WeCardioX3> CREATOR = new Parcelable.Creator<WeCardioX3>() {
        @Override
        public WeCardioX3 createFromParcel(Parcel in) {
            return new WeCardioX3(in);
        }

        @Override
        public WeCardioX3[] newArray(int size) {
            return new WeCardioX3[size];
        }
    };

    /**
     * 数据接收部分
     */

    private static byte getBytesIndex(int index) {
        // Bit index to byte index: bits 0-7 are in byte 0, bits 8-15 in byte 1 and so on; index 0
        // gives the same 0 the division would.
        if (index == 0) return 0;
        return (byte) (index / 8);
    }

    /**
     * Bit position inside its byte counted from the most significant bit, e.g. bit 13 is at offset
     * 5 of byte 1.
     */
    public static byte getOffset(int index) {
        return (byte) (index % 8);
    }

    /**
     * Handles one notification and returns its 12 samples as 24 little-endian bytes for ECG
     * packets, or null for battery, empty or short packets. The top bit of the first byte selects
     * the packet type. ECG samples are not delivered here but buffered until the next battery
     * packet.
     */
    private byte[] parse(DataProvider dataProvider, byte[] soundForward, TorvovikBleDataCallback callback) {
        if (soundForward == null || soundForward.length == 0) {
            return null;
        }
        int[] arr;
        // Widens bytes to unsigned 0-255 so the shifts and masks below see no sign bits.
        short[] UCS = new short[soundForward.length];
        for (int i = 0; i < soundForward.length; i++) {
            UCS[i] = (short) (soundForward[i] & 0xff);
        }
        int flag = UCS[0] >> 7 & 1;
        byte[] guide = null;
        switch (flag) {
            // 心电
            case 0:
                if (UCS.length < HEART_PACKAGE_LENGTH) {
                    break;
                }
                // Bits 6-4 of the first byte are a 3-bit sequence tag cycling through 0-7.
                int tag = (UCS[0] >> 4 & 7);
                boolean pkgLost = false;
                int lostCount = -1;
                if (mLastNum != -1) {
                    // A gap in the sequence counts the missing packets. For example, last 2 and
                    // now 5 gives 5 - 2 - 1 = 2; last 6 and now 1 gives 1 - 6 + 7 = 2.
                    if (tag != (mLastNum + 1) % 8) {
                        pkgLost = true;
                        // A repeated tag fails the check above but gives lostCount -1, so no zeros
                        // are added.
                        if (mLastNum > tag) {
                            lostCount = tag - mLastNum + 7;
                        } else {
                            lostCount = tag - mLastNum - 1;
                        }
                    }
                }
                mLastNum = tag;
                arr = parserHeartData(UCS);
                guide = getPoint(arr);
                // Zero packets go in before the current one so the buffer keeps time order.
                if (pkgLost) {
                    // 包丢失,补数据
                    for (int i = 0; i < lostCount; i++) {
                        ecgCache.put(cacheCounter, getZeroBytes(guide.length));
                        cacheCounter++;
                    }
                }
                ecgCache.put(cacheCounter, guide);
                cacheCounter++;
                break;
            // 电量
            case 1:
                if (UCS.length < BATTERY_PACKAGE_LENGTH) {
                    break;
                }
                // Payload is the 7-bit power level and an 8-bit counter.
                arr = parserBatteryData(UCS);
                // When the counter skips, each counter step stands for 48 ECG packets: previous
                // 255 and now 2 gives (2 + 256 - 255) * 48 = 144 packets. Buffered packets are
                // sent up to that count and zeros fill the rest; if more were buffered, only the
                // first count are sent. A repeated counter gives a count of 0, so nothing is sent
                // and the clear below drops the buffer.
                if (mBatCache != null && arr[1] != ((mBatCache[1] + 1) % 256)) {
                    final int count = arr[1] < mBatCache[1] ? ((arr[1] + 0x100 - mBatCache[1]) * 48) : ((arr[1] - mBatCache[1]) * 48);
                    if (count == cacheCounter) {
                        // 全部收到 ， 不用填充
                        for (int i = 0; i < cacheCounter; i++) {
                            dataProvider.addData(ecgCache.get(i), PASSAGE_NUMBERS);
                            callback.onDataChanged(ecgCache.get(i));
                        }
                    } else {
                        //  有丢包，补零
                        for (int i = 0; i < count; i++) {
                            if (i < cacheCounter) {
                                dataProvider.addData(ecgCache.get(i), PASSAGE_NUMBERS);
                                callback.onDataChanged(ecgCache.get(i));
                            } else {
                                byte[] zeros = getZeroBytes(POINTS_EACH_RECEIVED * 2);
                                dataProvider.addData(zeros, PASSAGE_NUMBERS);
                                callback.onDataChanged(zeros);
                            }
                        }
                    }
                } else {
                    // On the first battery packet the whole buffer is sent as is; after a
                    // consecutive counter exactly 48 packets are sent, padded with zeros if fewer
                    // were buffered, with any beyond 48 left out.
                    int count = mBatCache == null ? cacheCounter : 48;
                    for (int i = 0; i < count; i++) {
                        if (i < cacheCounter) {
                            dataProvider.addData(ecgCache.get(i), PASSAGE_NUMBERS);
                            callback.onDataChanged(ecgCache.get(i));
                        } else {
                            byte[] zeros = getZeroBytes(POINTS_EACH_RECEIVED * 2);
                            dataProvider.addData(zeros, PASSAGE_NUMBERS);
                            callback.onDataChanged(zeros);
                        }
                    }
                }
                // Clearing also resets mLastNum, so the sequence check restarts with the next ECG
                // packet; mBatCache is set after the clear, which would otherwise leave it null.
                cacheClear();
                mBatCache = arr;
                break;
        }
        return guide;
    }

    private int[] parserBatteryData(short[] UCS) {
        // 去掉标识位 01111111
        short power = (short) (UCS[0] & 0x7F);
        short countTag = UCS[1];
        return new int[]{power, countTag};
    }

    /**
     * Unpacks a 20-byte ECG packet into 12 samples of 13 bits. Bits 4-15 of the packet hold one
     * high bit per sample, read most significant bit first. Bytes 2-19 form six groups of three:
     * the first byte plus the high nibble of the middle byte give the low 12 bits of one sample,
     * and the low nibble of the middle byte plus the third byte give those of the next.
     */
    private int[] parserHeartData(short[] UCS) {
        byte[] arr = new byte[12];
        int[] hearts = new int[12];
        int offset = 0;
        int index = 0;
        for (int i = 4; i <= 15; i++) {
            arr[index] = (byte) (UCS[getBytesIndex(i)] >> (7 - getOffset(i)) & 1);
            index++;
        }
        // i moves by 8 three times per pass, covering one three-byte group; passes start at bits
        // 16, 40, 64, 88, 112 and 136, reading bytes 2 to 19.
        for (int i = 16; i <= 159; i += 8) {
            int partA = UCS[getBytesIndex(i)];
            i += 8;
            int partB = (UCS[getBytesIndex(i)] >> 4) & 0x0F;
            int partC = (UCS[getBytesIndex(i)]) & 0x0F;
            // Example: high bit 1, first byte 0x34 and middle byte 0x5A give (1 << 12) | (0x5 <<
            // 8) | 0x34 = 0x1534.
            int fixedValue = ((arr[offset] << 12) | (partB << 8) | partA);
            hearts[offset] = fixedValue;
            offset++;
            i += 8;
            fixedValue = (arr[offset] << 12) | (partC << 8) | UCS[getBytesIndex(i)];
            hearts[offset] = fixedValue;
            offset++;
        }
        return hearts;
    }

    /**
     * Splits each value into two bytes, low byte first, giving 24 bytes for 12 samples; only the
     * low 16 bits are kept, which holds any 13-bit sample.
     */
    private byte[] getPoint(int[] arr) {
        byte[] guide = new byte[arr.length * 2];
        for (int i = 0; i < arr.length; i++) {
            guide[i * 2] = (byte) (arr[i] & 0xff);
            guide[i * 2 + 1] = (byte) ((arr[i] >> 8) & 0xff);
        }
        return guide;
    }

    private QRSDetCache qrsDetCache;

    //用于QRSDet算法
    private int[] toHeartData(byte[] soundForward) {
        if (soundForward == null || soundForward.length == 0) {
            return null;
        }
        short[] UCS = new short[soundForward.length];
        for (int i = 0; i < soundForward.length; i++) {
            UCS[i] = (short) (soundForward[i] & 0xff);
        }
        int flag = UCS[0] >> 7 & 1;
        switch (flag) {
            // 心电
            case 0:
                if (UCS.length < HEART_PACKAGE_LENGTH) {
                    return null;
                }
                return parserHeartData(UCS);
            // 电量
            case 1:
                break;
        }
        return null;
    }

    /**
     * Feeds samples to the native detector one at a time at 320 Hz. A nonzero return marks a beat
     * at currentOffsetPoint. From the second beat on, the value derived from the previous and
     * current beat positions is added to qrsDetCache, and the value polled back goes to the
     * listener if one is set.
     */
    public void calcHRValue(int[] arr) {
        if (arr != null) {
            for (int k = 0; k < arr.length; k++) {
                int ret = QRSDetUtil.doQRSDet(SAMPLING, arr[k], 0);
                currentOffsetPoint++;
                if (ret != 0) { //检测到QRS波
                    if (preOffsetPoint != 0) {//第一次检测到QRS波，仅供更新：preOffsetPoint
                        int fre = (int) QRSDetUtil.getHRValueFromPoint(
                                SAMPLING, preOffsetPoint, currentOffsetPoint);
                        qrsDetCache.add(fre);
                        int result = qrsDetCache.poll();
                        if (listener != null) {
                            listener.onReceiver(result);
                        }
                    }
                    // Set on every beat, the first included, so each new value spans a single beat
                    // interval.
                    preOffsetPoint = currentOffsetPoint;
                }
            }
        }
    }

    /**
     * Payload is 32 bytes, the Wi-Fi name fitted to 16 bytes at offset 0 and the password fitted
     * to 16 bytes at offset 16, framed with the header and command 0x03.
     */
    private byte[] getWifiBytes(String wifi, String pwd) {
        byte[] wifiName = ByteUtil.completeByteArray(PARAMS_LENGTH, wifi.getBytes());
        byte[] wifiPwd = ByteUtil.completeByteArray(PARAMS_LENGTH, pwd.getBytes());
        byte[] contents = Arrays.copyOf(wifiName, PARAMS_LENGTH * 2);
        System.arraycopy(wifiPwd, 0, contents, PARAMS_LENGTH, wifiPwd.length);
        return createParamsBytes(PACKAGE_HEADER, command_setting_wifi, contents);
    }

    private byte[] getServerBytes(String server) {
        // The server string's bytes are sent at their own length, with no fixed width.
        return createParamsBytes(PACKAGE_HEADER, command_setting_server, server.getBytes());
    }

    private byte[] getZeroBytes(int length) {
        byte[] guide = new byte[length];
        Arrays.fill(guide, (byte) 0);
        return guide;
    }

    /**
     * Maps a parameter index to a payload: 0x03 builds Wi-Fi bytes from the keys wifiUser and
     * wifiPwd, 0x05 builds server bytes from the key server, and 0x01 or any other index gives
     * null. The needed keys must be present, since getBytes is called on their values without a
     * null check.
     */
    private byte[] paramsToBytes(int index, Map<String, String> params) {
        if (index == 0x01) {
            return null;
        } else if (index == 0x03) {
            String wifi = params.get("wifiUser");
            String pwd = params.get("wifiPwd");
            return getWifiBytes(wifi, pwd);
        } else if (index == 0x05) {
            String server = params.get("server");
            return getServerBytes(server);
        }
        return null;
    }

    @Override
    public void setDeviceParameter(final BleDevice bleDevice, Map<String, String> params, int paramIndex, final TorvovikBleWriteCallback callback) {
        // The two-argument overload calls this with index 3, the Wi-Fi payload.
        BleManager.getInstance().write(bleDevice,
                UUIDUtil.getUUID(SETTING_SUUID).toString(),
                UUIDUtil.getUUID(SETTING_CUUID).toString(),
                paramsToBytes(paramIndex, params),
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        Log.d("Tiger", "onWriteSuccess: " + Arrays.toString(justWrite));
                        callback.onWriteSuccess(current, total, justWrite);
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Log.d("Tiger", "onWriteFailure");
                        callback.onWriteFailure(exception);
                    }
                });
    }


    @Override
    public void getBattery(BleDevice bleDevice, final BatteryCallback callback) {
        // Waits 500 ms on the main thread and then reports the power level of the last battery
        // packet, or an error if none has arrived. Nothing is sent to the device, so the value
        // changes only as parse handles battery packets.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mBatCache == null) {
                    callback.onError(new OtherException("not receive battery!!!"));
                    return;
                }
                int percent = mBatCache[0];
                callback.onSuccess(percent);
            }
        }, 500);
    }
}
