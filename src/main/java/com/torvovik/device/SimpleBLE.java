/*
 * Streams one-lead ECG from a BLE device by subscribing to notifications on the characteristic
 * built from ECG_CUUID under the service built from ECG_SUUID. Each packet goes two ways: it is
 * decoded into 16-bit points for a heart-rate pass, and the raw bytes go to the inherited
 * converter. In the heart-rate pass, each point is fed to the native QRSDetUtil detector, and the
 * gap between two detections becomes a rate. That rate is queued in qrsDetCache, and the value
 * polled back is handed to the listener. The time field accumulates progress across packets and,
 * with converter and keepData, is all the Parcelable form carries.
 */
package com.torvovik.device;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.DrawableRes;

import com.torvovik.ble.callback.TorvovikBleDataCallback;
import com.torvovik.blecore.BleManager;
import com.torvovik.blecore.R;
import com.torvovik.blecore.callback.BleNotifyCallback;
import com.torvovik.blecore.data.BleDevice;
import com.torvovik.blecore.exception.BleException;
import com.torvovik.jni.util.QRSDetCache;
import com.torvovik.jni.util.QRSDetUtil;
import com.torvovik.util.ByteUtil;
import com.torvovik.util.UUIDUtil;

class SimpleBLE extends SimpleTorvovikDevice {

    private final int SAMPLING = 200;

    private final int ADUNIT = 840;

    private final int PASSAGE_NUMBERS = 1;

    private final int ECG_SUUID = 0xFFB1;

    private final int ECG_CUUID = 0xFFB2;

    /**
     * Progress sent through onDataProgress; it grows by a fixed step per notification and is reset
     * only when a subscription succeeds with keepProgress false.
     */
    private float time;

    private final int PART_ONE = 1;

    private final int POINTS_EACH_RECEIVED = 10;

    /**
     * Sample count at the last detected beat; 0 means no beat seen yet, so the first detection
     * only records its position and reports nothing.
     */
    private int preOffsetPoint = 0;

    /**
     * Running count of samples fed to the detector; it is never reset, so beat positions keep
     * counting across repeated getData calls on the same instance.
     */
    private int currentOffsetPoint = 0;

    QRSDetCache qrsDetCache;


    /**
     * Calls QRSDetUtil.doQRSDet with three different first arguments and a third argument of 1
     * before any sample is processed, and only then creates the cache; calcHRValue later calls it
     * with SAMPLING and 0.
     */
    SimpleBLE() {
        converter = new WeCardioSTDConverter();
        QRSDetUtil.doQRSDet(160, 0, 1);
        QRSDetUtil.doQRSDet(200, 0, 1);
        QRSDetUtil.doQRSDet(320, 0, 1);
        qrsDetCache = new QRSDetCache();
    }

    @Override
    @DrawableRes
    public int getDeviceIcon() {
        return R.drawable.ic_device_wecardio_un;
    }

    @Override
    public void getDataCode(BleDevice bleDevice, String dataCode, TorvovikBleDataCallback callback) {

    }

    @Override
    public void getData(@NonNull final DataProvider dataProvider,
                        final BleDevice bleDevice, final TorvovikBleDataCallback callback, final boolean keepProgress) {
        BleManager.getInstance().notify(bleDevice, UUIDUtil.getUUID(ECG_SUUID).toString(), UUIDUtil.getUUID(ECG_CUUID).toString(), new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                // With keepProgress true the count continues from its earlier value, including one
                // restored from a Parcel.
                if (!keepProgress) {
                    time = 0;
                }
                callback.onDataSuccess();
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                // The raw packet is decoded for heart rate first, and the same undecoded bytes are
                // then given to the converter and the callback.
                int[] points = getPoints(data);
                if (points != null) {
                    calcHRValue(points);
                }
                converter.convert(dataProvider, data, PART_ONE, keepData);
                callback.onDataChanged(data);
                // 0.05 equals POINTS_EACH_RECEIVED (10) over SAMPLING (200); the step is fixed and
                // does not depend on how many points this packet held.
                time += 0.05f;
                callback.onDataProgress(time);
            }

            @Override
            public void onNotifyFailure(BleException exception) {
                callback.onDataFailure(exception);
            }
        });
    }

    /**
     * Bytes 2i and 2i+1 are joined through ByteUtil.getPointForLE; an odd trailing byte is
     * dropped, so a 21-byte packet yields 10 points.
     */
    private int[] getPoints(byte[] data) {
        int[] points = new int[data.length / 2];
        for (int i = 0; i < data.length / 2; i++) {
            points[i] = ByteUtil.getPointForLE(data[2 * i], data[2 * i + 1]);
        }
        return points;
    }


    /**
     * A nonzero detector result marks a beat. With beats at sample counts 40 and 200, the first
     * sets preOffsetPoint to 40, and the second calls getHRValueFromPoint(200, 40, 200) and then
     * moves the start to 200. The rate is truncated to int before it is cached, and the cache is
     * updated even when no listener is set.
     */
    public void calcHRValue(int[] points) {
        if (points != null) {
            for (int i = 0; i < points.length; i++) {
                int point = QRSDetUtil.doQRSDet(SAMPLING, points[i], 0);
                currentOffsetPoint++;
                if (point != 0) {
                    if (preOffsetPoint == 0) {
                        preOffsetPoint = currentOffsetPoint;
                    } else {
                        float hrValue = QRSDetUtil.getHRValueFromPoint(SAMPLING, preOffsetPoint, currentOffsetPoint);
                        preOffsetPoint = currentOffsetPoint;
                        qrsDetCache.add((int) hrValue);
                        int median = qrsDetCache.poll();
                        if (listener != null) {
                            listener.onReceiver(median);
                        }
                    }
                }
            }
        }
    }


    @Override
    public String getName() {
        return "SimpleBLE";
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
    public int describeContents() {
        return 0;
    }

    /**
     * Listener, prepareDuration and the beat counters are not written, so a restored instance
     * starts beat tracking from zero.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(this.time);
        dest.writeParcelable(this.converter, flags);
        dest.writeByte(this.keepData ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads fields in the order writeToParcel wrote them, then calls the detector before creating
     * a fresh qrsDetCache.
     */
    protected SimpleBLE(Parcel in) {
        this.time = in.readFloat();
        this.converter = in.readParcelable(IConverter.class.getClassLoader());
        this.keepData = in.readByte() != 0;
        QRSDetUtil.doQRSDet(160, 0, 1);
        QRSDetUtil.doQRSDet(200, 0, 1);
        QRSDetUtil.doQRSDet(200, 0, 1);
        qrsDetCache = new QRSDetCache();
    }

    public static final Parcelable.Creator<SimpleBLE> CREATOR = new Parcelable.Creator<SimpleBLE>() {
        @Override
        public SimpleBLE createFromParcel(Parcel source) {
            return new SimpleBLE(source);
        }

        @Override
        public SimpleBLE[] newArray(int size) {
            return new SimpleBLE[size];
        }
    };
}
