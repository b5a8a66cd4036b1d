/*
 * Holds one blood sugar reading (time, value, description) together with the reference range it is
 * judged against, and carries it between Android components as a Parcelable by writing and reading
 * the five fields in one fixed order.
 */
package com.torvovik.pdf;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class BloodSugarPdfData implements Parcelable
{
    /**
     * Nothing here checks that referenceMin is at most referenceMax; the setters and constructor
     * store whatever they are given.
     */
    private float referenceMax;
    private float referenceMin;

    private long timeInMillis;
    private float value;
    private String description;

    public BloodSugarPdfData(long timeInMillis, float value, String description , float referenceMin, float referenceMax)
    {
        this.timeInMillis = timeInMillis;
        this.value = value;
        this.description = description;
        this.referenceMin = referenceMin;
        this.referenceMax = referenceMax;
    }

    public String getDescription()
    {
        // Callers always get a non-null string here, though the field itself may be null, and
        // toString prints that null as-is.
        return description != null ? description : "";
    }

    public float getReferenceMax()
    {
        return referenceMax;
    }

    public float getReferenceMin()
    {
        return referenceMin;
    }

    public long getTimeInMillis()
    {
        return timeInMillis;
    }

    public float getValue()
    {
        return value;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setReferenceMax(float referenceMax)
    {
        this.referenceMax = referenceMax;
    }

    public void setReferenceMin(float referenceMin)
    {
        this.referenceMin = referenceMin;
    }

    public void setTimeInMillis(long timeInMillis)
    {
        this.timeInMillis = timeInMillis;
    }

    public void setValue(float value)
    {
        this.value = value;
    }

    @Override
    @NonNull
    public String toString()
    {
        return "BloodSugarPdfData{" +
                "timeInMillis=" + timeInMillis +
                ", value=" + value +
                ", description='" + description + '\'' +
                ", referenceMin=" + referenceMin +
                ", referenceMax=" + referenceMax +
                '}';
    }

    @Override
    public int describeContents()
    {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // This write order must match the reads in the Parcel constructor. Swapping the two
        // reference floats in only one place would silently exchange min and max.
        dest.writeLong(this.timeInMillis);
        dest.writeFloat(this.value);
        // A null description is written as null and read back as null.
        dest.writeString(this.description);
        dest.writeFloat(this.referenceMin);
        dest.writeFloat(this.referenceMax);
    }

    /**
     * Leaves the numeric fields at zero and the description null, which getDescription reports as
     * "".
     */
    public BloodSugarPdfData()
    {

    }

    protected BloodSugarPdfData(Parcel in)
    {
        this.timeInMillis = in.readLong();
        this.value = in.readFloat();
        this.description = in.readString();
        this.referenceMin = in.readFloat();
        this.referenceMax = in.readFloat();
    }

    /**
     * Android looks up this exact public static field to rebuild instances. newArray returns an
     * array whose slots are all null.
     */
    public static final Creator<BloodSugarPdfData> CREATOR = new Creator<BloodSugarPdfData>()
    {
        @Override
        public BloodSugarPdfData createFromParcel(Parcel source)
        {
            return new BloodSugarPdfData(source);
        }

        @Override
        public BloodSugarPdfData[] newArray(int size)
        {
            return new BloodSugarPdfData[size];
        }
    };
}
