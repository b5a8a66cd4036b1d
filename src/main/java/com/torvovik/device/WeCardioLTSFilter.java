package com.torvovik.device;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The baseline-wander filter of WeCardio LTS, sized for its 320 Hz: two seconds of taps with a
 * 0.5 Hz cut-off.
 */
public class WeCardioLTSFilter extends WeCardioUNFilter {

    public WeCardioLTSFilter() {
        // 641 = 2 s × 320 Hz + 1 taps; the real-time delay is 320 samples, one second.
        super(641, 0.5 / 320);
    }

    /**
     * Filters a whole record; see {@link #fragmentFilter(int[])}.
     */
    public int[] blFilterLTS(int[] data) {
        return fragmentFilter(data);
    }

    protected WeCardioLTSFilter(Parcel in) {
        // The parcel holds length and cutoff, so the LTS sizes come back; CREATOR keeps the
        // subclass type.
        super(in);
    }

    public static final Parcelable.Creator<WeCardioLTSFilter> CREATOR = new Parcelable.Creator<WeCardioLTSFilter>() {
        @Override
        public WeCardioLTSFilter createFromParcel(Parcel source) {
            return new WeCardioLTSFilter(source);
        }

        @Override
        public WeCardioLTSFilter[] newArray(int size) {
            return new WeCardioLTSFilter[size];
        }
    };
}
