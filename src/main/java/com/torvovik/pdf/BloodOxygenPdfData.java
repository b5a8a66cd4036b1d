/*
 * Holds one reading, a time in milliseconds, a pulse and a blood-oxygen value, for the PDF report,
 * and can be passed through an Android Parcel.
 */
package com.torvovik.pdf;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class BloodOxygenPdfData implements Parcelable {
    private long timeInMillis;
    private int pulse;
    private int bloodOxygen;

    public BloodOxygenPdfData(long timeInMillis, int pulse, int bloodOxygen) {
        this.timeInMillis = timeInMillis;
        this.pulse = pulse;
        this.bloodOxygen = bloodOxygen;
    }

    public int getBloodOxygen() {
        return bloodOxygen;
    }

    public int getPulse() {
        return pulse;
    }

    public long getTimeInMillis() {
        return timeInMillis;
    }

    public void setBloodOxygen(int bloodOxygen) {
        this.bloodOxygen = bloodOxygen;
    }

    public void setPulse(int pulse) {
        this.pulse = pulse;
    }

    public void setTimeInMillis(long timeInMillis) {
        this.timeInMillis = timeInMillis;
    }

    @NonNull
    @Override
    public String toString() {
        return "BloodOxygenPdfData{" +
                "timeInMillis=" + timeInMillis +
                ", pulse=" + pulse +
                ", bloodOxygen=" + bloodOxygen +
                '}';
    }

    @Override
    public int describeContents() {
        // Nothing special such as file descriptors is written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor: the long time, then pulse, then oxygen;
        // changing one side alone mixes up the values.
        dest.writeLong(this.timeInMillis);
        dest.writeInt(this.pulse);
        dest.writeInt(this.bloodOxygen);
    }

    /**
     * Leaves every field at zero until the setters are called.
     */
    public BloodOxygenPdfData() {
    }

    protected BloodOxygenPdfData(Parcel in) {
        this.timeInMillis = in.readLong();
        this.pulse = in.readInt();
        this.bloodOxygen = in.readInt();
    }

    /**
     * Used by the platform to rebuild instances from a Parcel through the protected constructor
     * and to create typed arrays.
     */
    public static final Parcelable.Creator<BloodOxygenPdfData> CREATOR = new Parcelable.Creator<BloodOxygenPdfData>() {
        @Override
        public BloodOxygenPdfData createFromParcel(Parcel source) {
            return new BloodOxygenPdfData(source);
        }

        @Override
        public BloodOxygenPdfData[] newArray(int size) {
            return new BloodOxygenPdfData[size];
        }
    };
}
