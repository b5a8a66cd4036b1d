/*
 * Routes multi-channel ECG point arrays into a DataProvider. Points go either straight through
 * addPoints or through WeCardioUNFilter's rtFilter once openFilter(true) has been called. When
 * keepData is set, the matrix form also packs every channel, sample by sample, into 16-bit pairs
 * stored under key 1. getRecordData later joins those stored chunks into one array cached on the
 * provider. The byte-array convert form does nothing, and only the filter flag and filter object
 * are parceled.
 */
package com.torvovik.device;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.torvovik.util.ByteUtil;

import java.util.List;

public class WeCardioEightLConverter implements IConverter {

    private WeCardioUNFilter mUNFilter;

    private boolean filter;

    public WeCardioEightLConverter() {
        mUNFilter = new WeCardioUNFilter();
    }

    @Override
    public void openFilter(boolean isOpen) {
        filter = isOpen;
    }

    @Override
    public void convert(@NonNull DataProvider dataProvider,
                        @NonNull byte[] data, int dataPartCount, boolean keepData) {

    }

    @Override
    public void convert(@NonNull DataProvider dataProvider,
                        @NonNull int[] pointsDiff, int channelNum, boolean keepData) {
        // channelNum is not consulted; points always go to channel 1.
        if (filter) {
            mUNFilter.rtFilter(pointsDiff, dataProvider, 1);
        } else {
            dataProvider.addPoints(pointsDiff, 1, keepData);
        }
    }

    @Override
    public void convert(@NonNull DataProvider dataProvider,
                        @NonNull int[][] pointsDiff, int dataPartCount, boolean keepData) {

        // Row i of the matrix becomes channel i + 1, and the packed bytes are stored before any
        // filtering runs.
        if (keepData) {
            dataProvider.addData(pointsToBytes(pointsDiff), 1);
        }

        for (int i = 0; i < pointsDiff.length; i++) {
            if (filter) {
                mUNFilter.rtFilter(pointsDiff[i], dataProvider, i + 1);
            } else {
                dataProvider.addPoints(pointsDiff[i], i + 1, keepData);
            }
        }
    }


    @Override
    public byte[] getRecordData(DataProvider dataProvider) {
        // Built once and cached through setRecordData; later calls return the cached array even if
        // more chunks arrive. Each chunk gets a fixed 1536-byte slot (12 * 64 * 2), so chunks must
        // be at most that long, and shorter ones leave zeros.
        if (dataProvider.getRecordData() == null) {
            List<byte[]> listData = dataProvider.getDatas().get(1);
            if (listData == null) {
                return null;
            }
            byte[] allData = new byte[listData.size() * 12 * 64 * 2];
            for (int i = 0; i < listData.size(); i++) {
                byte[] oneData = listData.get(i);
                System.arraycopy(oneData, 0, allData, i * 12 * 64 * 2, oneData.length);
            }
            dataProvider.setRecordData(allData);
        }
        return dataProvider.getRecordData();
    }

    @Override
    public int[] ecgFragmentFilter(int[] pointsDiff) {
        return mUNFilter.fragmentFilter(pointsDiff);
    }

    /**
     * Interleaves channels: sample i's twelve channel values go out in channel order, 24 bytes, at
     * offset i * rows * 2. Twelve rows of 64 samples give 1536 bytes, with sample 1 at bytes 24 to
     * 47. Requires at least twelve rows, each at least as long as row 0.
     */
    private byte[] pointsToBytes(int[][] pointsDiff) {
        byte[] data = new byte[pointsDiff.length * pointsDiff[0].length * 2];
        for (int i = 0; i < pointsDiff[0].length; i++) {
            byte[] pointsToBytes = pointsToBytes(pointsDiff[0][i], pointsDiff[1][i], pointsDiff[2][i], pointsDiff[3][i],
                    pointsDiff[4][i], pointsDiff[5][i], pointsDiff[6][i], pointsDiff[7][i],
                    pointsDiff[8][i], pointsDiff[9][i], pointsDiff[10][i], pointsDiff[11][i]);
            System.arraycopy(pointsToBytes, 0, data, i * pointsDiff.length * 2, pointsToBytes.length);
        }
        return data;
    }

    /**
     * Each value becomes the two bytes returned by ByteUtil.intTo2Bytes, placed at offset 2 * i.
     */
    private byte[] pointsToBytes(int... pointsDiff) {
        byte[] data = new byte[pointsDiff.length * 2];
        for (int i = 0; i < pointsDiff.length; i++) {
            byte[] bytes = ByteUtil.intTo2Bytes(pointsDiff[i]);
            System.arraycopy(bytes, 0, data, i * 2, bytes.length);
        }
        return data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The filter flag is written before the filter object; the Parcel constructor reads them back
     * in that same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.filter ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.mUNFilter, flags);
    }

    protected WeCardioEightLConverter(Parcel in) {
        this.filter = in.readByte() != 0;
        this.mUNFilter = in.readParcelable(WeCardioUNFilter.class.getClassLoader());
    }

    public static final Parcelable.Creator<WeCardioEightLConverter> CREATOR = new Parcelable.Creator<WeCardioEightLConverter>() {
        @Override
        public WeCardioEightLConverter createFromParcel(Parcel source) {
            return new WeCardioEightLConverter(source);
        }

        @Override
        public WeCardioEightLConverter[] newArray(int size) {
            return new WeCardioEightLConverter[size];
        }
    };

}
