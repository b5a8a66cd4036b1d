/*
 * Connects to a body fat scale over BLE by subscribing to notifications on service 0xFFB0,
 * characteristic 0xFFB2, the same pair BloodPressure uses. Each packet is decoded by a
 * BodyFatScaleConverter, which posts checking or result events to the DataProvider, before the raw
 * bytes reach the caller's callback. Only the converter and the keepData flag are parceled.
 */
package com.torvovik.device;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.torvovik.ble.callback.TorvovikBleDataCallback;
import com.torvovik.blecore.BleManager;
import com.torvovik.blecore.R;
import com.torvovik.blecore.callback.BleNotifyCallback;
import com.torvovik.blecore.data.BleDevice;
import com.torvovik.blecore.exception.BleException;
import com.torvovik.util.UUIDUtil;

/**
 * Body fat scale class.
 */

class BodyFatScale extends SimpleTorvovikDevice {

    /**
     * Short identifiers that UUIDUtil.getUUID expands into full UUID strings.
     */
    protected final int BFS_SUUID = 0xFFB0;
    protected final int BFS_CUUID = 0xFFB2;

    public BodyFatScale() {
        // Each scale gets its own converter; the converter holds no state, so parceling it writes
        // nothing.
        converter = new BodyFatScaleConverter();
    }

    @Override
    public void getData(@NonNull final DataProvider dataProvider, BleDevice bleDevice, final TorvovikBleDataCallback dataCallback, boolean keepData) {
        // onNotifySuccess reports only that the subscription is active; measurements arrive
        // through onCharacteristicChanged.
        BleManager.getInstance().notify(bleDevice, UUIDUtil.getUUID(BFS_SUUID).toString(), UUIDUtil.getUUID(BFS_CUUID).toString(), new BleNotifyCallback() {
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
                // The converter runs first and reads the keepData field, not the argument.
                converter.convert(dataProvider, data, 0, BodyFatScale.this.keepData);
                dataCallback.onDataChanged(data);
            }
        });
    }

    @Override
    public void getDataCode(BleDevice bleDevice, String serviceUUID, TorvovikBleDataCallback dataCallback) {

    }

    @Override
    public int getDeviceIcon() {
        return R.drawable.ic_body_fat_scale;
    }

    @Override
    public String getName() {
        return "MEDXING-BMI";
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
    public int getADUnit() {
        return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor: the converter, then keepData as one byte.
        dest.writeParcelable(this.converter, flags);
        dest.writeByte(this.keepData ? (byte) 1 : (byte) 0);
    }

    protected BodyFatScale(Parcel in) {
        this.converter = in.readParcelable(IConverter.class.getClassLoader());
        this.keepData = in.readByte() != 0;
    }

    public static final Parcelable.Creator<BodyFatScale> CREATOR = new Parcelable.Creator<BodyFatScale>() {
        @Override
        public BodyFatScale createFromParcel(Parcel source) {
            return new BodyFatScale(source);
        }

        @Override
        public BodyFatScale[] newArray(int size) {
            return new BodyFatScale[size];
        }
    };
}
