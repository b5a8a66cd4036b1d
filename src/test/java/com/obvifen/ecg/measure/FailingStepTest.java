/*
 * Starts measurements through TestManager against a fresh MeasureRig and waits for the failure
 * code each fault produces on a Results callback. setUp builds the rig, and tearDown switches the
 * patch off and clears the current test. A flat battery expects 2, an API address with no listener
 * expects 7, and a clock fault expects 9. Where the record id is known, gone waits until the
 * server no longer holds that record.
 */
package com.obvifen.ecg.measure;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvifen.service.ws.BasicService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

/** Job 5: a step that fails reports the code its screen handles (2 patch, 7 network, 9 clock). */
@RunWith(RobolectricTestRunner.class)
public class FailingStepTest {

    MeasureRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new MeasureRig();
    }

    @After
    public void tearDown() {
        if (rig != null) {
            rig.close();
        }
    }

    /** The failed start deletes its record on the server. */
    void gone(final int id) throws Exception {
        // Waits up to MeasureRig's 30 s limit for the server's record lookup to return null.
        MeasureRig.await(new Callable<Boolean>() {
            public Boolean call() {
                return rig.servers.api.record(id) == null;
            }
        });
    }

    @Test
    public void aPatchThatWontPowerOnGivesTwoAndTheRecordGoes() throws Exception {
        rig.patch.setBattery(0);
        MeasureRig.Results results = new MeasureRig.Results();
        RealTimeEcgTest test = TestManager.getInstance().startRealTimePaceTest(rig.context, results);
        MeasureRig.await(results.told(results.failures, 2));
        // The record id comes from the test object TestManager returned, which outlives the failed
        // start.
        gone(test.ecgModel.id);
        assertFalse(rig.patch.isMeasuring());
        assertTrue(results.successes.isEmpty());
    }

    @Test
    public void anUnreachableApiGivesSeven() throws Exception {
        String url = BasicService.URL;
        // Binding port 0 gets a free port from the OS; closing it leaves a local port with nothing
        // listening, so connections to it are refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        BasicService.URL = "http://127.0.0.1:" + closed.getLocalPort();
        try {
            MeasureRig.Results results = new MeasureRig.Results();
            TestManager.getInstance().startRealTimePaceTest(rig.context, results);
            MeasureRig.await(results.told(results.failures, 7));
            assertFalse(rig.patch.isMeasuring());
        } finally {
            // Restored in finally so later tests reach the server even when an assertion fails.
            BasicService.URL = url;
        }
    }

    @Test
    public void aWrongClockEchoGivesNineAfterTheRetries() throws Exception {
        rig.patch.setClockFault(true);
        MeasureRig.Results results = new MeasureRig.Results();
        OfflineEcgTest test = TestManager.getInstance().startBleTest(rig.context, (byte) 1, results);
        MeasureRig.await(results.told(results.failures, 9));
        gone(test.ecgModel.id);
        assertFalse(rig.patch.isMeasuring());
        // Exactly one failure and no success: the retries end in a single report.
        assertTrue(results.successes.isEmpty() && results.failures.size() == 1);
    }
}
