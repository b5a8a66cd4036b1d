/*
 * An immutable reading holding its type code, the parts of the time it was stored, and its value.
 * It travels between components as a Parcelable; the fields are written in constructor-argument
 * order and read back in that same order.
 */
package com.torvovik.device.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One reading of a BeneCheck meter, with the time the meter stored it.
 */
public class BloodSugarData implements Parcelable {

    private final int type;// 1 血糖 GLU, 2 尿酸 UA, 3 胆固醇 CHOL
    private final int year;
    private final int month;// 0-11
    private final int day;
    private final int minute;
    private final int seconds;
    private final int value;

    /**
     * Values are stored as given, without range checks.
     */
    public BloodSugarData(int type, int year, int month, int day, int minute, int seconds, int value) {
        this.type = type;
        this.year = year;
        this.month = month;
        this.day = day;
        this.minute = minute;
        this.seconds = seconds;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public int getMinute() {
        return minute;
    }

    public int getSeconds() {
        return seconds;
    }

    public int getValue() {
        return value;
    }

    protected BloodSugarData(Parcel in) {
        // Java evaluates arguments left to right, so the reads follow writeToParcel's order: type,
        // year, month, day, minute, seconds, value.
        this(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(year);
        dest.writeInt(month);
        dest.writeInt(day);
        dest.writeInt(minute);
        dest.writeInt(seconds);
        dest.writeInt(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable requires this creator to rebuild readings from a parcel through the protected
     * constructor.
     */
    public static final Creator<BloodSugarData> CREATOR = new Creator<BloodSugarData>() {
        @Override
        public BloodSugarData createFromParcel(Parcel in) {
            return new BloodSugarData(in);
        }

        @Override
        public BloodSugarData[] newArray(int size) {
            return new BloodSugarData[size];
        }
    };
}
