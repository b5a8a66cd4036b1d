/*
 * Feeds 20 seconds of generated ECG bytes through OfflineEcgTest2's parser into its analyser. It
 * checks the QRS callbacks, the mean heart rate and the kept byte stream, then closes the record
 * and checks the DBStatisticTotal row stored for it. The account id in preferences and the user
 * model both use 7, which the stored row must show.
 */
package com.obvifen.ecg.measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mivatia.ecg.DetectHandler;
import com.mivatia.ecg.EventInfo;
import com.mivatia.ecg.QrsInfo;
import com.mivatia.ecg.StatisticElement;
import com.mivatia.ecg.TrendElement;
import com.obvifen.ble.BleDevice2;
import com.obvifen.ble.BleManager2;
import com.obvifen.localdb.action.StatisticTotalOpe;
import com.obvifen.localdb.model.DBStatisticTotal;
import com.obvifen.model.EcgDataModel;
import com.obvifen.model.UserModel;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.utils.EcgTextUtils;
import com.obvifen.utils.PrefsHelper;
import com.obvifen.utils.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Job 6: the analyser a test builds, fed the patch's sample bytes, and the totals it leaves. */
@RunWith(RobolectricTestRunner.class)
public class EcgAnalysisTest {

    @Test
    public void beatsReachTheHandlersAndTheTotalsAreStored() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PrefsHelper.setAccountId(context, "7");
        UserModel user = new UserModel();
        user.id = 7L;
        LienBaseApplication.getInstance().setUserModel(user);
        // the hub listens on the current device; a bare one stands in for the patch here
        BleDevice2 device = BleManager2.getInstance().currentDevice;
        // The constructor reads the shared manager's current device, so a bare BleDevice2 is
        // swapped in only while it runs. The manager's own device is put back right after.
        BleManager2.getInstance().currentDevice = new BleDevice2();
        OfflineEcgTest2 test = new OfflineEcgTest2(context);
        BleManager2.getInstance().currentDevice = device;
        TestManager.getInstance().current = test;
        test.ecgModel = new EcgDataModel();
        test.ecgModel.id = 42;
        test.ecgModel.timebegin = TimeUtils.formatDate(new Date());
        test.startAnalysis();
        // The first latch releases after 24 QRS callbacks, the second after one total statistic.
        final CountDownLatch beats = new CountDownLatch(24);
        final CountDownLatch total = new CountDownLatch(1);
        test.detectHandlers.add(new DetectHandler() {
            public void onDetectEventBegin(EventInfo eventInfo) {}
            public void onDetectEventEnd(EventInfo eventInfo) {}
            public void onGetIntervalStatistic(StatisticElement statisticElement) {}
            public void onGetTrend(TrendElement trendElement) {}
            public void onGetTotalHRHist(TrendElement.StrHRhist hrHist) {}
            public void onDetectQRS(QrsInfo qrsInfo) { beats.countDown(); }
            public void onGetTotalStatistic(StatisticElement statisticElement) { total.countDown(); }
        });

        // 20 s at 125 Hz as the patch sends it (10 samples of 2 bytes a packet, 12 bits, sign in
        // bit 3): an R wave every 100 samples (75 bpm) on a wandering baseline.
        for (int n = 0; n < 125 * 20; n += 10) {
            byte[] packet = new byte[20];
            for (int i = 0; i < 10; i++) {
                int k = (n + i) % 100;
                // Worked example: sample 50 has k = 50, giving a peak of 600 plus a baseline of 40
                // × sin(2π × 50 / 500) ≈ 23.5, so v = 623 = 0x26F. That is packed as 0x02 and
                // 0x6F. A negative v such as −10 packs as 0x0F and 0xF6, so the 12-bit two's
                // complement keeps the sign in bit 3 of the first byte.
                int v = (int) (40 * Math.sin(2 * Math.PI * (n + i) / 500.0)) + (k >= 48 && k <= 52 ? 600 - 150 * Math.abs(k - 50) : 0);
                packet[2 * i] = (byte) (v >> 8 & 0x0F);
                packet[2 * i + 1] = (byte) v;
            }
            // Each 20-byte packet must give exactly 10 points.
            assertEquals(10, test.parsePoints(packet).size());
        }
        assertTrue(beats.await(5, TimeUnit.SECONDS));
        // An R wave every 100 samples at 125 samples a second gives 125 × 60 / 100 = 75 beats a
        // minute.
        assertEquals(75, test.getAverageHr());
        // 2500 samples of 2 bytes each, so the stream keeps every byte fed in.
        assertEquals(2500 * 2, test.dataStream.size());

        // The timestamp is set to 20 before closing, and the stored row's total time must show 20.
        TestManager.getInstance().setTimestamp(20);
        test.ecg.close();
        assertTrue(total.await(5, TimeUnit.SECONDS));
        List<DBStatisticTotal> rows = StatisticTotalOpe.queryForRecordId(42);
        // Retries up to 100 times, 20 ms apart, giving about 2 s for the row to appear.
        for (int i = 0; i < 100 && rows.isEmpty(); i++) {
            Thread.sleep(20); // the forwarder stores the row on the analyser's thread after the handlers
            rows = StatisticTotalOpe.queryForRecordId(42);
        }
        assertEquals(1, rows.size());
        DBStatisticTotal row = rows.get(0);
        assertEquals(Long.valueOf(7), row.getUserId());
        assertEquals(2, row.getWorkModel());
        assertEquals(20, row.getTotalTime());
        assertEquals(TimeUtils.parseTime(test.ecgModel.timebegin), row.getStartTime());
        assertTrue(row.getTotalStatistic(), row.getTotalStatistic().contains("\"nTotalNum\":24"));
        // the summary names supraventricular beats in a record with no ventricular event
        StatisticElement statistic = StatisticElement.fromJson(row.getTotalStatistic());
        // Both supraventricular counts are set by hand, and false is passed for ventricular
        // events, so the summary text comes from the supraventricular branch alone.
        statistic.ListSVPB.nBeatsNum = statistic.ListSVPB.SVPBlist.nBeatsNum = 3;
        assertTrue(EcgTextUtils.buildAbnormalSummary(statistic, false).contains("室上性单发"));
        TestManager.getInstance().current = null;
    }
}
