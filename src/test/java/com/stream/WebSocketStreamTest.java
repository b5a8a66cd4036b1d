/*
 * Exercises the WebSocket command layer: a bytes command that asks for an acknowledgement must be
 * answered, matched to its command by pack index, and have its callback fire. The first and third
 * tests connect to ObviFenServers. The first registers and logs in over HTTP to get a token for
 * the chat room socket; the third gives a refused token so the socket never opens and the command
 * must fail. The second scripts a MockWebServer socket that answers the first command late, just
 * before the second, so a stale answer must not settle the newer command.
 */
package com.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import hosts.obvifen.ObviFenServers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.ByteString;

@RunWith(RobolectricTestRunner.class)
public class WebSocketStreamTest {

    /**
     * Posts body as JSON with a fresh OkHttpClient and parses the whole response body as a JSON
     * object; the status code is not checked, so a non-JSON error body fails in the parser.
     */
    private static JsonObject post(String url, JsonObject body) throws Exception {
        OkHttpClient http = new OkHttpClient();
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build();
        return new JsonParser().parse(http.newCall(request).execute().body().string()).getAsJsonObject();
    }

    @Test
    public void anAckedCommandIsAnsweredAndItsCallbackFires() throws Exception {
        ObviFenServers servers = ObviFenServers.start();
        String base = "http://" + servers.apiAddress();
        JsonObject account = new JsonObject();
        // nanoTime modulo 10^8 keeps at most eight digits, so each run registers a fresh number: a
        // remainder of 12345678 gives 13912345678, and leading zeros are dropped, giving a shorter
        // number.
        account.addProperty("phone", "139" + (System.nanoTime() % 100000000L));
        account.addProperty("password", "secret22");
        post(base + "/api/register", account);
        JsonObject login = new JsonObject();
        login.addProperty("nameOrEmailOrPhone", account.get("phone").getAsString());
        login.addProperty("password", "secret22");
        JsonObject session = post(base + "/login", login);
        String token = session.get("token").getAsString();
        // The socket's username is the account id with the U: prefix, and the token goes both in
        // the URL and to the stream.
        String user = "U:" + session.get("accountId").getAsLong();

        WebSocketStream<Object> stream = new WebSocketStream<>("ws://" + servers.apiAddress()
                + "/api/message/room/chat?username=" + user + "&token=" + token, token);
        try {
            // commands go out once the socket is open
            for (int i = 0; i < 250 && stream.mWebSocket == null; i++) Thread.sleep(20);
            assertNotNull(stream.mWebSocket);

            // two in a row, so the second's index is not the first one a fresh counter hands out
            for (int n = 0; n < 2; n++) {
                // A fresh latch, answer and failure count each round keep the second round from
                // seeing the first round's result.
                final CountDownLatch answered = new CountDownLatch(1);
                final AtomicReference<WebCommand.WebDataPack> answer = new AtomicReference<>();
                final AtomicInteger failures = new AtomicInteger();
                WebCommand command = new WebCommand.BytesCommand(new byte[]{1, 2, 3}, true);
                stream.send(command, new WebCommand.Callback<WebCommand.WebDataPack>() {
                    public void onFailure(Throwable t) { failures.incrementAndGet(); }
                    public void onSuccessString(String text) { }
                    public void onSuccess(WebCommand.WebDataPack pack) { answer.set(pack); answered.countDown(); }
                    public void onClose(int code, String reason) { }
                });

                assertTrue(answered.await(5, TimeUnit.SECONDS));
                assertEquals(WebCommand.CMD_TYPE_ANSWER, answer.get().getCmdType());
                // The answer's pack index must equal the command's, which is how an answer is
                // paired with what it acknowledges.
                assertEquals(command.getPackIndex(), answer.get().getPackIndex());
                assertEquals(0, failures.get());
            }
        } finally {
            stream.close();
        }
    }

    @Test
    public void aLateAckDoesNotAnswerTheNextCommand() throws Exception {
        MockWebServer server = new MockWebServer();
        // the first command's answer comes only after it timed out, right before the second's
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            // Holds the first frame without answering it, so that command waits.
            ByteString first;

            public void onMessage(WebSocket socket, ByteString frame) {
                if (first == null) {
                    first = frame;
                    return;
                }
                // Byte 1 of each received frame is used as its pack index; the answer to the first
                // frame, with data 1, goes out first, then the answer to the second, with data 2.
                socket.send(ByteString.of(new WebCommand.WebDataPack(true, first.getByte(1), WebCommand.CMD_TYPE_ANSWER, new byte[]{1}).toBytes()));
                socket.send(ByteString.of(new WebCommand.WebDataPack(true, frame.getByte(1), WebCommand.CMD_TYPE_ANSWER, new byte[]{2}).toBytes()));
            }

            public void onClosing(WebSocket socket, int code, String reason) {
                // Returning the close completes the close handshake that the client begins in the
                // finally block.
                socket.close(1000, null);
            }
        }));
        MessageClient client = new MessageClient("token", "U:1");
        try {
            // MockWebServer hands out an http URL, so the scheme is rewritten to ws.
            client.connect(server.url("/").toString().replaceFirst("^http", "ws"), null);
            for (int i = 0; i < 250 && !client.isConnected; i++) Thread.sleep(20);
            // The latch counts both callbacks, success or failure alike, so the wait ends once
            // each command has settled either way.
            final CountDownLatch answered = new CountDownLatch(2);
            final AtomicReference<WebCommand.WebDataPack> answer = new AtomicReference<>();
            for (int n = 0; n < 2; n++) {
                final boolean second = n == 1;
                client.sendData(new byte[]{1, 2, 3}, new WebCommand.Callback<WebCommand.WebDataPack>() {
                    public void onFailure(Throwable t) { answered.countDown(); }
                    public void onSuccessString(String text) { }
                    // Only the second command's success is kept; it must carry data 2, not the
                    // late answer with data 1.
                    public void onSuccess(WebCommand.WebDataPack pack) { if (second) answer.set(pack); answered.countDown(); }
                    public void onClose(int code, String reason) { }
                });
            }

            assertTrue(answered.await(10, TimeUnit.SECONDS));
            assertArrayEquals(new byte[]{2}, answer.get().getData());
        } finally {
            client.close();
            server.shutdown();
        }
    }

    @Test
    public void aCommandThatCannotGoOutFailsItsCallback() throws Exception {
        ObviFenServers servers = ObviFenServers.start();
        // a refused login: the socket never opens
        WebSocketStream<Object> stream = new WebSocketStream<>("ws://" + servers.apiAddress()
                + "/api/message/room/chat?username=U:1&token=none", "none");
        try {
            final CountDownLatch failed = new CountDownLatch(1);
            stream.send(new WebCommand.BytesCommand(new byte[]{1, 2, 3}, true), new WebCommand.Callback<WebCommand.WebDataPack>() {
                public void onFailure(Throwable t) { failed.countDown(); }
                public void onSuccessString(String text) { }
                public void onSuccess(WebCommand.WebDataPack pack) { }
                public void onClose(int code, String reason) { }
            });
            // The callback's failure must arrive within five seconds.
            assertTrue(failed.await(5, TimeUnit.SECONDS));
        } finally {
            stream.close();
        }
    }
}
