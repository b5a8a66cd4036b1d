/*
 * Drives one sensor over BLE by subscribing to a notification characteristic. Each ECG packet is
 * decoded into signed samples, thinned, and handed as little-endian bytes to the converter and the
 * caller; the same samples feed QRS detection, which reports a rate to the listener. Outgoing
 * commands are framed by createParamsBytes as header, command, length, payload and an XOR
 * checksum, and are written to a separate characteristic. Non-ECG notifications carrying the
 * battery command reach the callback stored by getBattery. Detection counters, the rate cache and
 * the progress time live on the instance and are not written to a Parcel.
 */
package com.torvovik.device;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.NonNull;

import com.torvovik.ble.callback.BatteryCallback;
import com.torvovik.ble.callback.TorvovikBleDataCallback;
import com.torvovik.ble.callback.TorvovikBleWriteCallback;
import com.torvovik.blecore.BleManager;
import com.torvovik.blecore.callback.BleNotifyCallback;
import com.torvovik.blecore.callback.BleWriteCallback;
import com.torvovik.blecore.data.BleDevice;
import com.torvovik.blecore.exception.BleException;
import com.torvovik.jni.util.QRSDetCache;
import com.torvovik.jni.util.QRSDetUtil;
import com.torvovik.util.ByteUtil;
import com.torvovik.util.UUIDUtil;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.GregorianCalendar;

public class MetaCor extends SimpleTorvovikDevice {

    /**
     * Passed as the sampling rate to QRS detection and returned by getSampling.
     */
    private final int SAMPLING = 200;
    private final int ADUNIT = 840;
    private final int PASSAGE_NUMBERS = 1;

    /**
     * Short ids are turned into UUID strings by UUIDUtil.getUUIDByMeta; commands go to
     * characteristic 0002 and notifications come from 0003, both under service 0001.
     */
    private final String WRITE_SUUID = "0001";
    private final String WRITE_CUUID = "0002";

    private final String ECG_SUUID = "0001";
    private final String ECG_CUUID = "0003";

    private final int POINTS_EACH_RECEIVED = 20;
    private final int PART_ONE = 1;

    /**
     * Every outgoing packet starts with these two bytes, and incoming packets are accepted only if
     * they start with them.
     */
    private final byte[] PACKAGE_HEADER = new byte[]{(byte) 0xA5, 0x5A};
    private final int COMMAND_SET_DATE = 0x51;
    private final int COMMAND_SET_STATUS = 0x60;
    /**
     * Command byte at index 2 of a notification that parseNotify routes to parseBattery.
     */
    private final int COMMAND_BATTERY = 0x40;
    private final int COMMAND_ECG_DATA = 0x01;

    /**
     * Progress value raised by 0.1 per notification of any kind, reported to onDataProgress and
     * compared with prepareDuration to decide keeping.
     */
    private float time;
    /**
     * Set by getBattery; parseBattery reports battery notifications through it.
     */
    private BatteryCallback mBatteryCallback;
    private QRSDetCache qrsDetCache;

    public static final int TYPE_COMMAND_SET_DATE = 0x01;
    public static final int TYPE_COMMAND_SET_STATUS = 0x02;

    public MetaCor() {
        converter = new MetaCorConverter();

        // Calls doQRSDet with mode PART_ONE and a zero sample for rates 160, 200 and 320 before
        // any sample is fed; calcHRValue later uses mode 0.
        QRSDetUtil.doQRSDet(160, 0, PART_ONE);
        QRSDetUtil.doQRSDet(SAMPLING, 0, PART_ONE);
        QRSDetUtil.doQRSDet(320, 0, PART_ONE);
        qrsDetCache = new QRSDetCache();
    }

