/*
 * Small R-peak detector shared by the two JNI stand-ins (native-lib.c and torvovik.c); it stands in
 * for the beat detection of the native libraries that can't be had. Plain slope-energy detector:
 * squared slope summed over ~100 ms, an adaptive threshold at 40% of the running peak level, and a
 * 250 ms refractory time. A beat is confirmed 100 ms after the energy peak; its R point is the
 * largest deviation from the baseline inside the peak's window.
 */
#ifndef RPEAK_H
#define RPEAK_H

#include <string.h>

#define RP_MAXW 128

typedef struct {
    int fs;
    int w;              /* integration window in samples */
    long n;             /* samples seen */
    double base;        /* slow baseline */
    double x[RP_MAXW];  /* last samples (ring) */
    double e[RP_MAXW];  /* last squared slopes (ring) */
    double sum;         /* sum of e over the window */
    double level;       /* running peak level of sum */
    double learn;       /* largest sum seen while learning */
    int inPeak;
    double peak;        /* largest sum of the current candidate */
    long peakAt;
    long lastBeat;
    long lastCheck;
} RPeak;

static void rp_init(RPeak *d, int fs)
{
    memset(d, 0, sizeof(*d));
    d->fs = fs > 0 ? fs : 125;
    d->w = d->fs / 10;
    if (d->w < 2) d->w = 2;
    if (d->w > RP_MAXW / 2) d->w = RP_MAXW / 2;
    d->lastBeat = -d->fs;
}

/*
 * Feeds one sample. Returns the number of samples between the detected R point and this sample
 * (>0) when a beat is confirmed, else 0. *amp gets the R amplitude above the baseline.
 */
static int rp_add(RPeak *d, double v, double *amp)
{
    long n = d->n++;
    int w = d->w;
    if (n == 0) d->base = v;
    d->base += (v - d->base) / (2.0 * d->fs);
    double prev = n >= 2 ? d->x[(n - 2) % RP_MAXW] : v;
    d->x[n % RP_MAXW] = v;
    double slope = v - prev;
    double e = slope * slope;
    if (n >= w) d->sum -= d->e[(n - w) % RP_MAXW];
    d->e[n % RP_MAXW] = e;
    d->sum += e;

    if (n < d->fs) {                   /* first second: learn the signal level */
        if (d->sum > d->learn) d->learn = d->sum;
        if (n == d->fs - 1) { d->level = d->learn; d->lastCheck = n; }
        return 0;
    }
    if (!d->inPeak) {
        if (d->sum > 0.4 * d->level && d->sum > 0 && n - d->lastBeat > d->fs / 4) {
            d->inPeak = 1;
            d->peak = d->sum;
            d->peakAt = n;
        } else if (n - d->lastCheck > 2 * d->fs) {
            /* no beat for 2 s: lower the level so smaller beats are found */
            d->level *= 0.5;
            d->lastCheck = n;
        }
        return 0;
    }
    if (d->sum > d->peak) {
        d->peak = d->sum;
        d->peakAt = n;
    }
    if (n - d->peakAt < w) return 0;

    /* confirmed: the R point is the largest deviation in the window ending at the energy peak */
    d->inPeak = 0;
    d->level = 0.875 * d->level + 0.125 * d->peak;
    long r = d->peakAt;
    double best = -1;
    for (long k = d->peakAt - w; k <= d->peakAt; k++) {
        if (k < 0 || n - k >= RP_MAXW) continue;
        double dev = d->x[k % RP_MAXW] - d->base;
        if ((dev < 0 ? -dev : dev) > best) { best = dev < 0 ? -dev : dev; r = k; }
    }
    if (amp) *amp = d->x[r % RP_MAXW] - d->base;
    d->lastBeat = r;
    d->lastCheck = n;
    return (int)(n - r) > 0 ? (int)(n - r) : 1;
}

#endif
