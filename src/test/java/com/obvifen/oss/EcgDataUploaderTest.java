/*
 * Runs EcgDataUploader, over the OSS SDK, against the object-storage server started by
 * ObviFenServers. The tests check three things: a saved local file uploads and downloads back byte
 * for byte, upload calls return before their callbacks finish, and appends are refused at the
 * wrong position. Every call is asynchronous, so Completed drops each result or error into an
 * AtomicReference. The test polls that reference with ServerSession.await and then casts it to the
 * expected type.
 */
package com.obvifen.oss;

import static com.obvifen.ServerSession.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.utils.IOUtils;
import com.alibaba.sdk.android.oss.model.AppendObjectRequest;
import com.alibaba.sdk.android.oss.model.AppendObjectResult;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.obvifen.utils.EcgFileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import hosts.obvifen.ObviFenServers;

/** A record's ECG on the OSS stand-in, through the app's uploader and the real OSS SDK. */
@RunWith(RobolectricTestRunner.class)
public class EcgDataUploaderTest {

    /**
     * nanoTime modulo one billion varies the id between runs, so the object keys differ from
     * earlier runs.
     */
    final long recordId = System.nanoTime() % 1000000000L;
    final byte[] ecg = new byte[1000];
    EcgDataUploader uploader;

    @Before
    public void setUp() throws Exception {
        ObviFenServers.start();
        // Byte i is (byte)(i * 31), so the content is not uniform and a shifted or truncated range
        // fails comparison.
        for (int i = 0; i < ecg.length; i++) {
            ecg[i] = (byte) (i * 31);
        }
        uploader = new EcgDataUploader(RuntimeEnvironment.getApplication());
    }

    @Test
    public void uploadsARecordedFileAndDownloadsItBack() throws Exception {
        EcgFileUtils.saveEcgData(recordId, ecg);
        final AtomicReference<Object> put = new AtomicReference<>();
        uploader.uploadLocalFile(recordId, new Completed<>(put));
        await(() -> put.get() != null);

        assertArrayEquals(ecg, download(recordId));
    }

    @Test
    public void uploadsReturnBeforeTheUploadEnds() throws Exception {
        EcgFileUtils.saveEcgData(recordId, ecg);
        // One latch, counted down only after both upload calls have returned. If either call
        // waited for its upload to finish, its callback would block for five seconds and record
        // false.
        final CountDownLatch returned = new CountDownLatch(1);
        final AtomicReference<Object> file = new AtomicReference<>();
        final AtomicReference<Object> bytes = new AtomicReference<>();
        uploader.uploadLocalFile(recordId, waitingForReturn(file, returned));
        uploader.uploadDataBytes(recordId, ecg, waitingForReturn(bytes, returned));
        returned.countDown();
        await(() -> file.get() != null && bytes.get() != null);

        assertEquals(true, file.get());
        assertEquals(true, bytes.get());
    }

    private Completed<PutObjectRequest, PutObjectResult> waitingForReturn(AtomicReference<Object> put, final CountDownLatch returned) {
        return new Completed<PutObjectRequest, PutObjectResult>(put) {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                try {
                    // The stored value is true only if the latch opened within five seconds.
                    outcome.set(returned.await(5, TimeUnit.SECONDS));
                } catch (InterruptedException e) {
                    // The interruption is stored as the outcome, so the awaiting test still ends
                    // and sees it.
                    outcome.set(e);
                }
            }
        };
    }

    @Test
    public void appendsAtTheRightPositions() throws Exception {
        String key = String.valueOf(recordId);
        AtomicReference<Object> first = new AtomicReference<>();
        AtomicReference<Object> misplaced = new AtomicReference<>();
        AtomicReference<Object> second = new AtomicReference<>();

        // The first append at 0 writes bytes 0 to 300, so the next position is 300.
        uploader.appendData(key, Arrays.copyOfRange(ecg, 0, 300), 0, new Completed<AppendObjectRequest, AppendObjectResult>(first));
        await(() -> first.get() != null);
        // An append at 100 while the object holds 300 bytes is refused with
        // PositionNotEqualToLength and does not change the object.
        uploader.appendData(key, Arrays.copyOfRange(ecg, 300, 500), 100, new Completed<AppendObjectRequest, AppendObjectResult>(misplaced));
        await(() -> misplaced.get() != null);
        // The same bytes at the right position, 300, succeed and move the next position to 500.
        uploader.appendData(key, Arrays.copyOfRange(ecg, 300, 500), 300, new Completed<AppendObjectRequest, AppendObjectResult>(second));
        await(() -> second.get() != null);

        assertEquals(300, ((AppendObjectResult) first.get()).getNextPosition());
        assertEquals("PositionNotEqualToLength", ((ServiceException) misplaced.get()).getErrorCode());
        assertEquals(500, ((AppendObjectResult) second.get()).getNextPosition());
        // The object now holds exactly bytes 0 to 500, with nothing from the refused append.
        assertArrayEquals(Arrays.copyOfRange(ecg, 0, 500), download(recordId));
    }

    byte[] download(long id) throws Exception {
        AtomicReference<Object> got = new AtomicReference<>();
        uploader.downloadData(id, new Completed<GetObjectRequest, GetObjectResult>(got) {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                try {
                    // The whole object stream is read into bytes inside the callback, and a read
                    // error is stored instead.
                    outcome.set(IOUtils.readStreamAsBytesArray(result.getObjectContent()));
                } catch (Exception e) {
                    outcome.set(e);
                }
            }
        });
        await(() -> got.get() != null);
        return (byte[]) got.get();
    }

    /** Keeps the result of a call, or the service's error. */
    static class Completed<Q extends com.alibaba.sdk.android.oss.model.OSSRequest, R extends com.alibaba.sdk.android.oss.model.OSSResult>
            implements OSSCompletedCallback<Q, R> {
        /**
         * Polled by the test thread; it holds Object so that results, exceptions and Boolean flags
         * all fit.
         */
        final AtomicReference<Object> outcome;

        Completed(AtomicReference<Object> outcome) {
            this.outcome = outcome;
        }

        public void onSuccess(Q request, R result) {
            outcome.set(result);
        }

        public void onFailure(Q request, ClientException client, ServiceException service) {
            // The service error, which carries the server's error code, is kept when present;
            // otherwise the client error is kept.
            outcome.set(service != null ? service : client);
        }
    }
}
