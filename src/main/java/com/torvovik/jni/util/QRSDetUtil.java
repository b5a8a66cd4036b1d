/*
 * Loads the native library when the class loads, routes each ECG sample to the native QRS routine
 * for its sampling rate, and turns the sample distance between two points into beats per minute,
 * rejecting distances outside a fixed window.
 */
package com.torvovik.jni.util;

public class QRSDetUtil {

    static {
        System.loadLibrary("torvovik");
    }

    public static final int SAMPLING_320 = 320;

    public static final int SAMPLING_160 = 160;

    public static final int SAMPLING_200 = 200;


    /**
     * Scales a sample count defined at 320 Hz to another rate; the product is divided as integers
     * before widening, so at 200 Hz the bounds 64 and 480 become 40 and 300.
     */
    private static float convert(int samplingRate, int k) {
        return samplingRate * k / SAMPLING_320;
    }

    private static final int PRSDET_DEFAULT = 60;

    private static final int MIN_K = 64;

    private static final int MAX_K = 480;

    private static final int RANGE_MIN = 40;
    private static final int RANGE_MAN = 250;

    /**
     * 计算实时心率
     *
     * @param lastK 上一个点的k
     * @param curK  当前一个点的k
     * @return 本次和上次之间计算出来的心率值，间隔超出范围时为0
     */
    public static float getHRValueFromPoint(int samplingRate, float lastK, float curK) {

        float value = curK - lastK;

        if (value < convert(samplingRate, MIN_K)) {
            return 0;
        }

        if (value > convert(samplingRate, MAX_K)) {
            return 0;
        }

        return getHRValueFromPoint(samplingRate, value);
    }

    /**
     * Beats per minute from an interval in samples: at 200 Hz an interval of 160 samples is 0.8 s,
     * giving 75.
     */
    public static float getHRValueFromPoint(int samplingRate, float value) {

        return PRSDET_DEFAULT / (value / samplingRate);
    }

    public static native int QRSDet(int data, int init);

    public static native int QRSDet_160(int data, int init);

    public static native int QRSDet_320(int data, int init);

    public static int doQRSDet(int samplingRate, int data, int init) {

        switch (samplingRate) {
            case SAMPLING_320:
                return QRSDet_320(data, init);
            case SAMPLING_160:
                return QRSDet_160(data, init);
            // 200 Hz and every rate other than 320 or 160 use the plain QRSDet routine.
            case SAMPLING_200:
            default:
                return QRSDet(data, init);
        }
    }
}