    private byte[] createSetDateParamsBytes() {
        byte[] params = new byte[4];
        // Seconds since the epoch, truncated to int and sent least significant byte first; e.g.
        // 0x12345678 becomes 78 56 34 12.
        int timestamp = (int) (System.currentTimeMillis() / 1000);
        params[0] = (byte) (timestamp & 0xff);
        params[1] = (byte) ((timestamp >> 8) & 0xff);
        params[2] = (byte) ((timestamp >> 16) & 0xff);
        params[3] = (byte) ((timestamp >> 24) & 0xff);
        // Result is 9 bytes: 2 header bytes, command 0x51, length 4, 4 timestamp bytes and the
        // checksum.
        byte[] bytes = createParamsBytes(PACKAGE_HEADER, COMMAND_SET_DATE, params);
        return bytes;
    }

    private byte[] createSetDeviceStatusBytes() {
        byte[] params = new byte[2];
        params[0] = 1;
        // The second byte is derived from the first as 127 minus it, here 126.
        params[1] = (byte) (127 - params[0]);
        byte[] bytes = createParamsBytes(PACKAGE_HEADER, COMMAND_SET_STATUS, params);
        return bytes;
    }

    private byte[] getDateParamsBytes() {
        // Command one below set-date, 0x50, with no payload: a 5-byte packet whose length byte is
        // 0.
        return createParamsBytes(PACKAGE_HEADER, COMMAND_SET_DATE - 1, null);
    }

    private byte[] getDeviceStateBytes() {
        // Command one above set-status, 0x61, also without payload.
        return createParamsBytes(PACKAGE_HEADER, COMMAND_SET_STATUS + 1, null);
    }

    /**
     * Each sample becomes two bytes from getByteDataForLE, so n samples give 2n bytes, the form
     * MetaCorConverter.getPoints reads back.
     */
    private byte[] formatDatas(int[] arr) {
        byte[] datas = new byte[2 * arr.length];

        for (int i = 0, index=0; i < arr.length; i++) {
            byte[] temp = ByteUtil.getByteDataForLE(arr[i]);
            datas[index++] = temp[0];
            datas[index++] = temp[1];
        }

        return datas;
    }

    /**
     * Keeps positions 1 and 2 of every group of five, so 20 points give 8 (indices 1, 2, 6, 7, 11,
     * 12, 16, 17).
     */
    private int[] formatSampling(int[] arr) {
        int[] datas = new int[2 * arr.length / 5];

        for (int i = 0, index=0; i < arr.length / 5; i++) {

            datas[index++] = arr[i * 5 + 1];
            datas[index++] = arr[i * 5 + 2];

        }

        return datas;
    }


    /**
     * Requires at least 4 bytes so parseEcgData can read the length at index 3, plus the shared
     * header and command 0x01 at index 2.
     */
    private boolean isEcgPack(byte[] bytes) {
        if (bytes == null || bytes.length < 4) return false;
        boolean isMatchHead = bytes[0] == PACKAGE_HEADER[0] && bytes[1] == PACKAGE_HEADER[1] && bytes[2] == 0x01;
        return isMatchHead;

    }

    /**
     * Rebuilds a little-endian 32-bit seconds value and only logs it; each byte is masked because
     * Java sign-extends bytes when shifting, and 1000L widens the product to long so milliseconds
     * do not overflow int.
     */
    private void paraseTime(byte... time) {
        int j = (time[3] << 24) & 0xFF000000 |
                (time[2] << 16) & 0xFF0000 |
                (time[1] << 8) & 0xFF00 |
                (time[0]) & 0xFF;

        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(j * 1000L);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Log.d("MetaCor", "result:  " + dateFormat.format(calendar.getTime()));
    }

    private void parseBattery(byte[] values) {
        // Battery packets carry the percentage at index 4, after header, command and length.
        if (values.length < 5) return;
        byte battery = values[4];
        Log.d("MetaCor", "解析电量百分比:  " + battery);
        if (mBatteryCallback != null) {
            mBatteryCallback.onSuccess(battery);
        }
    }

