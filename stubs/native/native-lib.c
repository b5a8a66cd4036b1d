/*
 * Stand-in for libnative-lib.so, the native ECG analyser that com.mivatia.ecg.Ecg and
 * utils.DataCoder load (System.loadLibrary("native-lib")); the real library can't be had.
 *
 * Ecg: points pass through unchanged to OutPointsInfo.ecgPoint. A small R-peak detector
 * (rpeak.h) on channel 0 calls back Ecg.onDetectQRS for each beat; getHR is the mean rate of the
 * last 8 RR intervals; every minute of points gives Ecg.onGetTrend and onGetIntervalStatistic,
 * and term gives onGetTotalStatistic. Of the arrhythmias it tells only sinus tachycardia (23) and
 * bradycardia (24) by the limits of setSinusEventPara (a beat's rate above TH_TAC.nMinHR, or below
 * TH_BRD.nMaxHR, for nMinNum beats in a row), and lead-off (48) while the points come with the
 * patch's lead-off flag (no = 1), through onDetectEventBegin/End; its event counters stay 0, and the
 * other set* and enable* parameters are accepted and unused.
 * filter returns the data unfiltered. sign is a licence check: the stand-in holds no key, so no
 * id passes it and the library stays unsigned.
 *
 * DataCoder: ds, s, ds1 and s1 stand in for a 16-byte block cipher that can't be had; they return
 * the block unchanged.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#include "rpeak.h"

#define HIST_BINS 30    /* 10 bpm per bin, 0..299 bpm */
#define LAST_RR 8

typedef struct {
    int qrs;            /* beats detected */
    int beats;          /* beats with a heart rate (an RR interval before them) */
    int sumHR;
    int maxHR, maxHRpos;
    int minHR, minHRpos;
} HRStats;

/* A sinus rate rule: limit and beats in a row, the run so far, whether its event is on. */
typedef struct {
    int limit, minNum;
    int run;
    long start;
    int on;
} SinusRule;

typedef struct {
    int fs;
    int channels;
    long long tickTime;  /* record start, ms since 1970 */
    RPeak det;
    long points;
    long lastR;          /* sample of the last R point, -1 before the first */
    int rr[LAST_RR];
    int rrCount;
    HRStats minute;
    long minuteStart;
    HRStats total;
    int hist[HIST_BINS];
    SinusRule tac, brd;
    int leadOff;
    long leadOffStart;
} EcgState;

static EcgState *new_state(int fs, int channels, long long tickTime)
{
    EcgState *s = calloc(1, sizeof(EcgState));
    s->fs = fs > 0 ? fs : 125;
    s->channels = channels > 0 ? channels : 1;
    s->tickTime = tickTime;
    s->lastR = -1;
    rp_init(&s->det, s->fs);
    return s;
}

static EcgState *state_of(JNIEnv *env, jobject thiz)
{
    jclass c = (*env)->GetObjectClass(env, thiz);
    jfieldID f = (*env)->GetFieldID(env, c, "nativeECG", "J");
    return (EcgState *)(intptr_t)(*env)->GetLongField(env, thiz, f);
}

static void stats_add(HRStats *st, int hr, long pos)
{
    if (st->beats == 0 || hr > st->maxHR) { st->maxHR = hr; st->maxHRpos = (int)pos; }
    if (st->beats == 0 || hr < st->minHR) { st->minHR = hr; st->minHRpos = (int)pos; }
    st->beats++;
    st->sumHR += hr;
}

static int stats_mean(const HRStats *st)
{
    return st->beats ? st->sumHR / st->beats : 0;
}

/* Calls Ecg's private callback; returns nonzero if it threw (the exception is left pending). */
static int call_back(JNIEnv *env, jobject thiz, const char *name, const char *sig, jobject arg)
{
    jclass c = (*env)->GetObjectClass(env, thiz);
    jmethodID m = (*env)->GetMethodID(env, c, name, sig);
    if (m) (*env)->CallVoidMethod(env, thiz, m, arg);
    return (*env)->ExceptionCheck(env);
}

