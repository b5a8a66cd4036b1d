/*
 * Turns raw ECG notification bytes from the recorder into integer points and stored byte records.
 * In live mode it sends points to the DataProvider, optionally through WeCardioUNFilter, and when
 * keeping data re-encodes them as little-endian pairs. In offline mode it acts as a small state
 * machine across calls. A one-byte packet is posted as the record count, and the first sample
 * packet opens a record in offlineData. Later packets append to it and report progress. A packet
 * equal to END_SYMBOL closes the record, splits a 192-byte header from its start, decodes the
 * header as the record time and posts the remainder. The offline state is written to a Parcel, so
 * a record in progress survives parceling.
 */
package com.torvovik.device;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.NonNull;

import com.torvovik.util.ByteUtil;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

class WeCardioTTMConverter implements IConverter {
    private final byte[] END_SYMBOL = new byte[]{0x00, 0x00, (byte)0xff, (byte)0xff, 0x01, 0x00, (byte)0xfe, (byte)0xff, 0x00, 0x00};
    private final int POINTS_EACH_RECEIVED_OFFLINE= 10;
    public static final Parcelable.Creator<WeCardioTTMConverter> CREATOR = new Parcelable.Creator<WeCardioTTMConverter>() {
        @Override
        public WeCardioTTMConverter createFromParcel(Parcel in) {
            return new WeCardioTTMConverter(in);
        }

        @Override
        public WeCardioTTMConverter[] newArray(int size) {
            return new WeCardioTTMConverter[size];
        }
    };

    /**
     * Accumulates little-endian sample bytes of the offline record being received; null between
     * records.
     */
    private byte[] offlineData;
    private boolean offLineStart;
    private float offLineSecond;
    /**
     * Set by openFilter. When true, live points go to mUNFilter.rtFilter instead of straight to
     * provider.addPoints, and the keep flag is not passed along on that path.
     */
    private boolean filter;
    private WeCardioUNFilter mUNFilter = new WeCardioUNFilter();

    public WeCardioTTMConverter() {

    }

    @Override
    public void convert(@NonNull DataProvider provider, @NonNull byte[] data, int which, boolean keep) {
        if(which == WeCardioTTM.PART_ONE){
            final int[] ecgPoints = getPoints(data);
            if(filter){
                mUNFilter.rtFilter(ecgPoints,provider,WeCardioTTM.PART_ONE);
            }else{
                provider.addPoints(ecgPoints,WeCardioTTM.PART_ONE,keep);
            }
            // Stored bytes are rebuilt from the computed points, not copied from the packet, so
            // the kept record holds the inverted values from getPoints.
            if(keep){
                byte[] byteEcg = new byte[ecgPoints.length*2];
                for (int i = 0; i < ecgPoints.length; i++) {
                    byte[] tmp = ByteUtil.getByteDataForLE(ecgPoints[i]);
                    byteEcg[i*2] = tmp[0];
                    byteEcg[i*2 + 1] = tmp[1];
                }
                provider.addData(byteEcg, WeCardioTTM.PART_ONE);
            }
        }else if(which == WeCardioTTM.OFFLINE){
            convertOfflineData(provider,data);
        }
    }

    @Override
    public void convert(@NonNull DataProvider provider, @NonNull int[] data, int which, boolean keep) {

    }

    @Override
    public void convert(@NonNull DataProvider provider, @NonNull int[][] data, int which, boolean keep) {

    }


    private void convertOfflineData(DataProvider provider,byte[] source){
        if(source.length == 1){
            provider.postOfflineNumber(source[0]);
        }else if(source.length == POINTS_EACH_RECEIVED_OFFLINE && Arrays.equals(source,END_SYMBOL)){
            offLineStart = false;
            offLineSecond = 0;
            byte[] offline = offlineData;
            // An end marker with no record in progress is ignored.
            if(offline == null) return;
            // A record shorter than the 192-byte header plus 192-byte tail is posted whole,
            // stamped with the current time, because it cannot hold the header. For example, 1000
            // bytes gives a 616-byte ECG copied from offset 192, with the header taken from bytes
            // 0–191.
            if(offline.length < 384){
                provider.postOfflineEnd(System.currentTimeMillis(),offline);
                offlineData = null;
                return;
            }
            // the first 192 bytes carry the record time; the first and last 192 bytes are dropped from the ECG
            byte[] temp = new byte[offline.length - 384];
            System.arraycopy(offline,192,temp,0,temp.length);
            byte[] time = Arrays.copyOf(offline,192);
            provider.postOfflineEnd(getOfflineTime(time),temp);
            offlineData = null;
        }else{
            if(!offLineStart){
                offLineStart = true;
                provider.postOfflineStart();
                // Resetting to an empty array lets the append below grow it packet by packet.
                offlineData = new byte[0];
            }
            final int[] points = getPoints(source);
            byte[] byteEcg = new byte[points.length*2];
            for (int i = 0; i < points.length; i++) {
                byte[] tmp = ByteUtil.getByteDataForLE(points[i]);
                byteEcg[i*2] = tmp[0];
                byteEcg[i*2 + 1] = tmp[1];
            }
            offlineData = Arrays.copyOf(offlineData,offlineData.length + byteEcg.length);
            System.arraycopy(byteEcg,0,offlineData,offlineData.length - byteEcg.length,byteEcg.length);
            // Each packet counts as 0.05 s, matching the live stream's 10 points per notification.
            offLineSecond += 0.05f;
            provider.postOfflineProgress(offLineSecond);
        }
    }

