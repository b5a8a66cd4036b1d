/*
 * Drives MqService against the servers held by a ServerSession, along two paths. Live ECG bytes
 * appended to its pack batcher must reach the stream server as 250-byte packs, each one
 * acknowledged, and must also land in the record's local ECG file. A resume round must append the
 * unsent bytes to object storage and close ended records through the API. setUp clears the static
 * stream client and DbManager's static DAO session before each test, so no test inherits state
 * from another. The helpers create API records, pre-upload a prefix, count acknowledgements from
 * the log and build patterned byte arrays.
 */
package com.obvifen.ecg.mq;

import static com.obvifen.ServerSession.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.AppendObjectRequest;
import com.alibaba.sdk.android.oss.model.AppendObjectResult;
import com.google.gson.JsonObject;
import com.obvifen.ServerSession;
import com.obvifen.localdb.action.DbManager;
import com.obvifen.localdb.dao.DaoSession;
import com.obvifen.localdb.action.EcgRecordOp;
import com.obvifen.localdb.model.EcgRecord;
import com.obvifen.oss.EcgDataUploader;
import com.obvifen.service.ws.BasicService;
import com.obvifen.utils.EcgFileUtils;
import com.stream.EcgMessageClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Live upload over the stream stand-in and the resume upload to the OSS and API stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MqServiceTest {

    /**
     * Robolectric's application context, passed to MqService, the uploader and
     * DataPackBatch.flush.
     */
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Replaced in each setUp; its token and accountId authorise every connect and API call below.
     */
    ServerSession session;

    @Before
    public void setUp() throws Exception {
        session = new ServerSession();
        // a new process: no stream client or database session of an earlier test
        if (MqService.messageClient != null && MqService.messageClient.isConnected) {
            // Only a connected client is closed, and the static field is then nulled, so the next
            // connect cannot reuse a client left by an earlier test.
            MqService.messageClient.close();
        }
        MqService.messageClient = null;
        // DbManager keeps its DAO session in a private static field; reading it reflectively lets
        // the test close the earlier database and clear the field.
        Field daoSession = DbManager.class.getDeclaredField("daoSession");
        daoSession.setAccessible(true);
        if (daoSession.get(null) != null) {
            ((DaoSession) daoSession.get(null)).getDatabase().close();
        }
        daoSession.set(null, null);
    }

    @Test
    public void liveDataGoesOutIn250BytePacksEachAcknowledged() throws Exception {
        final long recordId = record(false);
        // 600 bytes split as 250 + 250 + 100: the two full packs can go out on append alone, and
        // the last 100 only after flushBatch.
        final byte[] live = bytes(600, 7);
        final MqService service = new MqService(context);
        service.connect(BasicService.mqUrl, session.token, "U:" + session.accountId);
        await(service::isMqConnected);
        service.startBatch(session.token, session.accountId, recordId);

        service.packBatcher.append(live);
        // Waiting for two packs before flushing shows that full packs are sent without a flush.
        await(() -> session.servers.api.stream.packs(recordId).size() == 2);
        service.flushBatch();

        // Three log lines starting with "SendDataPack Success", one per pack, mean that every pack
        // was acknowledged before the contents are compared.
        await(() -> acknowledged() == 3);
        List<byte[]> packs = session.servers.api.stream.packs(recordId);
        assertEquals(3, packs.size());
        assertArrayEquals(Arrays.copyOfRange(live, 0, 250), packs.get(0));
        assertArrayEquals(Arrays.copyOfRange(live, 250, 500), packs.get(1));
        assertArrayEquals(Arrays.copyOfRange(live, 500, 600), packs.get(2));
        // Besides being streamed, the whole live buffer is written unchanged to the record's local
        // ECG file.
        assertArrayEquals(live, EcgFileUtils.readEcgFile(recordId));
    }

    @Test
    public void theLastPartPackFollowsThePacksBeforeIt() throws Exception {
        final long recordId = record(false);
        // 5100 bytes make 20 full packs of 250 and one of 100. That gives 21 acknowledgements, and
        // the last pack, index 20, holds bytes 5000 to 5100.
        final byte[] live = bytes(250 * 20 + 100, 7);
        final MqService service = new MqService(context);
        service.connect(BasicService.mqUrl, session.token, "U:" + session.accountId);
        await(service::isMqConnected);
        service.startBatch(session.token, session.accountId, recordId);

        service.packBatcher.append(live);
        service.flushBatch();

        await(() -> acknowledged() == 21);
        List<byte[]> packs = session.servers.api.stream.packs(recordId);
        assertArrayEquals(Arrays.copyOfRange(live, 5000, 5100), packs.get(20));
        assertArrayEquals(live, EcgFileUtils.readEcgFile(recordId));
    }

    @Test
    public void packsQueuedBeforeTheNextRecordStartsKeepTheirRecord() throws Exception {
        // The latch keeps the listener inside its first callback until start has been called for
        // the second record, so the second pack is still queued when the record changes.
        final CountDownLatch restarted = new CountDownLatch(1);
        final List<Long> records = new CopyOnWriteArrayList<>();
        // DataPackBatch is driven directly with a 250-byte pack size, so 500 bytes give exactly
        // two packs.
        DataPackBatch batch = new DataPackBatch(250, new PackListener() {
            public void onPackComplete(String ecgId, long uid, long recordId, int streamIndex, byte[] data) {
                records.add(recordId);
                try {
                    restarted.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
        });
        batch.start("first", 1L, 1L);
        batch.append(bytes(500, 7));
        batch.flush(context);
        // The next record starts while the first pack's callback is still blocked; both packs must
        // still report record 1.
        batch.start("second", 1L, 2L);
        restarted.countDown();

        await(() -> records.size() == 2);
        assertEquals(Arrays.asList(1L, 1L), records);
    }

    @Test
    public void aResumeRoundAppendsNewDataAndClosesAFinishedRecord() throws Exception {
        // One ended record and one open record, both created through the API.
        final long closed = record(true);
        final long open = record(false);
        byte[] openData = bytes(1000, 3);
        byte[] closedData = bytes(300, 5);
        // Both records have full local files: 1000 bytes for the open one and 300 for the ended
        // one.
        EcgFileUtils.saveEcgData(open, openData);
        EcgFileUtils.saveEcgData(closed, closedData);
        // Storage already holds the open record's first 400 bytes, and its local row says so with
        // position 400. The ended record's row has position 0 and is marked closed.
        append(open, Arrays.copyOfRange(openData, 0, 400));
        EcgRecordOp.insertEcgRecord(new EcgRecord(null, String.valueOf(open), 400, false));
        EcgRecordOp.insertEcgRecord(new EcgRecord(null, String.valueOf(closed), 0, true));

        // One resume round runs on the test thread; its effects are then polled, since the uploads
        // complete through callbacks.
        new MqService(context).new ResumeUploadTask().run();

        // Done when the open row reaches 1000 (bytes 400 to 1000 appended), the ended record's
        // local row is gone, and its API record carries an upload-end time.
        await(() -> EcgRecordOp.queryEcgRecord(open).position == 1000 && EcgRecordOp.queryEcgRecord(closed) == null
                && session.servers.api.record((int) closed).has("timeuploadend"));
        // Each record's object key is data/<id>.dat in the lifeon bucket, and it must match the
        // local file byte for byte.
        assertArrayEquals(openData, session.servers.oss.object("lifeon", "data/" + open + ".dat"));
        assertArrayEquals(closedData, session.servers.oss.object("lifeon", "data/" + closed + ".dat"));
        // Records are created with status 1, and after the round the ended record's status reads
        // 2.
        assertEquals(2, session.servers.api.record((int) closed).get("status").getAsInt());
    }

    @Test
    public void anotherLoginGetsItsOwnStreamClient() {
        // A connect with the same token and account keeps the static client; one with another
        // token and account replaces it.
        new MqService(context).connect(BasicService.mqUrl, session.token, "U:" + session.accountId);
        EcgMessageClient first = MqService.messageClient;
        new MqService(context).connect(BasicService.mqUrl, session.token, "U:" + session.accountId);
        assertSame(first, MqService.messageClient);
        new MqService(context).connect(BasicService.mqUrl, "another-token", "U:" + (session.accountId + 1));
        assertNotSame(first, MqService.messageClient);
        // The client is static, so it is closed here rather than left for the next test.
        MqService.messageClient.close();
    }

    /** A record created on the API stand-in, ended there when asked. */
    long record(boolean ended) throws Exception {
        JsonObject model = new JsonObject();
        model.addProperty("type", 1);
        model.addProperty("status", 1);
        // The POST answers with the new record's JSON; its id keys the local file, the packs and
        // the object.
        long id = session.post("/api/ecg/record", model, session.token).get("id").getAsLong();
        if (ended) {
            JsonObject close = new JsonObject();
            close.addProperty("timeend", "2024-01-05 10:30:00");
            // Ended records are closed through the record's close endpoint with a fixed end time.
            session.post("/api/ecg/" + id + "/close", close, session.token);
        }
        return id;
    }

    void append(long id, byte[] data) throws Exception {
        final AtomicBoolean done = new AtomicBoolean();
        // Appends at position 0 through EcgDataUploader. A failure leaves done false, so the wait
        // below does not end on it.
        new EcgDataUploader(context).appendData(String.valueOf(id), data, 0, new OSSCompletedCallback<AppendObjectRequest, AppendObjectResult>() {
            public void onSuccess(AppendObjectRequest request, AppendObjectResult result) {
                done.set(true);
            }

            public void onFailure(AppendObjectRequest request, ClientException client, ServiceException service) {
            }
        });
        await(done::get);
    }

    static int acknowledged() {
        int count = 0;
        // Counts the log lines under the MqService tag that begin with "SendDataPack Success".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MqService")) {
            if (item.msg.startsWith("SendDataPack Success")) {
                count++;
            }
        }
        return count;
    }

    static byte[] bytes(int length, int step) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            // The cast wraps modulo 256: with step 7, byte 37 is 259, which becomes 3.
            data[i] = (byte) (i * step);
        }
        return data;
    }
}
