/*
 * Queues outgoing WebCommands and sends them over one OkHttp WebSocket from a single background
 * loop started in the constructor. sendData only appends to cmdQueue. The loop moves the head into
 * currentCmd and sends it; for commands that need an ack it then polls until the socket listener
 * clears currentCmd on a matching ack, or about 4 seconds pass. Command results and failures reach
 * their callbacks through the single-thread executorCB, while connection events reach the
 * MessageCallback given to connect. Acked commands can succeed only after connect(url, callback),
 * and close() shuts down both executors and the socket.
 */
package com.stream;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class MessageClient {
    /**
     * Starting value of retryTimes, which is exposed through getRetryTimes and setRetryTimes.
     */
    public static final int CMD_RETRY_TIMES_DEFAULT = 0;
    /**
     * Kept by connect(url, callback) so the send loop can reconnect later with the same URL and
     * callback.
     */
    MessageCallback connectCb;
    String connectUrl;
    /**
     * Counts ack timeouts in a row; any matching ack resets it, and the fourth timeout in a row
     * drops the socket.
     */
    int timeoutCount = 0;

    /**
     * onSuccess, onClose and onMessage(String) are called directly from the WebSocket listener,
     * while onMessage(WebDataPack) and onFailure are posted to executorCB.
     */
    public interface MessageCallback<T> {
        void onMessage(String msg);

        void onMessage(WebCommand.WebDataPack dataPack);

        void onSuccess();

        void onFailure(Throwable t);

        void onClose(int code, String reason);
    }

    WebSocket webSocket;
    /**
     * Set by the send loop and cleared when its ack arrives or the command fails. The loop polls
     * for null to detect the ack.
     */
    volatile WebCommand currentCmd; // 当前发送的命令
    protected String token;

    private String clientId;
    private int retryTimes = CMD_RETRY_TIMES_DEFAULT;
    /**
     * Its single thread runs the send loop for the client's lifetime.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Runs command and data callbacks one at a time, in submission order, away from the send loop
     * and socket threads.
     */
    final ExecutorService executorCB = Executors.newSingleThreadExecutor();

    /**
     * FIFO shared by callers and the send loop, with add and remove done under its monitor; 200 is
     * only the initial capacity, not a bound.
     */
    protected final List<WebCommand> cmdQueue = new ArrayList<WebCommand>(200);

    /**
     * Set true by onOpen and false by close, failure, close() or a timeout drop; the send loop
     * reads it to choose between sending and failing.
     */
    public boolean isConnected = false;

    /**
     * Once true, the loop exits and the failure and binary-frame handlers return early.
     */
    private volatile boolean closed = false;

    public MessageClient(String token, String clientId) {
        this.token = token;
        this.clientId = clientId;
        // The loop starts before any connect, so an acked command queued before the socket opens
        // is taken at once and failed as disconnected.
        startSendTask();
    }

    private void startSendTask() {

        executor.execute(new Runnable() {
            public void run() {
                // 为 true 时才尝试重新连接
                boolean lastConnect = false;
                // lastTime is when the loop last tried to reconnect; lastConnect means the next
                // disconnected pass may reconnect.
                long lastTime = 0L;
                while (!closed) {
                    try {
                        // Polls in 2 ms steps while empty; close() interrupts the sleep, the
                        // exception is caught below, and the closed check ends the loop.
                        while (cmdQueue.size() == 0) {
                            Thread.sleep(2);
                        }
                        // The head is read and removed under the queue's lock so a concurrent add
                        // cannot interleave.
                        synchronized (cmdQueue) {
                            currentCmd = cmdQueue.get(0);
                            cmdQueue.remove(0);
                        }
                        if (!isConnected) {
                            // Reconnect throttle: a disconnected pass arms lastConnect once more
                            // than 10 s have passed since lastTime, and a later disconnected pass
                            // calls connect. E.g. after an attempt at t=0, no new attempt comes
                            // from a command taken before t=10 s; since lastTime starts at 0, the
                            // first disconnected pass arms at once.
                            if (lastConnect && connectUrl != null && !closed) {
                                lastTime = System.currentTimeMillis();
                                lastConnect = false;
                                // The socket opens asynchronously, so isConnected is normally
                                // still false right after this and an acked command taken on this
                                // pass is failed below.
                                connect(connectCb);
                            } else {
                                if (!lastConnect && System.currentTimeMillis() - lastTime > 1000 * 10) {
                                    lastConnect = true;
                                }
                            }
                        }
                        // Commands without an ack are written with no wait and no callback.
                        if (!currentCmd.isNeedAck()) {
                            webSocket.send(ByteString.of(currentCmd.toBytes()));
                            continue;
                        } else {
                            if (!isConnected) {
                                // currentCmd is cleared before failing so a late ack cannot
                                // complete the command too; the failure runs on executorCB.
                                final WebCommand cmd = currentCmd;
                                currentCmd = null;
                                executorCB.execute(new Runnable() {
                                    public void run() {
                                        cmd.callbackOnFailure(new Exception("服务器连接已断开"));
                                    }
                                });
                                continue;
                            }
                            try {
                                webSocket.send(ByteString.of(currentCmd.toBytes()));
                                /*
                                 * 等待约4秒钟，看是否收到应答
                                 * */
                                boolean receive = false;
                                // 2000 polls of 2 ms give the wait window; the socket thread
                                // signals the ack by nulling currentCmd.
                                for (int j = 0; j < 2000; j++) {
                                    if (currentCmd == null) {
                                        receive = true;
                                        break;
                                    }
                                    Thread.sleep(2);
                                }
                                if (receive) {
                                    timeoutCount = 0;
                                    continue;
                                }
                            } catch (Throwable h) {
                                h.printStackTrace();
                            }
                            // Reached on timeout or when send or toBytes throws.
                            timeoutCount++;
                            // On the fourth timeout in a row the socket is closed and dropped, and
                            // lastConnect is set so the next disconnected pass reconnects without
                            // waiting 10 s.
                            if (timeoutCount > 3) {
                                isConnected = false;
                                timeoutCount = 0;
                                lastConnect = true;
                                webSocket.close(1000, "Disconnect");
                                webSocket = null;
                            }
                            // currentCmd is cleared here; only a command with a callback is told
                            // of the failure.
                            final WebCommand cmd = takeCurrentCmd();
                            if (cmd != null && cmd.cb != null) {
                                executorCB.execute(new Runnable() {
                                    public void run() {
                                        cmd.callbackOnFailure(new Exception("服务器响应超时"));
                                    }
                                });

                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }


    /**
     * Synchronized so the loop and the socket thread cannot both take the same command; the first
     * caller gets it and the other sees null.
     */
    private synchronized WebCommand takeCurrentCmd() {
        WebCommand cmd = currentCmd;
        currentCmd = null;
        return cmd;
    }

    /**
     * Takes the in-flight command only if the ack echoes its pack index, so a late ack of an
     * earlier command leaves it waiting.
     */
    private synchronized WebCommand takeCurrentCmd(byte packIndex) {
        if (currentCmd == null || currentCmd.getPackIndex() != packIndex) {
            return null;
        }
        return takeCurrentCmd();
    }

    public void close() {
        // shutdownNow interrupts the send loop, which then sees closed and exits.
        closed = true;
        executor.shutdownNow();
        // shutdown lets callbacks already posted run but refuses new ones, which is why the
        // listener checks closed before posting.
        executorCB.shutdown();
        if (webSocket != null) {
            webSocket.close(1000, "Disconnect");
            webSocket = null;
        }
        isConnected = false;
    }

    public void connect(final String url, final MessageCallback callback) {
        // The full URL with username and token query parameters is built once here and reused by
        // the send loop for reconnects.
        connectUrl = url + "?username=" + clientId + "&token=" + token;
        connectCb = callback;
        connect(connectCb);
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    /**
     * Queued with the false flag and no callback; the two-argument overload passes true and takes
     * a callback.
     */
    public boolean sendData(byte[] data) {
        return sendData(new WebCommand.BytesCommand(data, false));
    }

    /**
     * Queued with no callback, so the caller never learns the send outcome.
     */
    public boolean sendDataStream(WebCommand.StreamCommand sc) {
        return sendData(sc);
    }

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    public void subscribe(String topic, WebCommand.Callback<WebCommand.WebDataPack> callback) {
        // Topic commands go through the same queue, so the callback learns of the ack or the
        // failure on executorCB.
        WebCommand command = new WebCommand.Subscribe(topic, true);
        sendData(command, callback);
    }


    public void unSubscribe(String topic, WebCommand.Callback<WebCommand.WebDataPack> callback) {
        WebCommand command = new WebCommand.UnSubscribe(topic, true);
        sendData(command, callback);
    }

    public boolean sendData(byte[] data, WebCommand.Callback<WebCommand.WebDataPack> callback) {
        return sendData(new WebCommand.BytesCommand(data, true), callback);
    }

    final void connect(final MessageCallback callback) {
        //防止串连
        if (webSocket != null) {
            // Any error while closing the old socket is ignored, so a new socket is always
            // created.
            try {
                webSocket.close(1008, "");
            } catch (Throwable e) {

            }
        }
        Request request = new Request.Builder()
                .url(connectUrl)
                .build();
        // A new OkHttpClient is built on each connect with 6 s read and write timeouts and a 60 s
        // connect timeout; the listener keeps this call's callback.
        webSocket = new OkHttpClient.Builder()
                .readTimeout(6, TimeUnit.SECONDS)
                .writeTimeout(6, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .build().newWebSocket(request, new WebSocketListener() {
                    @Override
                    public void onClosed(WebSocket webSocket, int code, String reason) {
                        super.onClosed(webSocket, code, reason);
                        // The in-flight command is not failed here; the send loop's ack timeout
                        // handles it.
                        isConnected = false;
                        if (callback != null) {
                            try {
                                callback.onClose(code, reason);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onClosing(WebSocket webSocket, int code, String reason) {
                        super.onClosing(webSocket, code, reason);
                    }

                    @Override
                    public void onFailure(WebSocket webSocket, final Throwable t, Response response) {
                        super.onFailure(webSocket, t, response);
                        // After close() executorCB takes no more tasks.
                        if (closed) return;
                        isConnected = false;
                        if (t != null) {
                            // Only socket errors report close code 1003.
                            if (SocketException.class.isAssignableFrom(t.getClass())) {
                                if (callback != null)
                                    callback.onClose(1003, t.getMessage());
                            }
                        }
                        // A failure goes to the in-flight command's callback if it has one,
                        // otherwise to the connection callback, never both. currentCmd is
                        // cleared here.
                        final WebCommand cmd = takeCurrentCmd();
                        if (cmd != null && cmd.cb != null) {
                            executorCB.execute(new Runnable() {
                                public void run() {
                                    cmd.callbackOnFailure(t);
                                }
                            });
                        } else if (callback != null) {
                            executorCB.execute(new Runnable() {
                                public void run() {
                                    callback.onFailure(t);
                                }
                            });
                        }
                    }

                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        super.onMessage(webSocket, text);
                        if (callback != null) {
                            try {
                                callback.onMessage(text);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onOpen(WebSocket webSocket, Response response) {
                        super.onOpen(webSocket, response);
                        // The flag is set before onSuccess runs, so commands taken from now on are
                        // sent instead of failed.
                        isConnected = true;
                        if (callback != null) {
                            try {
                                callback.onSuccess();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onMessage(WebSocket webSocket, ByteString s) {
                        super.onMessage(webSocket, s);
                        if (closed) return;
                        byte[] bytes = s.toByteArray();
                        final WebCommand.WebDataPack dataPack = new WebCommand.WebDataPack(bytes);
                        // An ack with the in-flight command's pack index completes it by clearing
                        // currentCmd, which ends the send loop's wait; any other ack is dropped.
                        // Other frames go to the connection callback.
                        if (dataPack.isAck()) {
                            final WebCommand cmd = takeCurrentCmd(dataPack.getPackIndex());
                            if (cmd != null && cmd.cb != null) {
                                executorCB.execute(new Runnable() {
                                    public void run() {
                                        cmd.callbackOnData(dataPack);
                                    }
                                });
                            }
                        } else if (callback != null) {
                            executorCB.execute(new Runnable() {
                                public void run() {
                                    callback.onMessage(dataPack);
                                }
                            });
                        }
                    }
                });
    }

    public boolean sendData(WebCommand command) {
        return sendData(command, null);
    }

    public boolean sendData(WebCommand command, WebCommand.Callback<WebCommand.WebDataPack> cb) {
        // The callback is stored on the command itself, so a command object queued twice carries
        // only the last callback.
        command.cb = cb;
        synchronized (cmdQueue) {
            cmdQueue.add(command);
        }
        // Always true: queuing cannot fail, and the outcome is known only through cb.
        return true;
    }

    public void sendData(String data) {
        // Text goes straight to the socket, bypassing the queue and the send loop; webSocket is
        // null before connect and after close() or a timeout drop.
        webSocket.send(data);
    }


}