/* A new array holding the same bytes (filter, and the DataCoder block). */
static jbyteArray copy_bytes(JNIEnv *env, jbyteArray data)
{
    if (!data) return NULL;
    jsize n = (*env)->GetArrayLength(env, data);
    jbyteArray out = (*env)->NewByteArray(env, n);
    jbyte *p = (*env)->GetByteArrayElements(env, data, NULL);
    (*env)->SetByteArrayRegion(env, out, 0, n, p);
    (*env)->ReleaseByteArrayElements(env, data, p, JNI_ABORT);
    return out;
}

/* ---- StatisticElement, built as JSON and read by StatisticElement.fromJson ---- */

#define BASIC "{\"nEventNum\":0,\"nEventDur\":0,\"nMaxDur\":0,\"nMaxDurPos\":0}"
#define COUNT "{\"nEventNum\":0,\"nBeatsNum\":0}"

static jobject make_statistic(JNIEnv *env, const EcgState *s, const HRStats *st, long fromPoint)
{
    char buf[8192];
    int len = 0;
    time_t t = (time_t)(s->tickTime / 1000 + fromPoint / s->fs);
    struct tm tm;
    gmtime_r(&t, &tm);
#define PUT(...) len += snprintf(buf + len, sizeof(buf) - len, __VA_ARGS__)
    PUT("{\"ListInitTime\":{\"nHour\":%d,\"nMinute\":%d,\"nSecond\":%d},", tm.tm_hour, tm.tm_min, tm.tm_sec);
    PUT("\"fAlgoDataStrVersion\":0,");
    PUT("\"ListHR\":{\"nMeanHR\":%d,\"nMaxHR\":%d,\"nMaxHRpos\":%d,\"nMinHR\":%d,\"nMinHRpos\":%d},",
        stats_mean(st), st->maxHR, st->maxHRpos, st->minHR, st->minHRpos);
    PUT("\"ListBeat\":{\"nTotalNum\":%d,\"nNormalNum\":%d,\"nPVCnum\":0,\"nSVPBnum\":0,\"nOtherNum\":0,"
        "\"nPaceBeatNum\":0,\"nPvNum\":0,\"nPaNum\":0,\"nPavNum\":0},", st->qrs, st->qrs);
    PUT("\"ListPVC\":{\"RUNlist\":" COUNT ",\"BGMlist\":" COUNT ",\"VBRDlist\":" COUNT ",\"VPBlist\":" COUNT
        ",\"TGMlist\":" COUNT ",\"CPTlist\":" COUNT ",\"VTAlist\":" COUNT ",\"NSVTlist\":" COUNT
        ",\"VRTlist\":" COUNT ",\"MTIlist\":" COUNT ",\"nEventNum\":0,\"nBeatsNum\":0},");
    PUT("\"ListSVPB\":{\"SVPBlist\":" COUNT ",\"SVCPTlist\":" COUNT ",\"SVBGMlist\":" COUNT
        ",\"SVTGMlist\":" COUNT ",\"SVTAlist\":" COUNT ",\"nEventNum\":0,\"nBeatsNum\":0},");
    PUT("\"ListSQA\":[");
    for (int i = 0; i < s->channels; i++)
        PUT("%s{\"LeadOffList\":" BASIC ",\"OverLoadList\":" BASIC ",\"HFnoiseList\":" BASIC "}", i ? "," : "");
    PUT("],\"nListNum\":%d,", s->channels);
    PUT("\"ListSinusEvent\":{\"TACList\":" BASIC ",\"BRDList\":" BASIC ",\"nMinBRD\":0,\"nMinBRDpos\":0,"
        "\"IREGList\":" BASIC ",\"nMaxTAC\":0,\"nMaxTACpos\":0},");
    PUT("\"ListAF\":{\"AFelement\":" BASIC ",\"nMinRR\":0,\"nMinRRpos\":0,\"nMaxRR\":0,\"nMaxRRpos\":0},");
    PUT("\"ListVFVTA\":" BASIC ",");
    PUT("\"ListAsysPasMis\":{\"AsysList\":" BASIC ",\"PasList\":" BASIC ",\"MisList\":" BASIC "},");
    PUT("\"ListTrigger\":{\"nEventNum\":0,\"nCase0Num\":0,\"nCase1Num\":0,\"nCase2Num\":0},");
    for (int k = 0; k < 2; k++) {
        PUT("\"%s\":[", k ? "ListSTD" : "ListSTE");
        for (int i = 0; i < s->channels; i++)
            PUT("%s{\"STelement\":" BASIC ",\"nMaxST\":0,\"nMaxSTpos\":0}", i ? "," : "");
        PUT("],");
    }
    PUT("\"ListPACE\":{\"PNSList\":" BASIC ",\"PNCList\":" BASIC ",\"PNPList\":" BASIC "}}");
#undef PUT
    if (len >= (int)sizeof(buf)) return NULL;
    jclass c = (*env)->FindClass(env, "com/mivatia/ecg/StatisticElement");
    jmethodID m = (*env)->GetStaticMethodID(env, c, "fromJson", "(Ljava/lang/String;)Lcom/mivatia/ecg/StatisticElement;");
    jstring json = (*env)->NewStringUTF(env, buf);
    jobject o = (*env)->CallStaticObjectMethod(env, c, m, json);
    return (*env)->ExceptionCheck(env) ? NULL : o;
}

