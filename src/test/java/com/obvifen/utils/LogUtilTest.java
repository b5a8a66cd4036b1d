/*
 * Writes one log line through LogUtil.saveLog and starts the upload task. It then waits until the
 * API server has received a file holding that line, built from the account id, the tag and an
 * "Android_SDK:ecg_id-…:Class-…:msg-" tail.
 */
package com.obvifen.utils;

import static com.obvifen.ServerSession.await;
import static org.junit.Assert.assertTrue;

import com.obvifen.ServerSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** The app's log file and its hourly upload to the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LogUtilTest {

    final LogUtil logUtil = new LogUtil();

    @After
    public void tearDown() {
        // Stops the repeating upload task so it does not keep running after the test.
        logUtil.stopUploadTask();
    }

    @Test
    public void aLogLineIsWrittenAndTheHourlyTaskUploadsTheFile() throws Exception {
        final ServerSession session = new ServerSession();
        final String message = "patch battery low " + session.phone;

        LogUtil.saveLog(LogUtilTest.class, "42", "BleError", message);
        logUtil.startUploadTask();

        // The text before the leading comma is not checked; the await only sees the line arrive,
        // and the next check also requires it to end with a newline.
        final String line = "," + session.accountId + ",BleError,Android_SDK:ecg_id-42:Class-LogUtilTest:msg-" + message;
        await(() -> uploaded(session).contains(line));
        assertTrue(uploaded(session).contains(line + "\n"));
    }

    static String uploaded(ServerSession session) {
        StringBuilder all = new StringBuilder();
        // Joins every received log file as UTF-8 while holding the api object's lock, since
        // uploads may land while await polls.
        synchronized (session.servers.api) {
            for (byte[] file : session.servers.api.logFiles) {
                all.append(new String(file, StandardCharsets.UTF_8));
            }
        }
        return all.toString();
    }
}
