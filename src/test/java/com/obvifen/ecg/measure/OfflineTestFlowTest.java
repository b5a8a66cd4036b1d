/*
 * Runs one offline test per length mode through TestManager against a MeasureRig, which supplies
 * the patch, the servers' record API and an Android context. For each mode the patch first holds
 * leftover offline events; the test is started, and the record's type and length and the patch's
 * cleared state are checked before a stop command. Modes 0 and 1 are then closed through
 * stopWorkTest, while mode 2 stays open. Deleting the offline data afterwards must report success,
 * remove that open record from the server and empty the patch's offline ECG.
 */
package com.obvifen.ecg.measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/** Job 3: offline tests of the three lengths, their close, and clearing the offline data on both sides. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTestFlowTest {

    /**
     * Built afresh inside the test; it stays null only if the test threw before assigning it,
     * which is why tearDown checks before closing.
     */
    MeasureRig rig;

    @After
    public void tearDown() {
        if (rig != null) {
            rig.close();
        }
    }

    /**
     * Builds a poll condition for MeasureRig.await that holds once the patch's measuring flag
     * equals on; rig is read at call time, so it must be set before the condition is awaited.
     */
    Callable<Boolean> measuring(final boolean on) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return rig.patch.isMeasuring() == on;
            }
        };
    }

    @Test
    public void eachLengthStartsOnAClearedPatchAndTheDataCanBeCleared() throws Exception {
        rig = new MeasureRig();
        // Indexed by mode, so mode 0 expects offlineType 12, mode 1 expects 24 and mode 2 expects
        // 32.
        int[] hours = {12, 24, 32};
        // Declared outside the loop so that, once the loop ends, it holds the record id of mode 2,
        // the test left open for the clearing step.
        int id = 0;
        for (int mode = 0; mode < 3; mode++) {
            // what an earlier offline test left on the patch, with a patient mark
            rig.patch.recordOffline(900 + mode, 4, 2);
            MeasureRig.Results results = new MeasureRig.Results();
            OfflineEcgTest test = TestManager.getInstance().startBleTest(rig.context, (byte) mode, results);
            // The checks below need the start to be complete, so they wait for success code 0 to
            // reach results.
            MeasureRig.await(results.told(results.successes, 0));
            assertTrue(rig.patch.isMeasuring());
            // Starting must have wiped the events recorded just above, so no length begins on
            // leftover data.
            assertEquals(0, rig.patch.offlineEvents().length);
            id = test.ecgModel.id;
            JsonObject record = rig.servers.api.record(id);
            // Offline records carry type 3, while the quick test's records carry type 2.
            assertEquals(3, record.get("type").getAsInt());
            assertEquals(hours[mode], record.get("offlineType").getAsInt());
            test.sendStopCmd();
            // The patch stops asynchronously, so its measuring flag is polled rather than asserted
            // at once.
            MeasureRig.await(measuring(false));
            if (mode < 2) {
                TestManager.getInstance().setTimestamp(60);
                TestManager.getInstance().stopWorkTest(results);
                // Waiting for success code 6 and then finding timeend set shows that stopWorkTest
                // closed the record on the server.
                MeasureRig.await(results.told(results.successes, 6));
                assertFalse(rig.servers.api.record(id).get("timeend").isJsonNull());
            }
            // Each pass uses a fresh Results, so failures are checked for each length on its own.
            assertTrue(results.failures.isEmpty());
        }

        // the last one is left open; clearing removes it from the server and its data from the patch
        assertTrue(rig.patch.offlineEcg().length > 0);
        // Stays null until the callback runs, which lets the poll below tell "no answer yet" apart
        // from a false result.
        final AtomicReference<Boolean> cleared = new AtomicReference<>();
        TestManager.getInstance().deleteOfflineData(new TestManager.DeleteOfflineCallback() {
            public void onResult(boolean success) { cleared.set(success); }
        });
        MeasureRig.await(new Callable<Boolean>() {
            public Boolean call() {
                return cleared.get() != null;
            }
        });
        assertTrue(cleared.get());
        // id is still the mode 2 record, and clearing must remove it outright rather than just
        // close it.
        assertNull(rig.servers.api.record(id));
        assertEquals(0, rig.patch.offlineEcg().length);
    }
}