static jobject make_trend(JNIEnv *env, const HRStats *st)
{
    jclass c = (*env)->FindClass(env, "com/mivatia/ecg/TrendElement");
    jobject o = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
    (*env)->SetIntField(env, o, (*env)->GetFieldID(env, c, "nMeanHR", "I"), stats_mean(st));
    (*env)->SetIntField(env, o, (*env)->GetFieldID(env, c, "nMaxHR", "I"), st->maxHR);
    (*env)->SetIntField(env, o, (*env)->GetFieldID(env, c, "nMinHR", "I"), st->minHR);
    return o;
}

static jobject make_qrs(JNIEnv *env, const EcgState *s, long r, double amp, jbyte sqa)
{
    jclass c = (*env)->FindClass(env, "com/mivatia/ecg/QrsInfo");
    jobject o = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
    (*env)->SetIntField(env, o, (*env)->GetFieldID(env, c, "offset", "I"), (jint)r);
    jclass mc = (*env)->FindClass(env, "com/mivatia/ecg/QrsMeasureInfo");
    jmethodID mi = (*env)->GetMethodID(env, mc, "<init>", "()V");
    jobjectArray arr = (*env)->NewObjectArray(env, s->channels, mc, NULL);
    for (int i = 0; i < s->channels; i++) {
        jobject m = (*env)->NewObject(env, mc, mi);
        (*env)->SetByteField(env, m, (*env)->GetFieldID(env, mc, "nSQA", "B"), sqa);
        if (i == 0) (*env)->SetShortField(env, m, (*env)->GetFieldID(env, mc, "qrsAmp", "S"), (jshort)amp);
        (*env)->SetObjectArrayElement(env, arr, i, m);
        (*env)->DeleteLocalRef(env, m);
    }
    (*env)->SetObjectField(env, o, (*env)->GetFieldID(env, c, "dataChannel", "[Lcom/mivatia/ecg/QrsMeasureInfo;"), arr);
    return o;
}

/* Reports an event to Ecg's onDetectEventBegin/End; nonzero if the callback threw. */
static int sinus_event(JNIEnv *env, jobject thiz, const char *name, int type, long init, long term)
{
    jclass c = (*env)->FindClass(env, "com/mivatia/ecg/EventInfo");
    jobject o = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
    (*env)->SetIntField(env, o, (*env)->GetFieldID(env, c, "eventType", "I"), type);
    (*env)->SetIntField(env, o, (*env)->GetFieldID(env, c, "initOffset", "I"), (jint)init);
    (*env)->SetIntField(env, o, (*env)->GetFieldID(env, c, "termOffset", "I"), (jint)term);
    int thrown = call_back(env, thiz, name, "(Lcom/mivatia/ecg/EventInfo;)V", o);
    (*env)->DeleteLocalRef(env, o);
    return thrown;
}

