/*
 * Stand-in for libtorvovik.so, the real-time QRS detector that com.torvovik.jni.util.QRSDetUtil
 * loads (System.loadLibrary("torvovik")); the real library can't be had. One detector per
 * sampling rate (QRSDet 200 Hz, QRSDet_160, QRSDet_320), each the small R-peak detector of
 * rpeak.h: a call feeds one sample and returns the detection delay in samples when it confirms a
 * beat, else 0. init 1 resets that detector and returns 0.
 */
#include <jni.h>

#include "rpeak.h"

static RPeak det200, det160, det320;
static int ready200, ready160, ready320;

static jint qrs_det(RPeak *d, int *ready, int fs, jint datum, jint init)
{
    if (init == 1 || !*ready) {
        rp_init(d, fs);
        *ready = 1;
        if (init == 1) return 0;
    }
    return rp_add(d, datum, 0);
}

JNIEXPORT jint JNICALL Java_com_torvovik_jni_util_QRSDetUtil_QRSDet(JNIEnv *env, jclass cls, jint datum, jint init)
{
    return qrs_det(&det200, &ready200, 200, datum, init);
}

JNIEXPORT jint JNICALL Java_com_torvovik_jni_util_QRSDetUtil_QRSDet_1160(JNIEnv *env, jclass cls, jint datum, jint init)
{
    return qrs_det(&det160, &ready160, 160, datum, init);
}

JNIEXPORT jint JNICALL Java_com_torvovik_jni_util_QRSDetUtil_QRSDet_1320(JNIEnv *env, jclass cls, jint datum, jint init)
{
    return qrs_det(&det320, &ready320, 320, datum, init);
}
