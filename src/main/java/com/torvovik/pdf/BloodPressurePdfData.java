/*
 * Holds one reading of systolic, diastolic and hr values with a millisecond timestamp, so readings
 * can be passed between Android components through a Parcel and sorted by time. The fields are
 * written to the Parcel and read back in the same fixed order, and CREATOR rebuilds instances
 * through the protected Parcel constructor. compareTo orders readings by timestamp, earliest
 * first.
 */
package com.torvovik.pdf;

import android.os.Parcel;
import android.os.Parcelable;

public class BloodPressurePdfData implements Parcelable, Comparable<BloodPressurePdfData> {
    private int systolic;
    private int diastolic;
    private int hr;
    private long timeInMillis;

    public BloodPressurePdfData(int systolic, int diastolic, int hr, long timeInMillis) {
        this.systolic = systolic;
        this.diastolic = diastolic;
        this.hr = hr;
        this.timeInMillis = timeInMillis;
    }
    /**
     * Leaves every field at zero until the setters fill them.
     */
    public BloodPressurePdfData() {

    }

    public int getDiastolic() {
        return diastolic;
    }

    public int getHr() {
        return hr;
    }

    public int getSystolic() {
        return systolic;
    }

    public long getTimeInMillis() {
        return timeInMillis;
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

    public void setTimeInMillis(long timeInMillis) {
        this.timeInMillis = timeInMillis;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor, or values land
        // in the wrong fields.
        dest.writeInt(this.systolic);
        dest.writeInt(this.diastolic);
        dest.writeInt(this.hr);
        dest.writeLong(this.timeInMillis);
    }

    protected BloodPressurePdfData(Parcel in) {
        this.systolic = in.readInt();
        this.diastolic = in.readInt();
        this.hr = in.readInt();
        this.timeInMillis = in.readLong();
    }

    public static final Parcelable.Creator<BloodPressurePdfData> CREATOR = new Parcelable.Creator<BloodPressurePdfData>() {
        @Override
        public BloodPressurePdfData createFromParcel(Parcel source) {
            return new BloodPressurePdfData(source);
        }

        @Override
        public BloodPressurePdfData[] newArray(int size) {
            return new BloodPressurePdfData[size];
        }
    };

    @Override
    public int compareTo(BloodPressurePdfData bloodPressurePdfData) {
        // A null argument compares as smaller, so any reading sorts after null.
        if (bloodPressurePdfData == null) {
            return 1;
        } else {
            // Explicit comparisons avoid overflow from subtracting longs; times 1000 and 2000 give
            // -1. Equal times return 0 even when the other values differ.
            if (this.timeInMillis < bloodPressurePdfData.getTimeInMillis()) {
                return -1;
            } else if (this.timeInMillis > bloodPressurePdfData.getTimeInMillis()) {
                return 1;
            } else {
                return 0;
            }
        }
    }
}
