/*
 * Runs real-time ECG tests through TestManager on a MeasureRig and checks the patch, the local ECG
 * file, the stream packs, the API's record and the OSS object. start() launches a pace test and
 * waits for its success report, then attaches a listener that counts analysed points. It returns
 * once 250 points, 500 file bytes and two stream packs exist. A test is stopped by setting a
 * timestamp with setTimestamp() and then calling stopRealTimeTest(); 40 keeps and closes the
 * record, while 10 gets it deleted. One test drives PacketQueue alone with a lost packet.
 */
package com.obvifen.ecg.measure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mivatia.ecg.OutPointsInfo;
import com.obvifen.ble.Packet;
import com.obvifen.ble.PacketQueue;
import com.obvifen.ble.ResultCallback;
import com.obvifen.model.EcgDataModel;
import com.obvifen.utils.EcgFileUtils;
import com.obvifen.utils.PrefsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** Job 1: a real-time test from start to close against the patch, API, stream and OSS stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class RealTimeTestFlowTest {

    MeasureRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new MeasureRig();
    }

    @After
    public void tearDown() {
        // Null only when the MeasureRig constructor failed in setUp, so there is nothing to close.
        if (rig != null) {
            rig.close();
        }
    }

    /** Starts a test, waits for samples to reach a listener, the stream and the record's file. */
    RealTimeEcgTest start(MeasureRig.Results results, final AtomicInteger points) throws Exception {
        final RealTimeEcgTest test = TestManager.getInstance().startRealTimePaceTest(rig.context, results);
        MeasureRig.await(results.told(results.successes, 0));
        assertTrue(rig.patch.isMeasuring());
        test.listenerV.addListener(new StreamDataListener<OutPointsInfo>() {
            public void onStreamData(OutPointsInfo[] batch) { points.addAndGet(batch.length); }
            public void connectionLoss() {}
        });
        // The id is copied into a final local for the anonymous Callable below.
        final long id = test.ecgModel.id;
        MeasureRig.await(new Callable<Boolean>() {
            public Boolean call() {
                byte[] file = EcgFileUtils.readEcgFile(id);
                return points.get() >= 250 && file != null && file.length >= 500
                        && rig.servers.api.stream.packs(id).size() >= 2;
            }
        });
        return test;
    }

    @Test
    public void aLongEnoughTestIsUploadedAndClosed() throws Exception {
        MeasureRig.Results results = new MeasureRig.Results();
        RealTimeEcgTest test = start(results, new AtomicInteger());
        final int id = test.ecgModel.id;
        // The first stream pack must equal the first 250 bytes of the record's file.
        assertTrue(Arrays.equals(rig.servers.api.stream.packs(id).get(0), Arrays.copyOf(EcgFileUtils.readEcgFile(id), 250)));

        TestManager.getInstance().setTimestamp(40);
        TestManager.getInstance().stopRealTimeTest(results);
        // After the stop is reported, the patch must also stop measuring.
        MeasureRig.await(results.told(results.successes, 6));
        MeasureRig.await(new Callable<Boolean>() {
            public Boolean call() {
                return !rig.patch.isMeasuring();
            }
        });
        // closed complete (status 2): at once, or after a background resume upload (MqService's
        // timer, when it raced the stop's upload) finished the file
        MeasureRig.await(new Callable<Boolean>() {
            public Boolean call() {
                return rig.servers.api.record(id).get("status").getAsInt() == 2;
            }
        });
        assertFalse(rig.servers.api.record(id).get("timeend").isJsonNull());
        // OSS has the file up to the last part pack, which went out on the stream
        byte[] file = EcgFileUtils.readEcgFile(id);
        byte[] stored = rig.servers.oss.object("lifeon", "data/" + id + ".dat");
        // OSS must hold at least 500 bytes and lag the file by under 250 bytes. The message shows
        // both lengths if this fails.
        assertTrue(file.length + " " + stored.length, stored.length >= 500 && file.length - stored.length < 250);
        assertTrue(Arrays.equals(stored, Arrays.copyOf(file, stored.length)));
        assertTrue(results.failures.isEmpty());
    }

    @Test
    public void theServersUnfinishedRecordResumesWithoutALocalFile() throws Exception {
        // a real-time record the server holds open, e.g. from before the app's data was cleared
        JsonObject open = new JsonObject();
        open.addProperty("type", 1);
        open.addProperty("status", 1);
        final EcgDataModel unfinished = new Gson().fromJson(
                rig.post("/api/ecg/record", open, PrefsHelper.getToken(rig.context)), EcgDataModel.class);
        MeasureRig.Results results = new MeasureRig.Results();
        final RealTimeEcgTest test = TestManager.getInstance().startRealTimeTest(rig.context, results, unfinished);
        MeasureRig.await(results.told(results.successes, 0));
        MeasureRig.await(new Callable<Boolean>() {
            public Boolean call() {
                byte[] file = EcgFileUtils.readEcgFile(unfinished.id);
                return file != null && file.length >= 250 && !rig.servers.api.stream.packs(unfinished.id).isEmpty();
            }
        });
        // The test must keep the server's record id instead of creating a new record.
        assertEquals(unfinished.id, test.ecgModel.id);

        TestManager.getInstance().setTimestamp(40);
        TestManager.getInstance().stopRealTimeTest(results);
        MeasureRig.await(results.told(results.successes, 6));
        assertFalse(rig.servers.api.record(unfinished.id).get("timeend").isJsonNull());
    }

    @Test
    public void withoutASavedAccountIdTheTestStillStartsAndRecords() throws Exception {
        // e.g. after the SDK's user lookup failed and cleared the id
        PrefsHelper.setAccountId(rig.context, "");
        MeasureRig.Results results = new MeasureRig.Results();
        final RealTimeEcgTest test = TestManager.getInstance().startRealTimePaceTest(rig.context, results);
        MeasureRig.await(results.told(results.successes, 0));
        final long id = test.ecgModel.id;
        MeasureRig.await(new Callable<Boolean>() {
            public Boolean call() {
                byte[] file = EcgFileUtils.readEcgFile(id);
                return file != null && file.length >= 500;
            }
        });
    }

    @Test
    public void aPacketAfterALostOneKeepsItsSamples() throws Exception {
        final List<Packet> delivered = new CopyOnWriteArrayList<>();
        // The test collects the packets the queue hands to onFailure and reads the delivered
        // packets from there.
        PacketQueue queue = new PacketQueue(new ResultCallback() {
            public void onSuccess() {}
            public void onFailure(Packet packet) { delivered.add(packet); }
        });
        queue.start("gap", 0L, 0L);
        // packet 2 is lost on the air
        byte[] frame = {(byte) 0xFF, 4, 0x41, 3, 1, 0x12, 0x34, 0x56, 0x78, 0};
        for (int i = 0; i < frame.length - 1; i++) {
            frame[frame.length - 1] += frame[i];
        }
        // Byte 3 carries the packet index, 1 here and 3 in the second frame, so index 2 is the
        // gap.
        queue.enqueue(new Packet(new byte[]{(byte) 0xFF, 0, 0x41, 1, 1, (byte) 0x42}));
        queue.enqueue(new Packet(frame));
        MeasureRig.await(new Callable<Boolean>() {
            public Boolean call() {
                // The wait ends once more than one packet has been delivered and the last
                // delivered one is index 3.
                return delivered.size() > 1 && delivered.get(delivered.size() - 1).getIndex() == 3;
            }
        });
        for (Packet p : delivered) {
            if (p.getIndex() == 3) {
                assertArrayEquals(new byte[]{0x12, 0x34, 0x56, 0x78}, p.getPayload());
                break;
            }
        }
        // The queue is reset so its work stops before the next test.
        queue.reset();
    }

    @Test
    public void aTooShortTestIsDeleted() throws Exception {
        MeasureRig.Results results = new MeasureRig.Results();
        final RealTimeEcgTest test = start(results, new AtomicInteger());
        final int id = test.ecgModel.id;
        // A 10-second record is too short to keep, so its API record must disappear after the
        // stop.
        TestManager.getInstance().setTimestamp(10);
        TestManager.getInstance().stopRealTimeTest(results);
        MeasureRig.await(results.told(results.successes, 6));
        MeasureRig.await(new Callable<Boolean>() {
            public Boolean call() {
                return rig.servers.api.record(id) == null;
            }
        });
        assertNull(rig.servers.api.record(id));
    }
}
