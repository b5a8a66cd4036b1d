/*
 * Turns raw packets from a six-lead ECG device into channel points, saved sample bytes and a
 * battery level. convert splits packets on the top bit of byte 0. ECG packets are checked against
 * a 3-bit counter, unpacked by parserHeartData into 12 values of 13 bits, expanded by
 * parserSixData into six lead rows, and sent through the filter or straight to the DataProvider.
 * Battery packets only update mBattery, and getRecordData later joins the saved bytes.
 */
package com.torvovik.device;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.List;

public class WeCardioSixLConverter implements IConverter {

    public static final Parcelable.Creator<WeCardioSixLConverter> CREATOR = new Parcelable.Creator<WeCardioSixLConverter>() {
        @Override
        public WeCardioSixLConverter createFromParcel(Parcel source) {
            return new WeCardioSixLConverter(source);
        }

        @Override
        public WeCardioSixLConverter[] newArray(int size) {
            return new WeCardioSixLConverter[size];
        }
    };

    /**
     * Stays -1 until the first ECG packet so no gap is reported then; it is not parceled.
     */
    private int mLastNum = -1;
    private WeCardioUNFilter mUNFilter;
    private boolean filter;
    private int mBattery = 0;

    public WeCardioSixLConverter() {
        mUNFilter = new WeCardioUNFilter();
    }

    /**
     * Bits are numbered from the top of byte 0: bit i is bit 7 - i % 8 of byte i / 8, so bit 4 is
     * shift 3 of byte 0.
     */
    private static byte getBytesIndex(int index) {
        return index == 0 ? (byte) 0 : (byte) (index / 8);
    }

    public static byte getOffset(int index) {
        return (byte) (index % 8);
    }

    private int parserBatteryData(short[] data) {
        // The low 6 bits give a level from 0 to 63.
        return data[0] & 0xFF & 0x3F;
    }

    /**
     * Expects at least 20 unsigned bytes; each result is low byte | nibble << 8 | top bit << 12,
     * from 0 to 8191.
     */
    int[] parserHeartData(short[] lefts) {
        // bits 4..15 carry the top bit of each of the 12 samples
        byte[] buffer = new byte[12];
        int k = 0;
        for (int i = 4; i <= 15; i++) {
            buffer[k++] = (byte) ((lefts[getBytesIndex(i)] >> (7 - getOffset(i))) & 0x01);
        }
        k = 0;
        int[] data = new int[12];
        // every 3 bytes hold two samples: low byte A, shared nibble byte, low byte B
        for (int i = 16; i <= 159; i += 24) {
            // i takes 16, 40, ..., 136: six groups at bytes 2-4, 5-7, ..., 17-19.
            short left0 = lefts[getBytesIndex(i)];
            byte heartA = (byte) ((lefts[getBytesIndex(i + 8)] >> 0x4) & 0x0F);
            byte heartB = (byte) (lefts[getBytesIndex(i + 8)] & 0x0F);
            // The index is evaluated before the right side, so k already points past the slot and
            // k - 1 (and k - 2 + 1 below) is that sample's own top bit. For example, data[0] uses
            // byte 2, the high nibble of byte 3 and bit 4, while data[1] uses byte 4, the low
            // nibble of byte 3 and bit 5.
            data[k++] = left0 | (heartA << 8) | (buffer[k - 1] << 12);
            data[k++] = lefts[getBytesIndex(i + 16)] | (heartB << 8) | (buffer[k - 2 + 1] << 12);
        }
        return data;
    }