/* One beat against a rule: the event begins once the run reaches minNum and ends at the first beat outside. */
static int sinus_beat(JNIEnv *env, jobject thiz, SinusRule *rule, int outside, int type, long r)
{
    if (rule->limit <= 0 || rule->minNum <= 0) return 0;
    if (outside) {
        if (rule->run++ == 0) rule->start = r;
        if (!rule->on && rule->run >= rule->minNum) {
            rule->on = 1;
            return sinus_event(env, thiz, "onDetectEventBegin", type, rule->start, r);
        }
        return 0;
    }
    rule->run = 0;
    if (!rule->on) return 0;
    rule->on = 0;
    return sinus_event(env, thiz, "onDetectEventEnd", type, rule->start, r);
}

static void add_sample(JNIEnv *env, jobject thiz, EcgState *s, jshort v, jbyte no)
{
    double amp = 0;
    long here = s->points++;
    if ((no == 1) != s->leadOff) {
        s->leadOff = no == 1;
        if (s->leadOff) s->leadOffStart = here;
        if (sinus_event(env, thiz, s->leadOff ? "onDetectEventBegin" : "onDetectEventEnd", 48, s->leadOffStart, here)) return;
    }
    int delay = rp_add(&s->det, v, &amp);
    if (delay > 0) {
        long r = here - delay;
        if (s->lastR >= 0) {
            int rr = (int)(r - s->lastR);
            int hr = rr > 0 ? 60 * s->fs / rr : 0;
            s->rr[s->rrCount % LAST_RR] = rr;
            s->rrCount++;
            stats_add(&s->minute, hr, r);
            stats_add(&s->total, hr, r);
            s->hist[hr / 10 < HIST_BINS ? hr / 10 : HIST_BINS - 1]++;
            if (sinus_beat(env, thiz, &s->tac, hr > s->tac.limit, 23, r)
                    || sinus_beat(env, thiz, &s->brd, hr < s->brd.limit, 24, r)) return;
        }
        s->minute.qrs++;
        s->total.qrs++;
        s->lastR = r;
        jobject q = make_qrs(env, s, r, amp, no);
        int thrown = call_back(env, thiz, "onDetectQRS", "(Lcom/mivatia/ecg/QrsInfo;)V", q);
        (*env)->DeleteLocalRef(env, q);
        if (thrown) return;
    }
    if (s->points - s->minuteStart >= 60L * s->fs) {
        jobject t = make_trend(env, &s->minute);
        jobject st = make_statistic(env, s, &s->minute, s->minuteStart);
        memset(&s->minute, 0, sizeof(s->minute));
        s->minuteStart = s->points;
        if (!call_back(env, thiz, "onGetTrend", "(Lcom/mivatia/ecg/TrendElement;)V", t))
            call_back(env, thiz, "onGetIntervalStatistic", "(Lcom/mivatia/ecg/StatisticElement;)V", st);
        (*env)->DeleteLocalRef(env, t);
        (*env)->DeleteLocalRef(env, st);
    }
}

static jobject add_point(JNIEnv *env, jobject thiz, jbyte no, jboolean isPace, jshortArray traces)
{
    EcgState *s = state_of(env, thiz);
    jsize n = (*env)->GetArrayLength(env, traces);
    jshort *p = (*env)->GetShortArrayElements(env, traces, NULL);
    jshort first = n > 0 ? p[0] : 0;

    jclass c = (*env)->FindClass(env, "com/mivatia/ecg/OutPointsInfo");
    jobject o = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
    jshortArray pts = (*env)->NewShortArray(env, n);
    (*env)->SetShortArrayRegion(env, pts, 0, n, p);
    jbyteArray sqa = (*env)->NewByteArray(env, n);
    for (jsize i = 0; i < n; i++) (*env)->SetByteArrayRegion(env, sqa, i, 1, &no);
    (*env)->ReleaseShortArrayElements(env, traces, p, JNI_ABORT);
    (*env)->SetObjectField(env, o, (*env)->GetFieldID(env, c, "ecgPoint", "[S"), pts);
    (*env)->SetObjectField(env, o, (*env)->GetFieldID(env, c, "pnSQA", "[B"), sqa);
    (*env)->SetBooleanField(env, o, (*env)->GetFieldID(env, c, "nIsPACE", "Z"), isPace);

    if (s) add_sample(env, thiz, s, first, no);
    return o;
}

