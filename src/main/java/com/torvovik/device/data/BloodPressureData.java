/*
 * Carries one blood pressure result (diastolic, systolic, pulse rate), grades it into a level from
 * 0 to 4, packs it into a 6-byte record, and moves it between Android components as a Parcelable.
 */
package com.torvovik.device.data;

import android.os.Parcel;
import android.os.Parcelable;

public class BloodPressureData implements Parcelable {

    private int diastolic;// 低压
    private int systolic;// 高压
    private int hr;// 脉率

    //获取血压等级
    public int getDegree() {

        // Only readings with diastolic at least 80 or systolic at least 120 rank above 0; the
        // checks then run from most to least severe and the first match wins, e.g. systolic 150
        // with diastolic 105 returns 3, not 2.
        if (diastolic >= 80 || systolic >= 120) {
            if (systolic >= 180 || diastolic >= 110) {//严重高血压
                return 4;
            } else if (systolic >= 160 && systolic <= 179
                    || (diastolic >= 100 && diastolic <= 109)) {//中度高血压
                return 3;
            } else if (systolic >= 140 && systolic <= 159
                    || (diastolic >= 90 && diastolic <= 99)) {//轻度高血压
                return 2;
            } else  {
                // Reached for raised readings that fall below every band, e.g. systolic 130 with
                // diastolic 85 gives 1.
                return 1;
            }
        } else {
            return 0;//正常血压
        }
    }


    public int getDiastolic() {
        return diastolic;
    }

    public int getHr() {
        return hr;
    }

    public byte[] getRecordData() {
        // Each value becomes a 16-bit little-endian pair in the order pulse rate, diastolic,
        // systolic; pulse 72 is written as 0x48, 0x00, and bits above 16 are dropped.
        byte[] data = new byte[6];
        data[0] = (byte) ((hr >> 0) & 0XFF);
        data[1] = (byte) ((hr >> 8) & 0XFF);
        data[2] = (byte) ((this.diastolic >> 0) & 0XFF);
        data[3] = (byte) ((this.diastolic >> 8) & 0XFF);
        data[4] = (byte) ((this.systolic >> 0) & 0XFF);
        data[5] = (byte) ((this.systolic >> 8) & 0XFF);
        return data;
    }

    public int getSystolic() {
        return systolic;
    }

    public void setDiastolic(int diastolic) {
        this.diastolic = diastolic;
    }

    public void setHr(int hr) {
        this.hr = hr;
    }

    public void setSystolic(int systolic) {
        this.systolic = systolic;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order systolic, diastolic, hr must match the read order in the Parcel
        // constructor.
        dest.writeInt(this.systolic);
        dest.writeInt(this.diastolic);
        dest.writeInt(this.hr);
    }

    public BloodPressureData() {
    }

    protected BloodPressureData(Parcel in) {
        this.systolic = in.readInt();
        this.diastolic = in.readInt();
        this.hr = in.readInt();
    }

    public static final Creator<BloodPressureData> CREATOR = new Creator<BloodPressureData>() {
        @Override
        public BloodPressureData createFromParcel(Parcel source) {
            return new BloodPressureData(source);
        }

        @Override
        public BloodPressureData[] newArray(int size) {
            return new BloodPressureData[size];
        }
    };
}
