/*
 * Turns raw ECG notification packets into points on channel 1 of a DataProvider, either directly
 * or through the WeCardioUNFilter real-time filter. Packets that arrive prepared are also stored
 * raw, so getRecordData can later join them into one recording. Only the byte[] convert does work,
 * and the int[] and int[][] variants ignore their input. The filter flag and filter object are
 * written to and read from a Parcel.
 */
package com.torvovik.device;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torvovik.util.ByteUtil;

import java.util.List;

/**
 * 用于测量心电数据的转换器
 */
class WeCardioSTDConverter implements IConverter {

    /**
     * Set by openFilter; selects filtered or direct point output in convert.
     */
    private boolean filter;
    private WeCardioUNFilter mUNFilter;

    public WeCardioSTDConverter() {
        mUNFilter = new WeCardioUNFilter();
    }

    public void convert(@NonNull DataProvider dataProvider, @NonNull int[] data, int party, boolean prepared) {
        // 不支持
        // do nothing
    }
    @NonNull
    private int[] getPoints(final byte[] byteData) {
        int points[] = new int[byteData.length / 2];
        for (int index = 0; index < byteData.length / 2; index++) {
            points[index]= ByteUtil.getPointForLE(byteData[index*2],byteData[index*2+1]);
        }
        return points;
    }

    /**
     * Raw bytes are stored before decoding, so the recording keeps each packet unchanged; two
     * little-endian bytes make one point, so a 20-byte packet gives 10 points.
     */
    public void convert(@NonNull DataProvider dataProvider, @NonNull byte[] data, int party, boolean prepared) {
        if (prepared) {
            dataProvider.addData(data, 1);
        }
        int [] ecgPoints= getPoints(data);

        // When filtering is on, rtFilter receives the points with the provider and channel 1;
        // otherwise the points go to the provider directly along with the prepared flag.
        if (filter) {
            mUNFilter.rtFilter(ecgPoints, dataProvider, 1);
        } else {
            dataProvider.addPoints(ecgPoints, 1, prepared);
        }
    }

    @Override
    public void convert(@NonNull DataProvider dataProvider, @NonNull int[][] data, int party, boolean prepared) {
        // do nothing
    }

    @Override
    public int[] ecgFragmentFilter(int[] data) {
        return mUNFilter.fragmentFilter(data);
    }

    @Nullable
    @Override
    public byte[] getRecordData(DataProvider dataProvider) {
        // The recording is built once and cached in the provider, so later calls return that array
        // without re-reading the stored packets.
        if (dataProvider.getRecordData() == null) {
            List<byte[]> list = dataProvider.getDatas().get(1);
            if (list == null) {
                return null;
            }
            // Packets sit on a 20-byte stride: 3 stored packets give 60 bytes with the third at
            // offset 40, and a shorter packet leaves zero bytes at the end of its slot.
            byte[] data = new byte[list.size() * 20];
            for (int loop_a = 0; loop_a < list.size(); loop_a++) {
                byte[] des = list.get(loop_a);
                System.arraycopy(des, 0, data, loop_a * 20, des.length);
            }
            dataProvider.setRecordData(data);
        }
        return dataProvider.getRecordData();
    }

    public void openFilter(boolean filter) {
        this.filter = filter;
    }

    /**
     * Reads in the same order writeToParcel writes: the filter flag, then the filter object.
     */
    protected WeCardioSTDConverter(Parcel in) {
        this.filter = in.readByte() != 0;
        this.mUNFilter = in.readParcelable(WeCardioUNFilter.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.filter ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.mUNFilter, flags);
    }

    public static final Parcelable.Creator<WeCardioSTDConverter> CREATOR = new Parcelable.Creator<WeCardioSTDConverter>() {
        @Override
        public WeCardioSTDConverter createFromParcel(Parcel source) {
            return new WeCardioSTDConverter(source);
        }

        @Override
        public WeCardioSTDConverter[] newArray(int size) {
            return new WeCardioSTDConverter[size];
        }
    };
}