    // each 4-byte group equal to the separator is a 1 bit, otherwise 0; every 4 bits form one time digit
    private long getOfflineTime(@NonNull byte[] source){
        Calendar calendar = Calendar.getInstance();
        final byte[] sep = new byte[]{0x10,0x0a,0x10,0x0a};
        final int[] splitTime = new int[12];
        byte[] temp;
        StringBuilder builder = new StringBuilder();
        // A 192-byte header gives 48 groups and so 12 digits. A digit completes when i is 12, 28,
        // 44 and so on, and i/16 maps these to indexes 0, 1, 2. Pairs of digits combine in base
        // 16, so digits 0 and 5 give a minute value of 5, and the month pair is reduced by one for
        // Calendar.
        for (int i = 0; i < source.length; i+=4) {
            temp = new byte[4];
            System.arraycopy(source,i,temp,0,temp.length);
            if(Arrays.equals(temp,sep)){
                builder.append("1");
            }else{
                builder.append("0");
            }
            if(builder.length() == 4){
                Log.d("Torvovik BLE TAG",builder.toString());
                splitTime[i/16] = Integer.valueOf(builder.toString(),2);
                builder.delete(0,builder.length());
            }
        }
        calendar.set(splitTime[0]*16 + splitTime[1] + 2000,
                splitTime[2]*16 + splitTime[3] - 1,
                splitTime[4]*16 + splitTime[5],
                splitTime[6]*16 + splitTime[7],
                splitTime[8]*16 + splitTime[9],
                splitTime[10]*16 + splitTime[11]);
        return calendar.getTimeInMillis();
    }

    @NonNull
    private int[] getPoints(byte[] origin) {
        // An odd trailing byte is ignored; a 20-byte packet yields 10 points, each the fixed
        // offset 0x1E00 minus the little-endian value.
        int[] output = new int[origin.length / 2];
        for (int i = 0; i < origin.length / 2; i++) {
            output[i] = 0x1E00 - ByteUtil.getPointForLE(origin[i * 2], origin[i * 2 + 1]);
        }
        return output;
    }

    @Override
    public int[] ecgFragmentFilter(int[] origin) {
        return mUNFilter.fragmentFilter(origin);
    }

    @Override
    public byte[] getRecordData(DataProvider provider) {
        // The record is built once and cached on the provider. Later calls return the cached bytes
        // even if more data was added since.
        if(provider.getRecordData() == null) {
            final List<byte[]> ecglist = provider.getDatas().get(WeCardioTTM.PART_ONE);
            final byte[] bytes = new byte[ecglist.size() * 20];
            for (int i = 0; i < ecglist.size(); i++) {
                byte[] temp = ecglist.get(i);
                // Each stored chunk takes a 20-byte slot; a chunk shorter than 20 bytes leaves
                // zeros in the rest of its slot.
                System.arraycopy(temp, 0, bytes, i * 20, temp.length);
            }
            provider.setRecordData(bytes);
        }
        return provider.getRecordData();
    }

    @Override
    public void openFilter(boolean openFilter) {
        filter = openFilter;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(this.offlineData);
        dest.writeByte(this.offLineStart ? (byte) 1 : (byte) 0);
        dest.writeFloat(this.offLineSecond);
        dest.writeByte(this.filter ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.mUNFilter, flags);
    }

    protected WeCardioTTMConverter(Parcel in) {
        // Read order mirrors writeToParcel: offlineData, offLineStart, offLineSecond, filter, then
        // the filter object.
        this.offlineData = in.createByteArray();
        this.offLineStart = in.readByte() != 0;
        this.offLineSecond = in.readFloat();
        this.filter = in.readByte() != 0;
        this.mUNFilter = in.readParcelable(WeCardioUNFilter.class.getClassLoader());
    }
}
