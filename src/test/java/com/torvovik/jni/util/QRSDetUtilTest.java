package com.torvovik.jni.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QRSDetUtilTest {

    /** A beat every 160 samples at 200 Hz (75 bpm): baseline wander, noise and a narrow QRS. */
    private static int sample(int n) {
        int k = n % 160;
        double v = 200 * Math.sin(2 * Math.PI * n / 600.0) + ((n * 7919) % 11 - 5);
        // Triangular spike, 5 samples wide: 500, 700, 900, 700, 500 above the baseline, peaking at
        // k = 80.
        if (k >= 78 && k <= 82) {
            v += 900 - 200 * Math.abs(k - 80);
        }
        return (int) v;
    }

    @Test
    public void detectsEachBeatAndAveragesTheRate() {
        int fs = QRSDetUtil.SAMPLING_200;
        QRSDetUtil.doQRSDet(fs, 0, 1);
        QRSDetCache cache = new QRSDetCache();
        int beats = 0;
        int pre = 0;
        int cur = 0;
        int hr = 0;
        for (int n = 0; n < fs * 20; n++) {
            int delay = QRSDetUtil.doQRSDet(fs, sample(n), 0);
            // cur counts samples from 1, so cur - pre is the number of samples between two
            // reported beats.
            cur++;
            if (delay != 0) {
                beats++;
                // The first beat has nothing before it, so it gives no interval.
                if (pre != 0) {
                    cache.add((int) QRSDetUtil.getHRValueFromPoint(fs, pre, cur));
                    hr = cache.poll();
                }
                pre = cur;
            }
        }

        // 25 beats in 20 s, less the one in the detector's first (learning) second.
        assertEquals(24, beats);
        // 60 s * 200 Hz / 160 samples = 75 beats a minute.
        assertEquals(75, hr);
        // Intervals outside 64..480 samples at 320 Hz (40..300 here) are no rate.
        assertEquals(0f, QRSDetUtil.getHRValueFromPoint(fs, 0, 301), 0f);
        assertEquals(0f, QRSDetUtil.getHRValueFromPoint(fs, 0, 39), 0f);
    }
}
