/*
 * Decodes body fat scale packets that begin with 0xFF 0xFE. A packet of eight or nine bytes posts
 * a checking event, and one of ten or more posts a result value. Shorter packets, and packets
 * without that header, are ignored. No state is kept, so parceling writes nothing.
 */
package com.torvovik.device;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * Body Fat Scale data converter.
 */

class BodyFatScaleConverter extends SampleConverter {

    private final byte HEAD_1 = (byte) 0xFF;
    private final byte HEAD_2 = (byte) 0xFE;

    private final byte ERROR = 0x66;

    public BodyFatScaleConverter() {
    }

    @Override
    public void convert(@NonNull DataProvider dataProvider, @NonNull byte[] data, int i, boolean flag) {
        if (data.length < 8)
            return;
        if (data[0] == HEAD_1 && data[1] == HEAD_2) {
            if (data.length >= 10) {
                // Byte 6 gives the whole part and byte 7 the tenths, both read as unsigned, so 65
                // and 3 give 65.3.
                float value = ((data[6] & 0xFF) + (data[7] & 0xFF) / 10.0f);
                dataProvider.postBodyFatScaleResult(value);
            } else {
                // Packets with the header but only eight or nine bytes post the checking event
                // instead.
                dataProvider.postBodyFatScaleChecking();
            }
        }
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

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Nothing is written because the converter holds no changing fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    protected BodyFatScaleConverter(Parcel in) {
    }

    public static final Parcelable.Creator<BodyFatScaleConverter> CREATOR = new Parcelable.Creator<BodyFatScaleConverter>() {
        @Override
        public BodyFatScaleConverter createFromParcel(Parcel source) {
            return new BodyFatScaleConverter(source);
        }

        @Override
        public BodyFatScaleConverter[] newArray(int size) {
            return new BodyFatScaleConverter[size];
        }
    };
}