JNIEXPORT jlong JNICALL Java_com_mivatia_ecg_Ecg_initEcg(JNIEnv *env, jobject thiz, jshort fs, jfloat mul,
        jshort channels, jboolean limitChg, jshort maxChg, jfloat basePos, jbyte realTime, jlong tickTime,
        jboolean holter, jobject ejst)
{
    return (jlong)(intptr_t)new_state(fs, channels, tickTime);
}

JNIEXPORT jlong JNICALL Java_com_mivatia_ecg_Ecg_InitEcg2(JNIEnv *env, jobject thiz, jobject param)
{
    jclass c = (*env)->GetObjectClass(env, param);
    jint fs = (*env)->GetIntField(env, param, (*env)->GetFieldID(env, c, "samplingRate", "I"));
    jshort ch = (*env)->GetShortField(env, param, (*env)->GetFieldID(env, c, "channelCount", "S"));
    return (jlong)(intptr_t)new_state(fs, ch, (long long)time(NULL) * 1000);
}

/* The stand-in learns nothing in a pre-pass. */
JNIEXPORT void JNICALL Java_com_mivatia_ecg_Ecg_PreAnalysis(JNIEnv *env, jobject thiz, jobject param)
{
}

/* Licence check: the stand-in holds no key, so the id is never accepted. */
JNIEXPORT void JNICALL Java_com_mivatia_ecg_Ecg_sign(JNIEnv *env, jclass cls, jbyteArray id)
{
}

JNIEXPORT jfloat JNICALL Java_com_mivatia_ecg_Ecg_getVersion(JNIEnv *env, jobject thiz)
{
    return 0.0f;
}

JNIEXPORT void JNICALL Java_com_mivatia_ecg_Ecg_term(JNIEnv *env, jobject thiz, jlong handle)
{
    EcgState *s = (EcgState *)(intptr_t)handle;
    if (!s) return;
    jobject st = make_statistic(env, s, &s->total, 0);
    call_back(env, thiz, "onGetTotalStatistic", "(Lcom/mivatia/ecg/StatisticElement;)V", st);
    free(s);
}

JNIEXPORT void JNICALL Java_com_mivatia_ecg_Ecg_setSTdetectPara(JNIEnv *env, jobject thiz, jobject p) {}
JNIEXPORT void JNICALL Java_com_mivatia_ecg_Ecg_setAFdetPara(JNIEnv *env, jobject thiz, jobject p) {}
JNIEXPORT void JNICALL Java_com_mivatia_ecg_Ecg_setTriggerEvent(JNIEnv *env, jobject thiz, jobject p) {}
/* Reads one rule (a TH_TAC or TH_BRD object) of the sinus settings. */
static void read_rule(JNIEnv *env, jobject setting, const char *field, const char *type, const char *limit, SinusRule *rule)
{
    jclass c = (*env)->GetObjectClass(env, setting);
    jobject o = (*env)->GetObjectField(env, setting, (*env)->GetFieldID(env, c, field, type));
    if (!o) return;
    jclass oc = (*env)->GetObjectClass(env, o);
    rule->limit = (*env)->GetShortField(env, o, (*env)->GetFieldID(env, oc, limit, "S"));
    rule->minNum = (*env)->GetShortField(env, o, (*env)->GetFieldID(env, oc, "nMinNum", "S"));
}

