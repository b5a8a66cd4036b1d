/*
 * Sends JSON POST requests through one shared OkHttp client whose dispatcher runs a single call at
 * a time, so requests go out one after another in the order send was called. Each outcome is
 * handed back through a handler on the main looper: a 2xx body goes to onSuccess, and a network
 * error or a non-2xx status goes to onFailure.
 */
package com.obvifen.sdk.http;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts JSON bodies one after another, in the order they were sent, and reports each result on the
 * main thread.
 */
public class RequestQueue {

    public interface Callback {
        void onSuccess(String body);

        void onFailure(String message, Throwable throwable);
    }

    private static volatile RequestQueue instance;

    private final OkHttpClient client;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private RequestQueue() {
        Dispatcher dispatcher = new Dispatcher();
        // With at most one call running, later calls wait in the dispatcher's queue and start in
        // arrival order as each earlier one finishes.
        dispatcher.setMaxRequests(1);
        client = new OkHttpClient.Builder().dispatcher(dispatcher).build();
    }

    public static RequestQueue getInstance() {
        // The lock is taken on every call, so two threads racing on first use still end up sharing
        // one client.
        synchronized (RequestQueue.class) {
            if (instance == null) {
                instance = new RequestQueue();
            }
        }
        return instance;
    }

    public void send(String url, String json, final Callback callback) {
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(AsynHttpClient.MEDIA_TYPE_JSON, json)).build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) callback.onFailure(e.getMessage(), e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on OkHttp's worker thread because reading it is network
                // I/O. The code and status are copied into finals before posting to the main
                // thread, e.g. a 404 reaches onFailure as "Server Exception error code 404" with
                // the body inside the Throwable.
                final String body = response.body().string();
                final int code = response.code();
                final boolean ok = response.isSuccessful();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback == null) return;
                        if (ok) callback.onSuccess(body);
                        else callback.onFailure("Server Exception error code " + code, new Throwable(body));
                    }
                });
            }
        });
    }
}
