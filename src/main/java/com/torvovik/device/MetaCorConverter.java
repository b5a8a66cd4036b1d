/*
 * Stores and decodes two-byte little-endian samples for a DataProvider under key 1. Decoded points
 * go either through a real-time filter or straight to the provider. A recording is rebuilt from
 * the stored byte chunks and cached in the provider. Only the byte overload of convert does
 * anything.
 */
package com.torvovik.device;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.torvovik.util.ByteUtil;

import java.util.List;

public class MetaCorConverter implements IConverter {

    /**
     * Set by openFilter; chooses between rtFilter and addPoints in convert and is parcelled first.
     */
    private boolean filter;
    private WeCardioUNFilter mUNFilter;

    public MetaCorConverter() {
        mUNFilter = new WeCardioUNFilter();
    }

    @Override
    public void convert(@NonNull DataProvider dataProvider, @NonNull int[] arr, int mode, boolean keepData) {

    }

    @Override
    public void convert(@NonNull DataProvider dataProvider, @NonNull int[][] arr, int mode, boolean keepData) {

    }

    @NonNull
    private int[] getPoints(byte[] bytes) {
        // Two bytes per point; an odd trailing byte is ignored because of integer division.
        int count = bytes.length / 2;
        int[] dest = new int[count];

        for (int i = 0; i < bytes.length / 2; i++) {
            dest[i] = ByteUtil.getPointForLE(bytes[2 * i], bytes[2 * i + 1]);
        }

        return dest;
    }

    @Override
    public void convert(@NonNull DataProvider dataProvider, @NonNull byte[] bytes, int mode, boolean keepData) {

        // Raw bytes are stored before decoding, and only when keepData is true; the filter path
        // does not receive keepData.
        if (keepData) dataProvider.addData(bytes, 1);
        int[] points = getPoints(bytes);
        if (filter) {
            mUNFilter.rtFilter(points, dataProvider, 1);
        } else {
            dataProvider.addPoints(points, 1, keepData);
        }
    }

    @Override
    public int[] ecgFragmentFilter(int[] arr) {
        return mUNFilter.fragmentFilter(arr);
    }

    @Override
    public byte[] getRecordData(DataProvider dataProvider) {
        // The built array is cached in the provider, so later calls return it without rebuilding
        // even if more chunks arrive.
        if (dataProvider.getRecordData() != null) return dataProvider.getRecordData();
        List<byte[]> list = dataProvider.getDatas().get(1);
        if (list == null) return null;

        // Each stored chunk gets its own 40-byte slot starting at 40 * i.
        byte[] recordData = new byte[list.size() * 40];
        for (int i = 0, index = 0; i < list.size(); i++) {
            byte[] temp = list.get(i);
            System.arraycopy(temp, 0, recordData, index, temp.length);
            index += 40;
        }
        dataProvider.setRecordData(recordData);

        return dataProvider.getRecordData();
    }

    @Override
    public void openFilter(boolean isOpen) {
        filter = isOpen;
    }

    public static final Parcelable.Creator<MetaCorConverter> CREATOR = new Parcelable.Creator<MetaCorConverter>() {
        @Override
        public MetaCorConverter createFromParcel(Parcel in) {
            return new MetaCorConverter(in);
        }

        @Override
        public MetaCorConverter[] newArray(int size) {
            return new MetaCorConverter[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeByte(filter ? (byte) 0x1 : (byte) 0x0);
        parcel.writeParcelable(mUNFilter, i);
    }

    protected MetaCorConverter(Parcel in) {
        this.filter = in.readByte() != 0;
        mUNFilter = in.readParcelable(WeCardioUNFilter.class.getClassLoader());
    }
}
