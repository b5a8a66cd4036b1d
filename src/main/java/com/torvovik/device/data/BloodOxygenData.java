/*
 * Holds the averaged results of one blood oxygen measurement (pulse rate, oxygen value, Pi) and
 * its waveform bytes, moves them between Android components as a Parcelable, and packs them into a
 * flat record array on request.
 */
package com.torvovik.device.data;

import android.os.Parcel;
import android.os.Parcelable;

public class BloodOxygenData implements Parcelable {

    private byte pulseRate;// 所有测量完后的平均脉率
    private byte bloodOxygen;// 所有测量完后的平均血氧值
    private float pi;// 所有测量完后的Pi值

    private byte[] data;//所有的 波形数据

    /**
     * Cached output of getRecordData; it is not written to the parcel, so a copy rebuilt from a
     * Parcel packs a fresh record on its first call.
     */
    private byte[] mRecordData;

    public byte getBloodOxygen() {
        return bloodOxygen;
    }

    public byte[] getData() {
        return data;
    }

    public float getPi() {
        return pi;
    }

    public byte getPulseRate() {
        return pulseRate;
    }

    /**
     * Builds the record once and returns that same array afterwards, so later setter calls do not
     * change it; data must be non-null and at most 50 bytes, since it follows a 4-byte header in a
     * 54-byte buffer.
     */
    public byte[] getRecordData() {
        if (mRecordData == null) {
            mRecordData = new byte[54];
            mRecordData[0] = pulseRate;
            mRecordData[1] = bloodOxygen;
            // Pi is stored as a 16-bit little-endian count of thousandths: pi 1.5 gives 1500,
            // written as 0xDC then 0x05; bits above 16 are dropped.
            int tmp = (int) (pi * 1000);
            mRecordData[2] = (byte) ((tmp >> 0) & 0XFF);
            mRecordData[3] = (byte) ((tmp >> 8) & 0XFF);
            System.arraycopy(data, 0, mRecordData, 2 + 2, data.length);
        }
        return mRecordData;
    }

    public void setBloodOxygen(byte bloodOxygen) {
        this.bloodOxygen = bloodOxygen;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setPi(float pi) {
        this.pi = pi;
    }

    public void setPulseRate(byte pulseRate) {
        this.pulseRate = pulseRate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.pulseRate);
        dest.writeByte(this.bloodOxygen);
        dest.writeFloat(this.pi);
        dest.writeByteArray(this.data);
    }

    public BloodOxygenData() {
    }

    protected BloodOxygenData(Parcel in) {
        this.pulseRate = in.readByte();
        this.bloodOxygen = in.readByte();
        this.pi = in.readFloat();
        this.data = in.createByteArray();
    }

    public static final Creator<BloodOxygenData> CREATOR = new Creator<BloodOxygenData>() {
        @Override
        public BloodOxygenData createFromParcel(Parcel source) {
            return new BloodOxygenData(source);
        }

        @Override
        public BloodOxygenData[] newArray(int size) {
            return new BloodOxygenData[size];
        }
    };
}
