/*
 * Reads a pulse oximeter by subscribing to notifications on service 0xFFB0, characteristic 0xFFB2,
 * and handing every notified chunk to a BloodOxygenConverter that decodes it into the
 * DataProvider. The converter is created in the constructor or restored from a Parcel, so one
 * instance lives across all notifications and keeps the unfinished packet between chunks. The
 * Parcel holds only that converter and the keepData flag, so decoding state survives being passed
 * between components.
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
import com.torvovik.util.UUIDUtil;

class BloodOxygen extends SimpleTorvovikDevice {
    protected final int SAMPLING = 50;//定义波形显示采样率
    protected final int PASSAGE_NUMBERS = 1;//定义图形通道个数

    public BloodOxygen() {
        converter = new BloodOxygenConverter();
    }

    protected final int Oxygen_SUUID = 0xFFB0;
    protected final int Oxygen_CUUID = 0xFFB2;

    @Override
    public void getData(@NonNull final DataProvider dataProvider, BleDevice bleDevice, final TorvovikBleDataCallback callback, boolean keepData) {
        // The subscription outcome goes to the callback: failure to onDataFailure and success to
        // onDataSuccess. Nothing else is reported until packets arrive.
        BleManager.getInstance().notify(bleDevice
                , UUIDUtil.getUUID(Oxygen_SUUID).toString(), UUIDUtil.getUUID(Oxygen_CUUID).toString(), new BleNotifyCallback() {
            @Override
            public void onNotifyFailure(BleException exception) {
                callback.onDataFailure(exception);
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                // Decoding runs before onDataChanged, so the DataProvider already holds the
                // decoded values when the callback sees the raw bytes. The instance's keepData
                // field is what gets passed here.
                converter.convert(dataProvider, data, 0, BloodOxygen.this.keepData);
                callback.onDataChanged(data);
            }

            @Override
            public void onNotifySuccess() {
                callback.onDataSuccess();
            }
        });
    }

    @Override
    @DrawableRes
    public int getDeviceIcon() {
        return R.drawable.ic_device_blood_oxygen;
    }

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
        return 100;
    }

    @Override
    public String getName() {
        return "MEDXING-SpO2";
    }

    @Override
    public void getDataCode(BleDevice device, String featureCode, TorvovikBleDataCallback callback) {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor: the converter first, then keepData as a
        // single byte.
        dest.writeParcelable(this.converter, flags);
        dest.writeByte(this.keepData ? (byte) 1 : (byte) 0);
    }

    protected BloodOxygen(Parcel in) {
        this.converter = in.readParcelable(IConverter.class.getClassLoader());
        this.keepData = in.readByte() != 0;
    }

    public static final Parcelable.Creator<BloodOxygen> CREATOR = new Parcelable.Creator<BloodOxygen>() {
        @Override
        public BloodOxygen createFromParcel(Parcel source) {
            return new BloodOxygen(source);
        }

        @Override
        public BloodOxygen[] newArray(int size) {
            return new BloodOxygen[size];
        }
    };
}
