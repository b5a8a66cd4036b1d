/*
 * Carries WebCommand frames over an OkHttp WebSocket and hands received frames to registered
 * listeners. Outgoing commands go into a bounded queue that a single writer thread drains in
 * order. For a command wanting an acknowledgement, the writer sends it, waits, checks whether the
 * socket thread has recorded an answer with the same pack index, and resends up to retryTimes. The
 * two threads share currentAnswerNum and currentAnswerPack: the writer sets the awaited index, and
 * the socket thread clears it to 0 and stores the answer. A command taken before the socket has
 * opened fails on the null mWebSocket and reaches its callback, if any.
 */
package com.stream;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class WebSocketStream<T> {
    WebSocket mWebSocket;
    /**
     * Holds at most 20 commands; the queuing send methods block the caller while it is full.
     */
    BlockingQueue<WebCommand> cmdQueue = new ArrayBlockingQueue<>(20);
    /**
     * Read by the writer for each acknowledged command; at 0 no frame is sent and the callback
     * gets a failure at once.
     */
    int retryTimes = CMD_RETRY_TIMES_DEFAULT;
    public static int CMD_RETRY_TIMES_DEFAULT = 3;
    private OkHttpClient client;
    /**
     * Pack index the writer is waiting on; 0 marks that an answer has arrived, which the writer
     * checks after each wait.
     */
    byte currentAnswerNum = 0;
    WebCommand.WebDataPack currentAnswerPack;
    /**
     * Copy-on-write, so the socket callbacks can iterate it while listeners are added or removed
     * on other threads.
     */
    List<WebCommand.Callback<WebCommand.WebDataPack>> readCallbackList = new CopyOnWriteArrayList<>();

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    /**
     * Goes straight to the socket, bypassing the queue and pack indexes; before onOpen mWebSocket
     * is still null and this throws.
     */
    public void send(String message) {
        mWebSocket.send(message);
    }

    public void addReadListener(WebCommand.Callback<WebCommand.WebDataPack> callback) {
        synchronized (readCallbackList) {
            readCallbackList.add(callback);
        }
    }

    public void removeReadListener(WebCommand.Callback<WebCommand.WebDataPack> callback) {
        synchronized (readCallbackList) {
            readCallbackList.remove(callback);
        }
    }

    private final ExecutorService writeExecutor = Executors.newSingleThreadExecutor();

    private void startSendTask() {
        writeExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Ends once close has shut the executor down: shutdownNow interrupts a blocked
                // take, the exception lands in the catch below with cmd still null, and this check
                // then stops the loop.
                while (!writeExecutor.isShutdown()) {
                    WebCommand cmd = null;
                    try {
                        cmd = cmdQueue.take();
                        if (cmd.isNeedAck()) {
                            //是否回复需要
                            boolean success = false;
                            for (int i = 0; i < retryTimes; i++) {
                                // toBytes is called again on each attempt, so every resend carries
                                // a new pack index from the shared counter; that index is the
                                // one awaited, so it is taken once toBytes has assigned it.
                                byte[] frame = cmd.toBytes();
                                currentAnswerNum = cmd.getPackIndex();
                                mWebSocket.send(ByteString.of(frame));
                                // wait needs the monitor of the object it is called on, which here
                                // is this Runnable.
                                synchronized (this) {
                                    try {
                                        // Waits grow with each attempt; with the default of 3 they
                                        // are 100, 200 and 300 ms, up to 600 ms in all.
                                        wait(100 * (i + 1));
                                    } catch (InterruptedException e) {
                                        // An interrupt skips to the next attempt, which resends
                                        // with a new index.
                                        continue;
                                    }
                                    // Still nonzero means no matching answer was recorded during
                                    // the wait, so the loop goes on to resend.
                                    if (currentAnswerNum == 0) {//已经回复
                                        WebCommand.WebDataPack pack = currentAnswerPack;
                                        if (pack != null) {
                                            // Compares against the command's current index, the
                                            // one assigned by this attempt's toBytes.
                                            success = currentAnswerPack.getPackIndex() == cmd.getPackIndex();
                                            if (cmd.cb != null) {
                                                if (success)
                                                    cmd.cb.onSuccess(pack);
                                                else {
                                                    cmd.cb.onFailure(null);
                                                }
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                            // Reached when the attempts ran out or the answer's index did not
                            // match; with retryTimes at 0 it is reached without any frame sent.
                            if (!success && cmd.cb != null) {
                                cmd.cb.onFailure(null);
                            }
                        } else {
                            // Fire-and-forget: one frame, no wait, and no callback on success.
                            mWebSocket.send(ByteString.of(cmd.toBytes()));
                        }
                    } catch (Throwable e) {
                        if (cmd != null && cmd.cb != null) {
                            try {
                                cmd.cb.onFailure(e);
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                }
            }
        });
    }

    public WebSocketStream(String url, String auth) {
        // The writer thread starts before the socket connects and blocks on the empty queue until
        // a command arrives.
        startSendTask();
        client = new OkHttpClient.Builder()
                .build();

        Request request = new Request.Builder()
                .url(url)
                .build();
        // Adds the auth header and a WebSocket-X header carrying the current time as Date.toString
        // text.
        request = request.newBuilder().header("Authorization", auth).header("WebSocket-X", (new Date()).toString()).build();
        client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                // newWebSocket connects asynchronously, so mWebSocket is first set here and then
                // refreshed on each message.
                mWebSocket = webSocket;
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                mWebSocket = webSocket;
                for (WebCommand.Callback<WebCommand.WebDataPack> callback : readCallbackList) {
                    try {
                        callback.onSuccessString(text);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                mWebSocket = webSocket;
                WebCommand.WebDataPack pack = new WebCommand.WebDataPack(bytes.toByteArray());
                // Only an answer whose index equals the awaited one is taken by the writer's
                // handshake; any other binary frame, including answers for other indexes, goes to
                // every listener.
                if (pack.getCmdType() == WebCommand.CMD_TYPE_ANSWER && pack.getPackIndex() == currentAnswerNum) {
                    synchronized (this) {
                        currentAnswerNum = 0;
                        currentAnswerPack = pack;
                    }
                } else {
                    for (WebCommand.Callback<WebCommand.WebDataPack> callback : readCallbackList) {
                        try {
                            callback.onSuccess(pack);
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {

            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                for (WebCommand.Callback<WebCommand.WebDataPack> callback : readCallbackList) {
                    try {
                        callback.onClose(code, reason);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                // Connection failures go to every listener; a command waiting for an answer is not
                // told here and simply runs out its attempts.
                for (WebCommand.Callback<WebCommand.WebDataPack> callback : readCallbackList) {
                    try {
                        callback.onFailure(t);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }

            }
        });
    }

    /**
     * Closes the socket, stops the writer thread and OkHttp's dispatcher threads, and drops the
     * listeners.
     */
    public void close() {
        if (mWebSocket != null) {
            // 1000 is the WebSocket normal-closure code.
            mWebSocket.close(1000, null);
        }
        writeExecutor.shutdownNow();
        client.dispatcher().executorService().shutdown();
        synchronized (readCallbackList) {
            readCallbackList.clear();
        }
    }

    public void send(ByteString data) throws InterruptedException {
        // Wrapped as a BytesCommand without ack, so it takes the fire-and-forget path.
        send(new WebCommand.BytesCommand(data.toByteArray(), false));
    }

    public void send(WebCommand command) throws InterruptedException {
        cmdQueue.put(command);
    }

    public void send(WebCommand command, WebCommand.Callback<WebCommand.WebDataPack> cb) {
        try {
            // The callback is attached before queuing so the writer sees it when it takes the
            // command; an interrupt while waiting for queue space reports a failure instead of
            // throwing.
            command.cb = cb;
            cmdQueue.put(command);
        } catch (InterruptedException e) {
            if (cb != null) {
                cb.onFailure(e);
            }
        }
    }
}
