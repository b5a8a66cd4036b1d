/*
 * Decodes blood-pressure frames into DataProvider events. A frame must be at least six bytes long
 * and start with 0xFF 0xFA. Byte 5 is the command, which maps to a ready, request-start, start,
 * live pressure, final result, error or stop post; unknown commands are ignored. Only the final
 * result is kept, in mBloodPressureData, which getRecordData returns as bytes and parceling
 * preserves.
 */
package com.torvovik.device;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.torvovik.device.data.BloodPressureData;
import com.torvovik.device.data.BloodPressureError;
import com.torvovik.util.ByteUtil;

/**
 * Blood pressure data converter.
 */

class BloodPressureConverter extends SampleConverter {

    private final byte HEAD_1 = (byte) 0xFF;
    private final byte HEAD_2 = (byte) 0xFA;

    /**
     * Command codes found at byte 5 of a frame.
     */
    private final byte IDLE = 0x51;
    private final byte DEVICE_REQUEST_CHECK = 0x52;
    private final byte DEVICE_START = 0x50;
    private final byte DEVICE_DATA = 0x54;
    private final byte DEVICE_RESULT = 0x55;
    private final byte DEVICE_ERROR = 0x56;
    private final byte DEVICE_STOP = 0x53;

    private BloodPressureData mBloodPressureData;

    public BloodPressureConverter() {
    }

    @Override
    public void convert(@NonNull DataProvider dataProvider, @NonNull byte[] bytes, int i1, boolean keepData) {
        // Six bytes cover the two header bytes and the command at index 5; commands that carry a
        // payload check their own longer minimum.
        if (bytes.length < 6)
            return;
        if (bytes[0] == HEAD_1 && bytes[1] == HEAD_2) {
            byte command = bytes[5];
            switch (command) {
                case IDLE:
                    dataProvider.postBloodPressureDeviceReady();
                    break;
                case DEVICE_REQUEST_CHECK:
                    dataProvider.postBloodPressureDeviceRequestStart();
                    break;
                case DEVICE_START:
                    dataProvider.postBloodPressureDeviceStart();
                    break;
                case DEVICE_DATA:
                    // Live reading: bytes 6 and 7 are combined by ByteUtil.getPointForBE and byte
                    // 8 is passed with them, so ten bytes are required.
                    if (bytes.length < 10)
                        return;
                    dataProvider.postBloodPressureBloodPressureChanged(ByteUtil.getPointForBE(bytes[6], bytes[7]), bytes[8]);
                    break;
                case DEVICE_RESULT:
                    if (bytes.length < 12)
                        return;
                    // A fresh object per result leaves an already posted result unchanged; it also
                    // replaces what getRecordData returns.
                    mBloodPressureData = new BloodPressureData();
                    // Systolic comes from bytes 6 and 7, diastolic from bytes 8 and 9.
                    mBloodPressureData.setSystolic(ByteUtil.getPointForBE(bytes[6], bytes[7]));
                    mBloodPressureData.setDiastolic(ByteUtil.getPointForBE(bytes[8], bytes[9]));
                    // Masking treats the heart-rate byte as unsigned, so 0xB4 gives 180 instead of
                    // -76.
                    mBloodPressureData.setHr(bytes[10] & 0xFF);
                    dataProvider.postBloodPressureBloodPressureResult(mBloodPressureData);
                    break;
                case DEVICE_ERROR:
                    if (bytes.length < 7)
                        return;
                    // Byte 6 carries the code handed to BloodPressureError, so seven bytes are
                    // required.
                    dataProvider.postBloodPressureError(new BloodPressureError(bytes[6]));
                    break;
                case DEVICE_STOP:
                    dataProvider.postBloodPressureDeviceStop();
                    break;

            }
        }
    }

    @Override
    public void convert(@NonNull DataProvider dataProvider, @NonNull int[] ints, int i1, boolean keepData) {

    }

    @Override
    public void convert(@NonNull DataProvider dataProvider, @NonNull int[][] ints, int i1, boolean keepData) {

    }

    @Override
    public byte[] getRecordData(DataProvider dataProvider) {
        // Before any result has arrived, an empty array is returned.
        return mBloodPressureData == null ? new byte[]{} : mBloodPressureData.getRecordData();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the last result is parceled; a null result is written as null and read back as
        // null.
        dest.writeParcelable(this.mBloodPressureData, flags);
    }

    protected BloodPressureConverter(Parcel in) {
        this.mBloodPressureData = in.readParcelable(BloodPressureData.class.getClassLoader());
    }

    public static final Parcelable.Creator<BloodPressureConverter> CREATOR = new Parcelable.Creator<BloodPressureConverter>() {
        @Override
        public BloodPressureConverter createFromParcel(Parcel source) {
            return new BloodPressureConverter(source);
        }

        @Override
        public BloodPressureConverter[] newArray(int size) {
            return new BloodPressureConverter[size];
        }
    };
}
