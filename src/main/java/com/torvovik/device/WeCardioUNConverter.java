/*
 * Turns each 24-byte ECG packet into twelve 16-bit little-endian samples and adds them to the
 * DataProvider. When openFilter(true) has been called, the samples go through WeCardioUNFilter's
 * real-time filter instead, which receives the provider itself. getRecordData joins the provider's
 * stored byte packets into one array and caches it. The filter flag and the filter object travel
 * through a Parcel in a fixed order.
 */
package com.torvovik.device;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.torvovik.util.ByteUtil;

import java.util.List;

public class WeCardioUNConverter implements IConverter {

    public static final Parcelable.Creator<WeCardioUNConverter> CREATOR = new Parcelable.Creator<WeCardioUNConverter>() {
        @Override
        public WeCardioUNConverter createFromParcel(Parcel source) {
            return new WeCardioUNConverter(source);
        }

        @Override
        public WeCardioUNConverter[] newArray(int size) {
            return new WeCardioUNConverter[size];
        }
    };
    private boolean filter;
    private WeCardioUNFilter mUNFilter;

    public WeCardioUNConverter() {
        mUNFilter = new WeCardioUNFilter();
    }

    @Override
    public void convert(@NonNull DataProvider provider, @NonNull byte[] originData, int passageNumber, boolean isParkData) {
        int[] points = getPoints(originData);
        if (filter) {
            mUNFilter.rtFilter(points, provider, 1);
        } else {
            provider.addPoints(points, 1, isParkData);
        }
    }

    @Override
    public void convert(@NonNull DataProvider provider, @NonNull int[] point, int passageNumber, boolean isParkData) {
    }

    @Override
    public void convert(@NonNull DataProvider provider, @NonNull int[][] points, int passageNumber, boolean isParkData) {

    }

    @Override
    public int[] ecgFragmentFilter(int[] origin) {

        return mUNFilter.fragmentFilter(origin);
    }

    @NonNull
    private int[] getPoints(@NonNull byte[] values) {
        int[] points = new int[values.length / 2];
        for (int i = 0; i < values.length / 2; i++) {
            points[i] = ByteUtil.getPointForLE(values[i * 2], values[i * 2 + 1]);
        }
        return points;
    }

    @Override
    public byte[] getRecordData(DataProvider dataProvider) {
        if (null != dataProvider.getRecordData()) {
            return dataProvider.getRecordData();
        }
        List<byte[]> list = (List<byte[]>) dataProvider.getDatas().get(1);
        if (null == list) {
            return null;
        } else {
            byte[] bytes = new byte[list.size() * 12 * 2];
            for (int i = 0; i < list.size(); i++) {
                System.arraycopy(list.get(i), 0, bytes, i * 12 * 2, list.get(i).length);
            }
            dataProvider.setRecordData(bytes);
            return bytes;
        }
    }

    @Override
    public void openFilter(boolean open) {
        filter = open;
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

    protected WeCardioUNConverter(Parcel in) {
        this.filter = in.readByte() != 0;
        this.mUNFilter = in.readParcelable(WeCardioUNFilter.class.getClassLoader());
    }
}
