/*
 * Drives a blood-pressure cuff over BLE through the shared BleManager. getData subscribes to
 * notifications on service 0xFFB0, characteristic 0xFFB2, and passes each packet to a
 * BloodPressureConverter before handing the raw bytes to the caller's callback. write sends a
 * start or end command frame to the same characteristic. The converter and the keepData flag are
 * the state carried through parceling.
 */
package com.torvovik.device;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.DrawableRes;

import com.torvovik.ble.callback.TorvovikBleDataCallback;
import com.torvovik.ble.callback.TorvovikBleWriteCallback;
import com.torvovik.blecore.BleManager;
import com.torvovik.blecore.R;
import com.torvovik.blecore.callback.BleNotifyCallback;
import com.torvovik.blecore.callback.BleWriteCallback;
import com.torvovik.blecore.data.BleDevice;
import com.torvovik.blecore.exception.BleException;
import com.torvovik.util.UUIDUtil;

/**
 * Blood pressure class.
 */

class BloodPressure extends SimpleTorvovikDevice {

    /**
     * Short 16-bit identifiers that UUIDUtil.getUUID expands to full UUID strings for every BLE
     * call.
     */
    protected final int PRESSURE_SUUID = 0xFFB0;
    protected final int PRESSURE_CUUID = 0xFFB2;

    /**
     * Fixed frames that write sends unchanged for command codes 1 and 2.
     */
    private final byte[] START_MEASURE_COMMOND = new byte[]{(byte) 0xFF, (byte) 0xFA, 0x04, (byte) 0xA5, 0x01, (byte) 0xA0};
    private final byte[] END_MEASURE_COMMOND = new byte[]{(byte) 0xFF, (byte) 0xFA, 0x04, (byte) 0xA8, 0x01, (byte) 0xA3};


    public BloodPressure() {
        // Each instance creates its own converter, so decoding state belongs to this device
        // object.
        converter = new BloodPressureConverter();
    }

    @Override
    public void getData(@NonNull final DataProvider dataProvider, BleDevice bleDevice, final TorvovikBleDataCallback dataCallback, boolean keepData) {
        // Notifications are enabled first; onNotifySuccess only signals that the subscription
        // worked, and data then arrives through onCharacteristicChanged.
        BleManager.getInstance().notify(bleDevice, UUIDUtil.getUUID(PRESSURE_SUUID).toString(), UUIDUtil.getUUID(PRESSURE_CUUID).toString(), new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                dataCallback.onDataSuccess();
            }

            @Override
            public void onNotifyFailure(BleException exception) {
                dataCallback.onDataFailure(exception);
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                // The converter reads the keepData field, not this method's keepData argument, and
                // it runs before the callback sees the bytes.
                converter.convert(dataProvider, data, 0, BloodPressure.this.keepData);
                dataCallback.onDataChanged(data);
            }
        });
    }

    @Override
    public void getDataCode(BleDevice bleDevice, String serviceUUID, TorvovikBleDataCallback dataCallback) {

    }

    @Override
    @DrawableRes
    public int getDeviceIcon() {
        return R.drawable.ic_device_blood_pressure;
    }

    @Override
    public String getName() {
        return "MEDXING-NIBP";
    }

    @Override
    public int getPassageNumbers() {
        return 0;
    }

    @Override
    public int getSampling() {
        return 0;
    }

    @Override
    public void write(BleDevice bleDevice, int commond, final TorvovikBleWriteCallback writeCallback) {
        byte[] data;
        // Codes 1 and 2 map to the start and end frames; any other code returns without writing
        // and without calling writeCallback.
        switch (commond) {
            case 1:
                data = START_MEASURE_COMMOND;
                break;
            case 2:
                data = END_MEASURE_COMMOND;
                break;
            default:
                return;
        }
        BleManager.getInstance().write(bleDevice, UUIDUtil.getUUID(PRESSURE_SUUID).toString(), UUIDUtil.getUUID(PRESSURE_CUUID).toString(), data, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                writeCallback.onWriteSuccess(current, total, justWrite);
            }

            @Override
            public void onWriteFailure(BleException exception) {
                writeCallback.onWriteFailure(exception);
            }
        });
    }

    @Override
    public int getADUnit() {
        return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here, converter and then a one-byte boolean, must match the Parcel
        // constructor.
        dest.writeParcelable(this.converter, flags);
        dest.writeByte(this.keepData ? (byte) 1 : (byte) 0);
    }

    protected BloodPressure(Parcel in) {
        // The converter is read with the IConverter class loader, and the CREATOR of its concrete
        // class rebuilds it.
        this.converter = in.readParcelable(IConverter.class.getClassLoader());
        this.keepData = in.readByte() != 0;
    }

    public static final Parcelable.Creator<BloodPressure> CREATOR = new Parcelable.Creator<BloodPressure>() {
        @Override
        public BloodPressure createFromParcel(Parcel source) {
            return new BloodPressure(source);
        }

        @Override
        public BloodPressure[] newArray(int size) {
            return new BloodPressure[size];
        }
    };
}