    private int[] parseEcgData(byte[] bytes) {
        // Byte 3 is the length; one byte is subtracted and the rest count as two-byte points, e.g.
        // 41 gives 20 points, and Math.max keeps the count non-negative.
        int count = Math.max(0, ((bytes[3] & 0xff) - 1) / 2);
        int[] arr = new int[count];
        int index = 0;

        // Points start at index 5, so byte 4 is skipped; the bound length - 1 keeps bytes[i + 1]
        // in range, and if the packet is shorter than its length claims, the remaining entries
        // stay 0.
        for (int i = 5; i < bytes.length - 1 && index < count; i += 2) {
            int itemPoint = 3300 - ByteUtil.getPointForLE(bytes[i], bytes[i + 1]);
            // Multiplying by ADUNIT before dividing by 220 keeps integer division from truncating
            // small differences to 0.
            int AD = (itemPoint - 32768) * ADUNIT / 220;
            arr[index++] = AD;
        }

        return formatSampling(arr);
    }

    private void parseNotify(byte[] values) {
        // 解析电量
        if (values == null || values.length < 3) return;
        // Packets without the header are ignored, and any command other than battery falls through
        // to default.
        if (values[0] != PACKAGE_HEADER[0] || values[1] != PACKAGE_HEADER[1]) return;
        switch (values[2]) {
            case COMMAND_BATTERY:
                parseBattery(values);
                break;
            default:
                break;
        }
    }

    @Override
    protected byte[] createParamsBytes(byte[] headerBytes, int paramsCode, byte[] values) {
        // The frame is header, command, length, payload and one checksum byte, so its size is
        // header + 3 + payload; null values give length 0, and the length byte keeps only the low
        // 8 bits.
        int length = values != null ? values.length : 0;
        byte[] bytes = new byte[headerBytes.length + 1 + 1 + length + 1];
        //头
        System.arraycopy(headerBytes, 0, bytes, 0, headerBytes.length);
        int index = headerBytes.length + 0;
        //命令
        bytes[index++] = (byte) (paramsCode & 0xff);
        //数据长度
        bytes[index++] = (byte) (length & 0xff);
        //数据
        if (values != null) {
            System.arraycopy(values, 0, bytes, index, values.length);
            index += values.length;
        }
        //校验位
        int check = 0;
        // The loop covers every byte except the last, which is still 0, so the checksum is the XOR
        // of header, command, length and payload, stored at bytes.length - 1.
        for (int i = 0; i < bytes.length - 1; i++) {
            check ^= bytes[i];
        }
        bytes[index] = (byte) (check & 0xff);

        return bytes;
    }

    /**
     * Feeds each sample to doQRSDet in mode 0 and treats a non-zero result as a detection at
     * currentOffsetPoint. The first detection only records its position; each later one turns the
     * gap since the previous detection into a rate, passes it through qrsDetCache and gives the
     * polled value to the listener. Example: detections at samples 100 and 300 give a 200-sample
     * gap at fs 200.
     */
    public void calcHRValue(int[] arr) {
        if (arr == null) return;
        int fs = SAMPLING;

        for (int i = 0; i < arr.length; i++) {
            int r = QRSDetUtil.doQRSDet(fs, arr[i], 0);

            // Incremented before the check, so positions start at 1 and a preOffsetPoint of 0 can
            // only mean no detection yet.
            currentOffsetPoint++;

            if (r != 0 && preOffsetPoint != 0) {

                float hrValue = QRSDetUtil.getHRValueFromPoint(fs, preOffsetPoint, currentOffsetPoint);

                qrsDetCache.add((int) hrValue);

                int hr = qrsDetCache.poll();

                if (listener != null) listener.onReceiver(hr);
            }

            if (r != 0)
                preOffsetPoint = currentOffsetPoint;
        }

    }

    /**
     * Sample positions counted across all calls since construction; they are not parcelled, so a
     * restored instance starts over.
     */
    private int preOffsetPoint = 0;
    private int currentOffsetPoint = 0;


