/*
 * Checks what happens when a real-time pace test starts while the account already has an open
 * record on the server. The test first posts an open type 1 record directly, then starts the test,
 * waits for a CommonDialog and confirms it. The app must then close the old record with status 2,
 * closeType 2 and an end time, create a new open record and start the patch measuring. Finally the
 * new test is stopped and its close code awaited.
 */
package com.obvifen.ecg.measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.obvifen.ui.dialog.CommonDialog;
import com.obvifen.utils.PrefsHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** Job 4: the API refuses a new record while one is open; closing it from the dialog starts the test. */
@RunWith(RobolectricTestRunner.class)
public class UnfinishedRecordTest {

    MeasureRig rig;

    @After
    public void tearDown() {
        if (rig != null) {
            rig.close();
        }
    }

    @Test
    public void theOpenRecordIsClosedAndTheNewTestStarts() throws Exception {
        rig = new MeasureRig();
        // a real-time record another install of the app left open
        JsonObject open = new JsonObject();
        open.addProperty("type", 1);
        open.addProperty("status", 1);
        // Posted with the token the app itself stored, so the open record belongs to the same
        // account the app will use.
        final int openId = rig.post("/api/ecg/record", open, PrefsHelper.getToken(rig.context)).get("id").getAsInt();

        final MeasureRig.Results results = new MeasureRig.Results();
        final RealTimeEcgTest test = TestManager.getInstance().startRealTimePaceTest(rig.context, results);
        // The dialog appears only after the server's answer comes back, so it is polled for; the
        // latest dialog must be a CommonDialog and also showing.
        MeasureRig.await(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof CommonDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        ((CommonDialog) ShadowDialog.getLatestDialog()).confirmBtn.performClick();
        // Success code 0 can only arrive after the confirm click has closed the old record and the
        // start has gone ahead.
        MeasureRig.await(results.told(results.successes, 0));

        JsonObject closed = rig.servers.api.record(openId);
        assertEquals(2, closed.get("status").getAsInt());
        assertEquals(2, closed.get("closeType").getAsInt());
        assertFalse(closed.get("timeend").isJsonNull());
        // The started test must own a new record rather than reuse the open one.
        assertNotEquals(openId, (int) test.ecgModel.id);
        JsonObject started = rig.servers.api.record(test.ecgModel.id);
        // The new record must still be open, with timeend either absent or JSON null.
        assertTrue(!started.has("timeend") || started.get("timeend").isJsonNull());
        assertTrue(rig.patch.isMeasuring());
        assertTrue(results.failures.isEmpty());

        // Stopping before tearDown leaves the patch idle; success code 6 follows the stop, as in
        // the other flows.
        TestManager.getInstance().setTimestamp(40);
        TestManager.getInstance().stopRealTimeTest(results);
        MeasureRig.await(results.told(results.successes, 6));
    }
}
