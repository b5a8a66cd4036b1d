/*
 * Decodes one reading from a blood-sugar meter. A packet must be at least ten bytes long and begin
 * with the four SPCL bytes. Byte 4 picks glucose, uric acid or cholesterol as types 1 to 3; any
 * other value posts byte 6 as an error. A reading needs twenty bytes, and the first successful
 * reading sets end, after which convert ignores all later packets.
 */
package com.torvovik.device;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.torvovik.device.data.BloodSugarData;
import com.torvovik.util.ByteUtil;

import java.util.Arrays;

class BloodSugarConverter extends SampleConverter {

    private final byte[] SPCL = new byte[]{0x24, 0x50, 0x43, 0x4c};//$PCL
    private final byte GLU = 0x41;
    private final byte UA = 0x51;
    private final byte CHOL = 0x61;
    private final byte ERROR = (byte) 0xd0;
    private boolean end;
    private BloodSugarData mBloodSugarData;

    public BloodSugarConverter() {
    }

    @Override
    public void convert(@NonNull DataProvider dataProvider, @NonNull byte[] data, int i, boolean flag) {
        // Only the first result is reported
        if (end) {
            return;
        }
        if (data.length < 10) return;
        // Copying the first four bytes lets Arrays.equals compare that prefix with SPCL.
        byte[] spcl = Arrays.copyOf(data, 4);
        if (!Arrays.equals(spcl, SPCL))
            return;
        int type;
        switch (data[4]) {
            case GLU:
                type = 1;
                break;
            case UA:
                type = 2;
                break;
            case CHOL:
                type = 3;
                break;
            default:
                // Packets of any other kind post byte 6 as the error code; end stays unset, so a
                // later reading is still accepted.
                dataProvider.postBloodSugarError(data[6]);
                return;

        }
        if (data.length < 20) {
            return;
        }
        // Byte 12 is an offset from 2000, and byte 13 minus 1 gives a zero-based month, so a month
        // byte of 3 becomes 2.
        int year = 2000 + data[12];
        int month = data[13] - 1;
        int day = data[14];
        // Bytes 15 and 16 are passed as minute and seconds; no hour byte is read.
        int minute = data[15];
        int seconds = data[16];
        // The measured value is bytes 17 and 18 combined by ByteUtil.getPointForLE.
        int value = ByteUtil.getPointForLE(data[17], data[18]);
        mBloodSugarData = new BloodSugarData(type, year, month, day, minute, seconds, value);
        dataProvider.postBloodSugarSuccess(mBloodSugarData);
        end = true;
    }

    @Override
    public void convert(@NonNull DataProvider dataProvider, @NonNull int[] ints, int i, boolean flag) {

    }

    @Override
    public void convert(@NonNull DataProvider dataProvider, @NonNull int[][] ints, int i, boolean flag) {

    }

    @Override
    public byte[] getRecordData(DataProvider dataProvider) {
        return new byte[0];
    }

    /*---------------------------Parcel------------------*/
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Nothing is written, so a converter rebuilt from a parcel starts with end false and no stored
     * reading.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    protected BloodSugarConverter(Parcel in) {


    }

    public static final Parcelable.Creator<BloodSugarConverter> CREATOR = new Parcelable.Creator<BloodSugarConverter>() {
        @Override
        public BloodSugarConverter createFromParcel(Parcel source) {
            return new BloodSugarConverter(source);
        }

        @Override
        public BloodSugarConverter[] newArray(int size) {
            return new BloodSugarConverter[size];
        }
    };
}
