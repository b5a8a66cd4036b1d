/*
 * Turns the device's 24-byte ECG packets into sample arrays for channel 1, either straight into
 * the DataProvider or through a WeCardioUNFilter once openFilter turns filtering on. It also
 * builds the concatenated record byte array and filters stored fragments through the same filter
 * object.
 */
package com.torvovik.device;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.NonNull;

import com.torvovik.util.ByteUtil;

import java.util.List;

public class WeCardioUNPlusConverter implements IConverter {

    private WeCardioUNFilter mUNFilter;
    /**
     * Set by openFilter and parceled; convert uses it to choose between the filter and a direct
     * add.
     */
    private boolean filter;

    public WeCardioUNPlusConverter() {
        mUNFilter = new WeCardioUNFilter();
    }

    /**
     * Decodes byte pairs in the order the device class's getPoint writes them, low byte first; an
     * odd trailing byte is ignored.
     */
    @NonNull
    private int[] getPoints(byte[] ecg) {
        int[] points = new int[ecg.length / 2];
        for (int j = 0; j < ecg.length / 2; j++) {
            points[j] = ByteUtil.getPointForLE(ecg[j * 2], ecg[j * 2 + 1]);
        }
        return points;
    }

    @Override
    public void convert(@NonNull DataProvider dataProvider, @NonNull int[] points, int channelIndex, boolean isRecord) {

    }

    @Override
    public void convert(@NonNull DataProvider dataProvider, @NonNull int[][] points, int channelIndex, boolean isRecord) {

    }

    @Override
    public void convert(@NonNull DataProvider dataProvider, @NonNull byte[] ecgData, int channelIndex, boolean isRecord) {
        int[] points = getPoints(ecgData);
        // On the filtered path the points go to the filter's real-time method for channel 1, and
        // isRecord is not passed on.
        if (filter) {
            mUNFilter.rtFilter(points, dataProvider, 1);
        } else {
            dataProvider.addPoints(points, 1, isRecord);
        }
    }

    @Override
    public byte[] getRecordData(DataProvider dataProvider) {
        Log.d("Kestrel", "getRecordData.start");
        // Uses the same 24-byte-stride build and provider-side cache as the device's
        // getRecordData.
        if (dataProvider.getRecordData() == null) {
            List<byte[]> datas = dataProvider.getDatas().get(1);
            if (datas == null) {
                Log.d("Kestrel", "getRecordData.data null");
                return null;
            }
            int len = datas.size();
            byte[] aData = new byte[len * 24];
            for (int i = 0; i < len; i++) {
                byte[] data = datas.get(i);
                System.arraycopy(data, 0, aData, i * 24, data.length);
            }
            dataProvider.setRecordData(aData);
            Log.d("Kestrel", "getRecordData重新计算");
        }
        Log.d("Kestrel", "getRecordData不计算");
        return dataProvider.getRecordData();
    }

    @Override
    public int[] ecgFragmentFilter(int[] data) {
        return mUNFilter.fragmentFilter(data);
    }

    @Override
    public void openFilter(boolean b) {
        this.filter = b;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor: the flag first, then the filter.
        dest.writeByte(this.filter ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.mUNFilter, flags);
    }

    protected WeCardioUNPlusConverter(Parcel in) {
        this.filter = in.readByte() != 0;
        this.mUNFilter = in.readParcelable(WeCardioUNFilter.class.getClassLoader());
    }

    public static final Parcelable.Creator<WeCardioUNPlusConverter> CREATOR = new Parcelable.Creator<WeCardioUNPlusConverter>() {
        @Override
        public WeCardioUNPlusConverter createFromParcel(Parcel source) {
            return new WeCardioUNPlusConverter(source);
        }

        @Override
        public WeCardioUNPlusConverter[] newArray(int size) {
            return new WeCardioUNPlusConverter[size];
        }
    };
}
