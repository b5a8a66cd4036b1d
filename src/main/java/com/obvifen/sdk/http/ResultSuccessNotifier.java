/*
 * Wraps the body text of a successful reply in an HttpResponse and passes it to the listener on
 * the main thread; with no listener, the reply is dropped after the log line.
 */
package com.obvifen.sdk.http;

import android.util.Log;

class ResultSuccessNotifier implements Runnable {
    final AsynHttpClient.ResultCallback callback;
    final String body;

    ResultSuccessNotifier(AsynHttpClient.ResultCallback callback, String body) {
        this.callback = callback;
        this.body = body;
    }

    @Override
    public void run() {
        Log.i(AsynHttpClient.class.getSimpleName(),"Response success");
        ResponseCallback<AsynClient.HttpResponse> callBackListener = callback.listener;
        if (callBackListener != null) {
            callBackListener.onSuccess(new AsynClient.HttpResponse(body));
        }
    }
}
