package com.torvovik.device;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * Baseline-wander filter for the single-lead and multi-lead devices: each sample minus the output
 * of a linear-phase low-pass FIR (Hamming-windowed sinc, unity gain at DC), so a flat line gives 0.
 * The real-time form keeps its state per channel (1..12) and delays the raw samples by half the
 * filter length so each lines up with its baseline; the fragment form filters a whole record.
 */
public class WeCardioUNFilter implements Parcelable {

    private static final int MAX_CHANNEL = 12;

    private final int length;
    private final double cutoff;
    /** Low-pass coefficients; their output is the baseline that is taken away. */
    private final double[] coefficients;
    /** Per channel: the latest samples the convolution reads, as ring buffers. */
    private final double[][] window;
    private final int[] windowIndex = new int[MAX_CHANNEL];
    /** Per channel: raw samples waiting until their baseline is known. */
    private final int[][] delay;
    private final int[] delayIndex = new int[MAX_CHANNEL];
    /** Per channel: samples received, up to the delay length. */
    private final int[] filled = new int[MAX_CHANNEL];

    /**
     * Two seconds of taps at 200 Hz with a 0.5 Hz cut-off; callers at 64 and 320 Hz get a cut-off
     * that scales with their rate.
     */
    public WeCardioUNFilter() {
        // 401 = 2 s × 200 Hz + 1 taps, so the delay is 200 samples, one second at 200 Hz.
        this(401, 0.5 / 200);
    }

    /**
     * @param length odd number of taps
     * @param cutoff cut-off frequency in cycles per sample
     */
    WeCardioUNFilter(int length, double cutoff) {
        this.length = length;
        this.cutoff = cutoff;
        coefficients = lowPass(length, cutoff);
        window = new double[MAX_CHANNEL][length];
        // (length-1)/2 samples reaches the centre tap, so the raw sample leaving the delay lines
        // up with the baseline just computed.
        delay = new int[MAX_CHANNEL][(length - 1) / 2];
    }

    private static double[] lowPass(int length, double cutoff) {
        double[] h = new double[length];
        int m = length - 1;
        double sum = 0;
        for (int i = 0; i < length; i++) {
            // n runs from -m/2 to m/2, making the taps symmetric; at n = 0 the sinc takes its
            // limit 2·cutoff.
            double n = i - m / 2.0;
            double sinc = n == 0 ? 2 * cutoff : Math.sin(2 * Math.PI * cutoff * n) / (Math.PI * n);
            h[i] = sinc * (0.54 - 0.46 * Math.cos(2 * Math.PI * i / m));
            sum += h[i];
        }
        // Dividing by the sum gives gain 1 at DC: a constant input of 100 gives a baseline of 100,
        // up to rounding, and an output near 0.
        for (int i = 0; i < length; i++) {
            h[i] /= sum;
        }
        return h;
    }

    /**
     * Filters live samples of one channel and hands each result to the provider. The first
     * (length-1)/2 samples of a channel only fill its delay and give no output.
     */
    public void rtFilter(int[] points, DataProvider provider, int which) {
        // which must be 1 to 12; any other value throws ArrayIndexOutOfBoundsException.
        int ch = which - 1;
        double[] win = window[ch];
        int[] del = delay[ch];
        for (int point : points) {
            if (filled[ch] == 0) {
                // start from a flat baseline at the first sample instead of at zero
                Arrays.fill(win, point);
            }
            // After the write, windowIndex points at the oldest sample, so the loop reads oldest
            // to newest.
            win[windowIndex[ch]] = point;
            windowIndex[ch] = (windowIndex[ch] + 1) % length;
            double baseline = 0;
            for (int i = 0, h = windowIndex[ch]; i < length; i++) {
                baseline += coefficients[i] * win[h];
                if (++h == length) h = 0;
            }
            // The slot is read before it is overwritten: it holds the sample from delay-length
            // samples ago.
            int d = delayIndex[ch];
            // With 401 taps the 201st sample gives the first output, for sample 1, which sits at
            // the centre tap at that moment.
            if (filled[ch] >= del.length) {
                provider.addPoint(del[d] - (int) baseline, which);
            } else {
                filled[ch]++;
            }
            del[d] = point;
            delayIndex[ch] = (d + 1) % del.length;
        }
    }

    /**
     * Filters a whole record with no delay; the record's first and last samples stand in for the
     * samples beyond its ends. The result has the same length; null gives an empty array.
     */
    public int[] fragmentFilter(int[] data) {
        if (data == null) return new int[0];
        int n = data.length;
        int half = (length - 1) / 2;
        int[] result = new int[n];
        for (int i = 0; i < n; i++) {
            double baseline = 0;
            for (int k = 0; k < length; k++) {
                // Indices past either end are clamped to the first or last sample. Cost is n ×
                // length: 3200 samples with 641 taps take about 2 million multiplies. Channel
                // state is not touched.
                int j = Math.min(n - 1, Math.max(0, i + k - half));
                baseline += coefficients[k] * data[j];
            }
            result[i] = data[i] - (int) baseline;
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The coefficients are rebuilt from length and cutoff.
        dest.writeInt(length);
        dest.writeDouble(cutoff);
        // Order must match the Parcel constructor exactly.
        for (int ch = 0; ch < MAX_CHANNEL; ch++) {
            dest.writeDoubleArray(window[ch]);
            dest.writeIntArray(delay[ch]);
        }
        dest.writeIntArray(windowIndex);
        dest.writeIntArray(delayIndex);
        dest.writeIntArray(filled);
    }

    protected WeCardioUNFilter(Parcel in) {
        // Sizing the arrays from the read length first lets the in-place array reads below find
        // matching lengths; Parcel throws when they differ.
        this(in.readInt(), in.readDouble());
        for (int ch = 0; ch < MAX_CHANNEL; ch++) {
            in.readDoubleArray(window[ch]);
            in.readIntArray(delay[ch]);
        }
        in.readIntArray(windowIndex);
        in.readIntArray(delayIndex);
        in.readIntArray(filled);
    }

    public static final Parcelable.Creator<WeCardioUNFilter> CREATOR = new Parcelable.Creator<WeCardioUNFilter>() {
        @Override
        public WeCardioUNFilter createFromParcel(Parcel source) {
            return new WeCardioUNFilter(source);
        }

        @Override
        public WeCardioUNFilter[] newArray(int size) {
            return new WeCardioUNFilter[size];
        }
    };
}
