/*
 * Holds one scale reading (height, weight and a millisecond timestamp) that the PDF creator reads
 * for the current-result box and the history rows. It is Parcelable, so it can be passed between
 * Android components. writeToParcel and the Parcel constructor form a pair whose field order must
 * match.
 */
package com.torvovik.pdf;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class BodyFatScalePdfData implements Parcelable {
    /**
     * Height is in centimetres as the creator divides it by 100 for BMI, and weight is in
     * kilograms.
     */
    private float height, weight;
    private long timeInMillis;

    public BodyFatScalePdfData(float height, float weight, long timeInMillis) {
        this.height = height;
        this.weight = weight;
        this.timeInMillis = timeInMillis;
    }

    public float getHeight() {
        return height;
    }

    public long getTimeInMillis() {
        return timeInMillis;
    }

    public float getWeight() {
        return weight;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setTimeInMillis(long timeInMillis) {
        this.timeInMillis = timeInMillis;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    @NonNull
    @Override
    public String toString() {
        return "BodyFatScalePdfData{" +
                "height=" + height +
                ", weight=" + weight +
                ", timeInMillis=" + timeInMillis +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order: height, weight, then time; the Parcel constructor reads in this same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(this.height);
        dest.writeFloat(this.weight);
        dest.writeLong(this.timeInMillis);
    }

    public BodyFatScalePdfData() {
    }

    protected BodyFatScalePdfData(Parcel in) {
        this.height = in.readFloat();
        this.weight = in.readFloat();
        this.timeInMillis = in.readLong();
    }

    /**
     * Android uses this to rebuild instances from a Parcel, through the protected Parcel
     * constructor.
     */
    public static final Parcelable.Creator<BodyFatScalePdfData> CREATOR = new Parcelable.Creator<BodyFatScalePdfData>() {
        @Override
        public BodyFatScalePdfData createFromParcel(Parcel source) {
            return new BodyFatScalePdfData(source);
        }

        @Override
        public BodyFatScalePdfData[] newArray(int size) {
            return new BodyFatScalePdfData[size];
        }
    };
}