    /**
     * Even values form row 0 and odd values row 1; rows 2 to 5 are b - a, -(a + b) / 2, a - b / 2
     * and b - a / 2, truncated, so a = 1000, b = 1200 gives 200, -1100, 400, 700. A value of 100
     * or less zeroes all of rows 2 to 5, including columns already computed, while later columns
     * are still filled.
     */
    private int[][] parserSixData(int[] data) {
        int[][] results = new int[6][6];
        for (int i = 0; i < results[0].length; i++) {
            results[0][i] = data[i * 2];
            results[1][i] = data[i * 2 + 1];

            if (results[0][i] <= 100 || results[1][i] <= 100) {
                Arrays.fill(results[2], 0);
                Arrays.fill(results[3], 0);
                Arrays.fill(results[4], 0);
                Arrays.fill(results[5], 0);
            } else {
                results[2][i] = results[1][i] - results[0][i];
                results[3][i] = (int) ((results[1][i] + results[0][i]) * (-0.5));
                results[4][i] = results[0][i] - (int) (results[1][i] * 0.5);
                results[5][i] = results[1][i] - (int) (results[0][i] * 0.5);
            }
        }
        return results;
    }

    @Override
    public void convert(@NonNull DataProvider dataProvider, @NonNull byte[] pBytes, int dtype, boolean save) {
        short[] data = new short[pBytes.length];
        for (int i = 0; i < pBytes.length; i++) {
            data[i] = (short) (pBytes[i] & 0xFF);
        }
        int index = (data[0] >> 7) & 0x01;
        switch (index) {
            case 0: {
                int num = ((data[0] >> 4) & 0x07);
                // a gap in the packet counter is padded with zero points
                if (mLastNum != -1 && num != (mLastNum + 1) % 8) {
                    int[] fixedValues = new int[6];
                    Arrays.fill(fixedValues, 0);
                    dataProvider.addPoints(fixedValues, 1, save);
                    dataProvider.addPoints(fixedValues, 2, save);
                }
                mLastNum = num;
                int[] result = parserHeartData(data);
                int[][] parserResults = parserSixData(result);
                for (int i = 0; i < parserResults.length; i++) {
                    // The filter path does not receive save.
                    if (filter) {
                        mUNFilter.rtFilter(parserResults[i], dataProvider, i + 1);
                    } else {
                        dataProvider.addPoints(parserResults[i], i + 1, save);
                    }
                }
                // Each value is stored little-endian in 2 bytes, 24 bytes per packet, in data slot
                // 1, which getRecordData reads.
                if (save) {
                    byte[] bytes = new byte[result.length * 2];
                    for (int i = 0; i < result.length; i++) {
                        bytes[i * 2] = (byte) (result[i] & 0xFF);
                        bytes[i * 2 + 1] = (byte) ((result[i] >> 8) & 0xFF);
                    }
                    dataProvider.addData(bytes, 1);
                }
            }
            break;
            case 1: {
                mBattery = parserBatteryData(data);
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void convert(@NonNull DataProvider dataProvider, @NonNull int[] pacgSlice, int dtype, boolean save) {

    }

    @Override
    public void convert(@NonNull DataProvider dataProvider, @NonNull int[][] pacgSlice, int dtype, boolean save) {

    }

    @Override
    public byte[] getRecordData(@NonNull DataProvider recordData) {
        // Built once and cached in the provider; each chunk gets a 24-byte slot, matching what
        // convert saves.
        if (recordData.getRecordData() == null) {
            List<byte[]> pointsPartTwoByte = recordData.getDatas().get(1);
            if (pointsPartTwoByte == null) {
                return null;
            }
            byte[] total = new byte[pointsPartTwoByte.size() * 12 * 2];
            for (int i = 0; i < pointsPartTwoByte.size(); i++) {
                byte[] bytes = pointsPartTwoByte.get(i);
                System.arraycopy(bytes, 0, total, i * 12 * 2, bytes.length);
            }
            recordData.setRecordData(total);
        }
        return recordData.getRecordData();
    }

    @Override
    public void openFilter(boolean filter) {
        this.filter = filter;
    }

    @Override
    public int[] ecgFragmentFilter(int[] data) {
        return mUNFilter.fragmentFilter(data);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getBattery() {
        return mBattery;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.filter ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.mUNFilter, flags);
    }

    /**
     * Reads in writeToParcel order; mLastNum and mBattery keep their defaults.
     */
    protected WeCardioSixLConverter(Parcel in) {
        this.filter = in.readByte() != 0;
        this.mUNFilter = in.readParcelable(WeCardioUNFilter.class.getClassLoader());
    }
}
