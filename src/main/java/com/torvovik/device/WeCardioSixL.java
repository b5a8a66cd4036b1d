/*
 * Streams a six-lead ECG device over BLE notifications and derives a running heart rate from it.
 * getData subscribes to one characteristic. Each notification advances an elapsed-time counter,
 * goes to the shared converter for channel points and battery level, and is decoded again by
 * getPoints so that calcHRValue can feed the samples to the native QRS detector. Only the
 * converter, keepData and prepareDuration survive parceling; detector state and time start fresh
 * in either constructor.
 */
package com.torvovik.device;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import com.torvovik.ble.callback.BatteryCallback;
import com.torvovik.ble.callback.TorvovikBleDataCallback;
import com.torvovik.blecore.BleManager;
import com.torvovik.blecore.R;
import com.torvovik.blecore.callback.BleNotifyCallback;
import com.torvovik.blecore.data.BleDevice;
import com.torvovik.blecore.exception.BleException;
import com.torvovik.jni.util.QRSDetCache;
import com.torvovik.jni.util.QRSDetUtil;
import com.torvovik.util.UUIDUtil;

public class WeCardioSixL extends SimpleTorvovikDevice {

    WeCardioSixL() {
        converter = new WeCardioSixLConverter();

        // Before any sample is fed, the detector is called with third argument 1 at each of the
        // rates 160, 200 and 320; calcHRValue later calls it with 0 at SAMPLING.
        QRSDetUtil.doQRSDet(160, 0, 1);
        QRSDetUtil.doQRSDet(200, 0, 1);
        QRSDetUtil.doQRSDet(320, 0, 1);

        qrsDetCache = new QRSDetCache();
    }

    private final int ECG_SUUID = 65457;
    private final int ECG_CUUID = 65458;
    private final int SAMPLING = 200;
    private final int ADUNIT = 840;
    private final int PASSAGE_NUMBERS = 6;
    private final int PART_ONE = 1;
    private static boolean IsInit = false;
    private final int POINTS_EACH_RECEIVED = 12;
    /**
     * Offsets count every sample fed since construction. 0 in preOffsetPoint means no reference
     * beat yet, which works because currentOffsetPoint is already at least 1 when the first beat
     * is seen.
     */
    private int preOffsetPoint = 0;
    private int currentOffsetPoint = 0;
    /**
     * Grows a fixed 0.06 per packet, battery packets included, and is compared with
     * prepareDuration to decide saving.
     */
    private float time;
    QRSDetCache qrsDetCache;

    /**
     * Decodes an ECG packet's 12 bit-packed samples as the converter does. A battery packet (top
     * bit of byte 0 set) carries no samples and gives null.
     */
    private int[] getPoints(byte[] bytes) {
        short[] data = new short[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (short) (bytes[i] & 0xFF);
        }
        if (((data[0] >> 7) & 0x01) != 0) {
            return null;
        }
        return ((WeCardioSixLConverter) converter).parserHeartData(data);
    }

    /**
     * Feeds each decoded value to the detector in packet order; a nonzero return marks a beat. The
     * rate comes from the sample gap between consecutive beats: beats at offsets 300 and 500 are
     * 200 samples, one second at 200 Hz, apart. The listener receives the value polled from
     * qrsDetCache, not the raw rate.
     */
    public void calcHRValue(int[] arr) {
        if (arr == null) {
            return;
        }

        for (int i = 0; i < arr.length; i++) {
            int s = QRSDetUtil.doQRSDet(SAMPLING, arr[i], 0);
            currentOffsetPoint++;

            if (s == 0)
                continue;

            // the first detected beat only sets the reference point
            if (preOffsetPoint == 0) {
                preOffsetPoint = currentOffsetPoint;
                continue;
            }

            float hr = QRSDetUtil.getHRValueFromPoint(SAMPLING, preOffsetPoint, currentOffsetPoint);

            qrsDetCache.add((int) hr);
            int value = qrsDetCache.poll();
            if (listener != null) {
                listener.onReceiver(value);
            }
            preOffsetPoint = currentOffsetPoint;
        }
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
    public void getDataCode(BleDevice bleDevice, String version, TorvovikBleDataCallback callback) {

    }

    @Override
    public void getBattery(BleDevice bleDevice, BatteryCallback callback) {
        // No request reaches the device here; the value is whatever the converter last parsed from
        // a battery packet, 0 until one arrives, and the callback runs on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int battery = ((WeCardioSixLConverter) converter).getBattery();
                callback.onSuccess(battery);
            }
        });
    }

    @Override
    public void getData(@NonNull final DataProvider dataProvider, BleDevice bleDevice, TorvovikBleDataCallback callback, final boolean keepProgress) {
        BleManager.getInstance().notify(
                bleDevice,
                UUIDUtil.getUUID(ECG_SUUID).toString(),
                UUIDUtil.getUUID(ECG_CUUID).toString(),
                new BleNotifyCallback() {

                    @Override
                    public void onNotifySuccess() {
                        if (!keepProgress) {
                            time = 0;
                        }
                        callback.onDataSuccess();
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        time += 0.06f;
                        callback.onDataProgress(time);
                        // Points are always passed on, but saving happens only when keepData is
                        // set and the preparation time has passed.
                        converter.convert(dataProvider, data, PART_ONE, keepData && time > prepareDuration);
                        // The packet is decoded a second time because convert returns nothing.
                        int[] arr = getPoints(data);
                        if (arr != null) {
                            calcHRValue(arr);
                        }
                        callback.onDataChanged(data);
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        callback.onDataFailure(exception);
                    }
                });
    }

    @Override
    public String getName() {
        return "WeCardio 6L";
    }

    @DrawableRes
    @Override
    public int getDeviceIcon() {
        return R.drawable.ic_device_wecardio_un;
    }

    public static final Parcelable.Creator<WeCardioSixL> CREATOR = new Parcelable.Creator<WeCardioSixL>() {
        @Override
        public WeCardioSixL createFromParcel(Parcel source) {
            return new WeCardioSixL(source);
        }

        @Override
        public WeCardioSixL[] newArray(int size) {
            return new WeCardioSixL[size];
        }
    };

    /**
     * Reads fields in the order writeToParcel writes them; heart-rate offsets and time restart
     * from zero.
     */
    protected WeCardioSixL(Parcel in) {
        converter = in.readParcelable(IConverter.class.getClassLoader());
        keepData = in.readByte() != 0;
        prepareDuration = in.readInt();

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
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(converter, flags);
        dest.writeByte(this.keepData ? (byte) 1 : (byte) 0);
        dest.writeInt(this.prepareDuration);
    }
}
