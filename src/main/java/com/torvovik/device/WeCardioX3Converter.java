/*
 * Turns the 24-byte ECG packets built by WeCardioX3 into sample values for a DataProvider,
 * optionally through a real-time filter, and rebuilds the whole recording as one byte array. Only
 * the byte[] form of convert does any work; the int[] and int[][] forms are empty. The filter
 * switch and the filter object are written to and read from a Parcel in the same order.
 */
package com.torvovik.device;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.torvovik.util.ByteUtil;

import java.util.List;

public class WeCardioX3Converter implements IConverter {

    private WeCardioUNFilter mUNFilter;

    public WeCardioX3Converter() {
        mUNFilter = new WeCardioUNFilter();
    }

    private boolean filter;

    @Override
    public void convert(@NonNull DataProvider dataProvider, @NonNull int[] guide, int passageNum, boolean sideForward) {
    }

    @Override
    public void convert(@NonNull DataProvider dataProvider, @NonNull byte[] guide,int passageNum,boolean sideForward) {
        // With filtering on, the points go to the filter with the provider and channel 1, and
        // sideForward is not passed on; otherwise they are added directly.
        int[] points = getPoints(guide);
        if (filter) {
            mUNFilter.rtFilter(points, dataProvider, 1);
        } else {
            dataProvider.addPoints(points, 1, sideForward);
        }
    }

    @Override
    public void convert(@NonNull DataProvider dataProvider, @NonNull int[][] data,int passageNum,boolean sideForward) {

    }

    @NonNull
    private int[] getPoints(byte[] data) {
        // Pairs bytes low byte first, the order getPoint writes them; an odd trailing byte is
        // ignored.
        int[] points = new int[data.length / 2];
        for (int i = 0; i < data.length / 2; i++) {
            points[i] = ByteUtil.getPointForLE(data[2 * i], data[2 * i + 1]);
        }
        return points;
    }

    @Override
    public void openFilter(boolean filter) {
        this.filter = filter;
    }

    @Override
    public int[] ecgFragmentFilter(int[] inputData) {
        return mUNFilter.fragmentFilter(inputData);
    }

    @Override
    public byte[] getRecordData(DataProvider dataProvider) {
        // Builds the recording once and stores it in the provider, so later calls return the
        // stored array. Channel 1 packets fill 24-byte slots, e.g. 100 packets give 2400 bytes.
        // Returns null when there is neither a stored recording nor channel 1 data.
        byte[] recordBytes = dataProvider.getRecordData();
        if (recordBytes == null) {
            List<byte[]> recordArr = dataProvider.getDatas().get(1);

            if (recordArr == null) {
                return null;
            }
            recordBytes = new byte[recordArr.size() * 24];
            for (int i = 0; i < recordArr.size(); i++) {
                byte[] arr = recordArr.get(i);
                System.arraycopy(arr, 0, recordBytes, 24 * i, arr.length);
            }
            dataProvider.setRecordData(recordBytes);
        }
        return dataProvider.getRecordData();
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

    protected WeCardioX3Converter(Parcel in) {
        this.filter = in.readByte() != 0;
        this.mUNFilter = in.readParcelable(WeCardioUNFilter.class.getClassLoader());
    }

    public static final Parcelable.Creator<WeCardioX3Converter> CREATOR = new Parcelable.Creator<WeCardioX3Converter>() {
        @Override
        public WeCardioX3Converter createFromParcel(Parcel source) {
            return new WeCardioX3Converter(source);
        }

        @Override
        public WeCardioX3Converter[] newArray(int size) {
            return new WeCardioX3Converter[size];
        }
    };
}
