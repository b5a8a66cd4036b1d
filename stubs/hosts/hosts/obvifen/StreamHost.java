package hosts.obvifen;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.HttpUrl;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

/**
 * Stand-in for the live stream server (BasicService.mqUrl, /api/message/room/chat), which can't be
 * had: the WebSocket com.stream.MessageClient opens with ?username=U:<account id>&token=<login
 * token>. Each binary frame is a 3-byte header (reply flag -1/0, pack index, command type) and a
 * body; a frame with the reply flag is answered with the acknowledgement the client waits for
 * (flag -1, the same pack index, type -11). Stream packs (types -13 and -10: record id, time index,
 * data) are kept per record and index; a user event (type 3) becomes an event of its record on the
 * API.
 */
public class StreamHost {

    static final byte REPLY = -1;
    static final byte ANSWER = -11;
    static final byte STREAM_PACK = -13;
    static final byte STREAM_PATCH = -10;
    static final byte USER_EVENT = 3;

    final ApiHost api;
    final Map<Long, TreeMap<Integer, byte[]>> packs = new HashMap<>();

    StreamHost(ApiHost api) {
        this.api = api;
    }

    /** Accepts the upgrade when the token is a valid login of the named account. */
    MockResponse upgrade(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        Long account = api.account(url.queryParameter("token"));
        String user = url.queryParameter("username");
        if (!url.encodedPath().equals("/api/message/room/chat") || account == null || !("U:" + account).equals(user)) {
            return ApiHost.error(401, 401, "stream login refused");
        }
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onMessage(WebSocket socket, ByteString frame) {
                receive(socket, frame.toByteArray());
            }
        });
    }

    void receive(WebSocket socket, byte[] frame) {
        if (frame.length < 3) {
            return;
        }
        ByteBuffer body = ByteBuffer.wrap(frame, 3, frame.length - 3);
        byte type = frame[2];
        if ((type == STREAM_PACK || type == STREAM_PATCH) && body.remaining() >= 12) {
            long record = body.getLong();
            int index = body.getInt();
            byte[] data = new byte[body.remaining()];
            body.get(data);
            synchronized (this) {
                TreeMap<Integer, byte[]> kept = packs.get(record);
                if (kept == null) packs.put(record, kept = new TreeMap<>());
                kept.put(index, data);
            }
        } else if (type == USER_EVENT && body.remaining() >= 19) {
            long record = body.getLong();
            int init = body.getInt();
            int term = body.getInt();
            int eventType = body.get() & 0xff;
            api.addEvent(record, init, term, eventType, body.getShort() & 0xffff);
        }
        if (frame[0] == REPLY) {
            socket.send(ByteString.of(REPLY, frame[1], ANSWER));
        }
    }

    /** The packs of a record in time-index order. */
    public synchronized List<byte[]> packs(long recordId) {
        TreeMap<Integer, byte[]> kept = packs.get(recordId);
        return kept == null ? new ArrayList<byte[]>() : new ArrayList<>(kept.values());
    }
}
