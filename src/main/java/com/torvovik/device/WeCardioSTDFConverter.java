/*
 * Turns device packets into samples and records for a DataProvider. Live type 1 packets add raw
 * bytes when the caller's flag is set, and their samples go either through WeCardioUNFilter or
 * straight to the provider, depending on openFilter. Type 2 packets build an offline record: a
 * one-byte packet is a count, a packet equal to the 10-byte end marker closes the record, and
 * anything else is appended. The offline buffer, start flag and second counter carry over between
 * calls and are saved in the parcel.
 */
package com.torvovik.device;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.torvovik.util.ByteUtil;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

class WeCardioSTDFConverter implements IConverter {
    /**
     * Compared whole against a 10-byte packet to find the end of an offline record.
     */
    private final byte[] END_SYMBOL = {0x00, 0x00, (byte) 0xFF, (byte) 0xFF, 0x01, 0x00, (byte) 0xFE, (byte) 0xFF, 0x00, 0x00};
    private final int POINTS_EACH_RECEIVED_OFFLINE = 10;
    private byte[] offlineData;
    private boolean offLineStart;
    private float offLineSecond;
    private boolean filter;
    private WeCardioUNFilter mUNFilter;

    public WeCardioSTDFConverter(){
        mUNFilter = new WeCardioUNFilter();
    }

    @Override
    public void convert(@NonNull DataProvider dataProvider, @NonNull byte[] data, int type, boolean onlyOffline) {
        if (type == 1) {
            if (onlyOffline) {
                // Raw bytes are stored under key 1 only when the flag is set; getRecordData later
                // joins that list.
                dataProvider.addData(data,1);
            }
            int[] points = getPoints(data);
            // With the filter on, the provider receives points only through rtFilter, and the flag
            // is not passed on.
            if(filter){
                mUNFilter.rtFilter(points, dataProvider, 1);
            }else{
                dataProvider.addPoints(points, 1, onlyOffline);

            }

        } else if (type == 2) {
            convertOfflineData(dataProvider, data);
        }
    }

    @Override
    public void convert(@NonNull DataProvider dataProvider, @NonNull int[] data, int type, boolean onlyOffline) {

    }

    @Override
    public void convert(@NonNull DataProvider dataProvider, @NonNull int[][] data, int type, boolean onlyOffline) {

    }

    @Override
    public int[] ecgFragmentFilter(int[] points) {
        return mUNFilter.fragmentFilter(points);
    }

    @NonNull
    private int[] getPoints(byte[] bytes) {
        int length = bytes.length / 2;
        int[] points = new int[length];
        for (int i = 0; i < length; i++) {
            int di = i * 2;
            points[i] = ByteUtil.getPointForLE(bytes[di], bytes[di + 1]);
        }
        return points;
    }

    // Convert offline data
    private void convertOfflineData(DataProvider dataProvider, byte[] data) {
        // A one-byte packet posts that byte, as a signed value, as the offline count.
        if (data.length == 1) {
            dataProvider.postOfflineNumber(data[0]);
        } else if (data.length == POINTS_EACH_RECEIVED_OFFLINE && Arrays.equals(data, END_SYMBOL)) {
            // Start state is reset even when no bytes were collected, so the next data packet
            // opens a new record.
            offLineStart = false;
            offLineSecond = 0;
            if (offlineData == null) return;
            // Under 12 bytes the buffer is posted whole, stamped with the current time, since no
            // 6-byte head can be read.
            if (offlineData.length < 12) {
                dataProvider.postOfflineEnd(System.currentTimeMillis(), offlineData);
                offlineData = null;
                return;
            }
            // The first 6 bytes give the start time in setRtcTime's layout and the last 6 are
            // dropped; for example, 212 collected bytes post 200.
            byte[] resultOfflineData = new byte[offlineData.length - 12];
            System.arraycopy(offlineData, 6, resultOfflineData, 0, resultOfflineData.length);
            long time = getOfflineTime(Arrays.copyOf(offlineData, 6));
            dataProvider.postOfflineEnd(time, resultOfflineData);
            offlineData = null;
        } else {
            // The first data packet after an end marker, or into a new converter, posts the start
            // and opens an empty buffer.
            if (!offLineStart) {
                offLineStart = true;
                dataProvider.postOfflineStart();
                offlineData = new byte[0];
            }

            offlineData = Arrays.copyOf(offlineData, offlineData.length + data.length);
            System.arraycopy(data, 0, offlineData, offlineData.length - data.length, data.length);

            // Each packet adds 10 / 200 = 0.05 s, whatever its actual length.
            offLineSecond = offLineSecond + (float) POINTS_EACH_RECEIVED_OFFLINE / 200;
            dataProvider.postOfflineProgress(offLineSecond);
        }
    }

    @Override
    public byte[] getRecordData(DataProvider provider) {
        // Builds the joined record once and caches it in the provider. Packet i goes to offset i *
        // 20, so a packet shorter than 20 bytes leaves zeros before the next one.
        if (provider.getRecordData() == null) {
            List<byte[]> list = provider.getDatas().get(1);
            if (list == null) return null;
            byte[] bytes = new byte[list.size() * 20];

            for (int i = 0; i < list.size(); i++) {
                byte[] tempBytes = list.get(i);
                System.arraycopy(tempBytes, 0, bytes, i * 20, tempBytes.length);
            }
            provider.setRecordData(bytes);
        }
        return provider.getRecordData();
    }

    private long getOfflineTime(byte[] data) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(data[0] + 2000, data[1] - 1, data[2], data[3], data[4], data[5]);
        return calendar.getTimeInMillis();
    }

    @Override
    public void openFilter(boolean filter) {
        this.filter = filter;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Order must match the Parcel constructor; a null offlineData is written as a null array
        // and read back as null.
        parcel.writeByteArray(offlineData);
        parcel.writeByte((byte) (offLineStart ? 1 : 0));
        parcel.writeFloat(offLineSecond);
        parcel.writeByte((byte) (filter ? 1 : 0));
        parcel.writeParcelable(mUNFilter,i);
    }

    public static final Parcelable.Creator<WeCardioSTDFConverter> CREATOR = new Parcelable.Creator<WeCardioSTDFConverter>() {
        @Override
        public WeCardioSTDFConverter createFromParcel(Parcel in) {
            return new WeCardioSTDFConverter(in);
        }

        @Override
        public WeCardioSTDFConverter[] newArray(int size) {
            return new WeCardioSTDFConverter[size];
        }
    };

    protected WeCardioSTDFConverter(Parcel in) {
        offlineData = in.createByteArray();
        offLineStart = in.readByte() != 0;
        offLineSecond = in.readFloat();
        filter = in.readByte() != 0;
        mUNFilter = in.readParcelable(WeCardioUNFilter.class.getClassLoader());

    }

}