JNIEXPORT void JNICALL Java_com_mivatia_ecg_Ecg_setSinusEventPara(JNIEnv *env, jobject thiz, jobject p)
{
    EcgState *s = state_of(env, thiz);
    if (!s || !p) return;
    read_rule(env, p, "TH_TAC", "Lcom/mivatia/ecg/EcgParameters$StrTH_TAC;", "nMinHR", &s->tac);
    read_rule(env, p, "TH_BRD", "Lcom/mivatia/ecg/EcgParameters$StrTH_BRD;", "nMaxHR", &s->brd);
}
JNIEXPORT void JNICALL Java_com_mivatia_ecg_Ecg_setSupraVentricularEventPara(JNIEnv *env, jobject thiz, jobject p) {}
JNIEXPORT void JNICALL Java_com_mivatia_ecg_Ecg_setVentricularEventPara(JNIEnv *env, jobject thiz, jobject p) {}
JNIEXPORT void JNICALL Java_com_mivatia_ecg_Ecg_setAsysPasMisEventPara(JNIEnv *env, jobject thiz, jobject p) {}
JNIEXPORT void JNICALL Java_com_mivatia_ecg_Ecg_setPACEeventPara(JNIEnv *env, jobject thiz, jobject p) {}
JNIEXPORT void JNICALL Java_com_mivatia_ecg_Ecg_enablePACER(JNIEnv *env, jobject thiz, jboolean on) {}
JNIEXPORT void JNICALL Java_com_mivatia_ecg_Ecg_setACF0(JNIEnv *env, jobject thiz, jshort acf0) {}
JNIEXPORT void JNICALL Java_com_mivatia_ecg_Ecg_setBeatTemplates(JNIEnv *env, jobject thiz, jobjectArray t) {}

JNIEXPORT jobject JNICALL Java_com_mivatia_ecg_Ecg_addPoint2(JNIEnv *env, jobject thiz, jbyte no, jboolean isPace,
        jshortArray traces)
{
    return add_point(env, thiz, no, isPace, traces);
}

JNIEXPORT jobject JNICALL Java_com_mivatia_ecg_Ecg_addPoint3(JNIEnv *env, jobject thiz, jbyte no, jboolean isPace,
        jshortArray traces, jobject reAnalyze)
{
    return add_point(env, thiz, no, isPace, traces);
}

JNIEXPORT jbyteArray JNICALL Java_com_mivatia_ecg_Ecg_filter(JNIEnv *env, jclass cls, jbyteArray data, jshort fs,
        jshort channels, jbyte mode)
{
    return copy_bytes(env, data);
}

JNIEXPORT jobject JNICALL Java_com_mivatia_ecg_Ecg_getTempTotalResult(JNIEnv *env, jobject thiz, jlong handle)
{
    EcgState *s = (EcgState *)(intptr_t)handle;
    return s ? make_statistic(env, s, &s->total, 0) : NULL;
}

JNIEXPORT jint JNICALL Java_com_mivatia_ecg_Ecg_getHR(JNIEnv *env, jobject thiz, jlong handle)
{
    EcgState *s = (EcgState *)(intptr_t)handle;
    if (!s || s->rrCount == 0) return 0;
    int n = s->rrCount < LAST_RR ? s->rrCount : LAST_RR;
    long sum = 0;
    for (int i = 0; i < n; i++) sum += s->rr[i];
    return (jint)(60L * s->fs * n / sum);
}

JNIEXPORT jobject JNICALL Java_com_mivatia_ecg_Ecg_getHRHistInner(JNIEnv *env, jobject thiz, jlong handle)
{
    EcgState *s = (EcgState *)(intptr_t)handle;
    if (!s) return NULL;
    jclass c = (*env)->FindClass(env, "com/mivatia/ecg/TrendElement$StrHRhist");
    jobject o = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
    jintArray a = (*env)->NewIntArray(env, HIST_BINS);
    (*env)->SetIntArrayRegion(env, a, 0, HIST_BINS, s->hist);
    (*env)->SetObjectField(env, o, (*env)->GetFieldID(env, c, "nHRhist", "[I"), a);
    return o;
}

/* ---- utils.DataCoder: the cipher can't be had; the block comes back unchanged ---- */

JNIEXPORT jbyteArray JNICALL Java_utils_DataCoder_ds(JNIEnv *env, jclass cls, jbyteArray token)
{
    return copy_bytes(env, token);
}

JNIEXPORT jbyteArray JNICALL Java_utils_DataCoder_s(JNIEnv *env, jclass cls, jbyteArray token)
{
    return copy_bytes(env, token);
}

JNIEXPORT jbyteArray JNICALL Java_utils_DataCoder_ds1(JNIEnv *env, jobject thiz, jbyteArray token)
{
    return copy_bytes(env, token);
}

JNIEXPORT jbyteArray JNICALL Java_utils_DataCoder_s1(JNIEnv *env, jobject thiz, jbyteArray token)
{
    return copy_bytes(env, token);
}
