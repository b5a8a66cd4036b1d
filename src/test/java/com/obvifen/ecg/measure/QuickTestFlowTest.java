/*
 * Runs a quick device test from start to close. startDeviceTest begins measuring, and a listener
 * on the test's wave stream counts the points it delivers. Once enough points have arrived,
 * stopDeviceTest closes the test. The data is then followed to the object store, where the samples
 * must land as a whole number of two-byte values, and to the record API, where the record must be
 * closed with type 2 and status 2 and have an end time. MeasureRig.Results gathers the success
 * codes the calls report, along with any failures.
 */
package com.obvifen.ecg.measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.mivatia.ecg.OutPointsInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/** Job 2: a quick test: start, samples buffered while the wave listens, stop uploads them and closes. */
@RunWith(RobolectricTestRunner.class)
public class QuickTestFlowTest {

    MeasureRig rig;

    @After
    public void tearDown() {
        // rig stays null if the test failed before building it, so only an existing rig is closed.
        if (rig != null) {
            rig.close();
        }
    }

    @Test
    public void theBufferedSamplesGoToOssAndTheRecordIsClosed() throws Exception {
        rig = new MeasureRig();
        final MeasureRig.Results results = new MeasureRig.Results();
        final OfflineEcgTest2 test = TestManager.getInstance().startDeviceTest(rig.context, results);
        MeasureRig.await(results.told(results.successes, 0));
        assertTrue(rig.patch.isMeasuring());
        // Written from the listener callback and read by the polling condition, hence atomic.
        final AtomicInteger points = new AtomicInteger();
        test.listenerV.addListener(new StreamDataListener<OutPointsInfo>() {
            public void onStreamData(OutPointsInfo[] batch) { points.addAndGet(batch.length); }
            public void connectionLoss() {}
        });
        MeasureRig.await(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for 250 points before stopping; the stored upload is later checked for at
                // least 500 bytes in two-byte units.
                return points.get() >= 250;
            }
        });

        // Read before stopping, because the object key and the record lookup below are both built
        // from this id.
        final int id = test.ecgModel.id;
        TestManager.getInstance().setTimestamp(30);
        TestManager.getInstance().stopDeviceTest(results);
        MeasureRig.await(results.told(results.successes, 6));
        // Besides the close code 6, code 1 must also have been reported while stopping.
        assertTrue(results.successes.contains(1));
        // The patch's measuring flag can lag behind the reported codes, so it is polled.
        MeasureRig.await(new Callable<Boolean>() {
            public Boolean call() {
                return !rig.patch.isMeasuring();
            }
        });
        // The upload is keyed by the record id under the data/ prefix with a .dat suffix.
        byte[] stored = rig.servers.oss.object("lifeon", "data/" + id + ".dat");
        assertTrue(stored.length >= 500 && stored.length % 2 == 0);
        // Stopping must have emptied the buffered stream after uploading it.
        assertEquals(0, test.dataStream.size());
        JsonObject record = rig.servers.api.record(id);
        assertEquals(2, record.get("type").getAsInt());
        assertEquals(2, record.get("status").getAsInt());
        assertFalse(record.get("timeend").isJsonNull());
        assertTrue(results.failures.isEmpty());
    }
}