    @Override
    public void getBattery(BleDevice bleDevice, BatteryCallback callback) {
        Log.d("MetaCor", "调用电量接口 ");
        mBatteryCallback = callback;

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(0);
            }
        }, 500);

    }

    @Override
    public void write(BleDevice bleDevice, int type, TorvovikBleWriteCallback callback) {
        byte[] datas = null;
        if (type == TYPE_COMMAND_SET_DATE) {
            datas = createSetDateParamsBytes();
        } else if (type == TYPE_COMMAND_SET_STATUS) {
            datas = createSetDeviceStatusBytes();
        }
        BleManager.getInstance().write(bleDevice,
                UUIDUtil.getUUIDByMeta(WRITE_SUUID).toString(),
                UUIDUtil.getUUIDByMeta(WRITE_CUUID).toString(),
                datas,
                new BleWriteCallback() {
                    @Override
                    public void onWriteFailure(BleException exception) {
                        Log.d("MetaCor", type + "   MetaCor 写入失败  " + exception);
                        callback.onWriteFailure(exception);
                    }

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        Log.d("MetaCor", type + "   MetaCor 写入成功:  " + Arrays.toString(justWrite));
                        callback.onWriteSuccess(current, total, justWrite);
                    }

                });

    }


    public static final Parcelable.Creator<MetaCor> CREATOR = new Parcelable.Creator<MetaCor>() {
        @Override
        public MetaCor createFromParcel(Parcel in) {
            return new MetaCor(in);
        }

        @Override
        public MetaCor[] newArray(int size) {
            return new MetaCor[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match MetaCor(Parcel): converter, keepData as one byte, then
     * prepareDuration.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(converter, i);
        parcel.writeByte(keepData ? (byte) 0x1 : (byte) 0x0);
        parcel.writeInt(prepareDuration);
    }

    @Override
    public void getData(@NonNull DataProvider dataProvider, BleDevice bleDevice, final TorvovikBleDataCallback callback, boolean isHandlerData) {

        BleManager.getInstance().notify(bleDevice, UUIDUtil.getUUIDByMeta(ECG_SUUID).toString(),
                UUIDUtil.getUUIDByMeta(ECG_CUUID).toString(), new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        Log.d("MetaCor", "监听心电成功");
                        // Only a false isHandlerData restarts progress at 0; true continues from
                        // the previous time.
                        if (!isHandlerData) time=0;
                        callback.onDataSuccess();
                    }

                    @Override
                    public void onCharacteristicChanged(final byte[] data) {
                        // Incremented before the packet type is checked, so battery notifications
                        // also advance progress.
                        time += 0.1f;

                        callback.onDataProgress(time);

                        if (isEcgPack(data)) {
                            int[] arr = parseEcgData(data);
                            //数据转换
                            byte[] bytes = formatDatas(arr);
                            //计算心率
                            if (arr != null) {
                                calcHRValue(arr);
                            }
                            if (bytes != null) {
                                // Data is kept only when time has passed prepareDuration and
                                // keepData is set; e.g. with prepareDuration 3 roughly the first
                                // 30 notifications are not stored, and MetaCorConverter ignores
                                // the mode argument.
                                converter.convert(dataProvider, bytes, 0x01, !(time <= prepareDuration) && keepData);

                                callback.onDataChanged(bytes);
                            }
                        } else {
                            parseNotify(data);
                        }

                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        Log.d("MetaCor", "监听心电失败: " + exception);
                        callback.onDataFailure(exception);
                    }
                });
    }

    @Override
    public int getADUnit() {
        return ADUNIT;
    }

    @Override
    public String getName() {
        return "MetaCor";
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
     * Reads in the order writeToParcel writes; time, listener, battery callback and detection
     * counters are not restored, and detection is set up as in the default constructor.
     */
    protected MetaCor(Parcel in) {
        converter = in.readParcelable(IConverter.class.getClassLoader());
        keepData = in.readByte() != 0;
        prepareDuration = in.readInt();

        QRSDetUtil.doQRSDet(160, 0, PART_ONE);
        QRSDetUtil.doQRSDet(200, 0, PART_ONE);
        QRSDetUtil.doQRSDet(320, 0, PART_ONE);

        qrsDetCache = new QRSDetCache();
    }

}
