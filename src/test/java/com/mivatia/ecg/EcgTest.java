/*
 * Feeds Ecg a synthetic one-lead signal and checks its beat reports, its average rate and its
 * total statistic, then the finding text convert2Result builds from a statistic. analyse builds
 * the signal, and each test closes the Ecg once it has read what it needs.
 */
package com.mivatia.ecg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EcgTest {

    /** 125 Hz, an R wave every 100 points (75 bpm) on a wandering baseline. */
    private static Ecg analyse(int seconds, DetectHandler handler) {
        Ecg ecg = new Ecg((short) 125, 4.8828f, (short) 1, false, (short) 50, 0.5f, (byte) 0, 0L, false, null);
        if (handler != null) {
            ecg.addDetectHandler(handler);
        }
        for (int n = 0; n < 125 * seconds; n++) {
            int k = n % 100;
            // A 40-unit sine with a 500-point (4 s) period plus a spike of 300, 450, 600, 450, 300
            // at k 48 to 52, so each peak falls at an index ending in 50; 100 points at 125 Hz are
            // 0.8 s, which is 75 bpm.
            double v = 40 * Math.sin(2 * Math.PI * n / 500.0) + (k >= 48 && k <= 52 ? 600 - 150 * Math.abs(k - 50) : 0);
            ecg.addPoint((byte) 0, false, new short[]{(short) v});
        }
        return ecg;
    }

    @Test
    public void reportsEachBeatAndTheAverageRate() throws Exception {
        final List<Integer> offsets = new CopyOnWriteArrayList<>();
        // Twenty seconds hold 25 spikes; the test waits up to five seconds for 24 reported beats
        // and expects 24 in the total.
        final CountDownLatch beats = new CountDownLatch(24);
        Ecg ecg = analyse(20, new DetectHandler() {
            public void onDetectEventBegin(EventInfo eventInfo) {}
            public void onDetectEventEnd(EventInfo eventInfo) {}
            public void onGetIntervalStatistic(StatisticElement statisticElement) {}
            public void onGetTrend(TrendElement trendElement) {}
            public void onGetTotalHRHist(TrendElement.StrHRhist hrHist) {}
            public void onGetTotalStatistic(StatisticElement statisticElement) {}

            public void onDetectQRS(QrsInfo qrsInfo) {
                offsets.add(qrsInfo.offset);
                beats.countDown();
            }
        });

        assertTrue(beats.await(5, TimeUnit.SECONDS));
        for (int offset : offsets) {
            // Every reported offset must fall on a spike's peak.
            assertEquals(50, offset % 100);
        }
        assertEquals(75, ecg.getAverageHR());
        assertEquals(24, ecg.getTotalStatistic().ListBeat.nTotalNum);
        ecg.close();
        // After close the handle is gone: no rate, and a second close does nothing.
        assertEquals(0, ecg.getAverageHR());
        ecg.close();
    }

    @Test
    public void resultTextNumbersEachFindingAndJoinsSinusFindings() {
        Ecg ecg = analyse(2, null);
        StatisticElement result = ecg.getTotalStatistic();
        ecg.close();
        // Two seconds of signal give no findings, so the result is the single no-finding line
        // ending in CRLF.
        assertEquals("未见异常\r\n", Ecg.convert2Result(result, true));

        result.ListAsysPasMis.AsysList.nEventNum = 1;
        result.ListSinusEvent.BRDList.nEventNum = 2;
        result.ListSinusEvent.TACList.nEventNum = 1;
        result.ListAF.AFelement.nEventNum = 1;
        // Findings are numbered from 1 in order, each line ending in CRLF, and the two sinus
        // findings share one line joined by 、.
        assertEquals("1、停搏\r\n2、窦性心动过缓、窦性心动过速\r\n3、房颤\r\n", Ecg.convert2Result(result, true));
        // Without detail the asystole line is left out.
        assertEquals("1、窦性心动过缓、窦性心动过速\r\n2、房颤\r\n", Ecg.convert2Result(result, false));
    }
}
