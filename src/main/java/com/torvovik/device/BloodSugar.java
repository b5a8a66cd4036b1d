/*
 * Connects to a blood-sugar meter over BLE by subscribing to notifications on service 0x1000,
 * characteristic 0x1002. Each notified packet goes first to a BloodSugarConverter, which posts
 * decoded results to the DataProvider, and then to the caller's callback as raw bytes. Only the
 * converter and the keepData flag are parceled.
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
 * Blood sugar meter; results arrive through characteristic notifications.
 */

class BloodSugar extends SimpleTorvovikDevice {

    /**
     * Short identifiers that UUIDUtil.getUUID turns into full UUID strings.
     */
    protected final int SUGAR_SUUID = 0x1000;
    protected final int SUGAR_CUUID = 0x1002;

    public BloodSugar() {
        // The converter created here ignores every packet after its first successful reading.
        converter = new BloodSugarConverter();
    }

    @Override
    public void getData(@NonNull final DataProvider dataProvider, BleDevice bleDevice, final TorvovikBleDataCallback dataCallback, boolean keepData) {
        // onNotifySuccess only reports that the subscription is active; readings come through
        // onCharacteristicChanged.
        BleManager.getInstance().notify(bleDevice, UUIDUtil.getUUID(SUGAR_SUUID).toString(), UUIDUtil.getUUID(SUGAR_CUUID).toString(), new BleNotifyCallback() {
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
                // Decoding happens before the callback sees the bytes, and it uses the keepData
                // field rather than the argument.
                converter.convert(dataProvider, data, 0, BloodSugar.this.keepData);
                dataCallback.onDataChanged(data);
            }
        });
    }

    @Override
    public void getDataCode(BleDevice bleDevice, String serviceUUID, TorvovikBleDataCallback dataCallback) {

    }

    @Override
    public int getADUnit() {
        return 0;
    }

    @Override
    public int getDeviceIcon() {
        return R.drawable.ic_device_blood_sugar;
    }

    @Override
    public String getName() {
        return "BeneCheck";
    }

    @Override
    public int getPassageNumbers() {
        return 0;
    }

    @Override
    public int getSampling() {
        return 0;
    }


    /*-------------------------Parcel------------------*/
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as the converter and then a one-byte boolean, the order in which the Parcel
        // constructor reads them.
        dest.writeParcelable(this.converter, flags);
        dest.writeByte(this.keepData ? (byte) 1 : (byte) 0);
    }

    protected BloodSugar(Parcel in) {
        this.converter = in.readParcelable(IConverter.class.getClassLoader());
        this.keepData = in.readByte() != 0;
    }

    public static final Parcelable.Creator<BloodSugar> CREATOR = new Parcelable.Creator<BloodSugar>() {
        @Override
        public BloodSugar createFromParcel(Parcel source) {
            return new BloodSugar(source);
        }

        @Override
        public BloodSugar[] newArray(int size) {
            return new BloodSugar[size];
        }
    };
}
