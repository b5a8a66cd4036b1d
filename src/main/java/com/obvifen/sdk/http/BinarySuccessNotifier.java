/*
 * Passes the bytes of a successful binary reply, already read on the OkHttp thread, to the
 * listener on the main thread; with no listener, the bytes are dropped after the log line.
 */
package com.obvifen.sdk.http;

import android.util.Log;

class BinarySuccessNotifier implements Runnable {
    final AsynHttpClient.BinaryCallback callback;
    final byte[] body;

    BinarySuccessNotifier(AsynHttpClient.BinaryCallback callback, byte[] body) {
        this.callback = callback;
        this.body = body;
    }

    @Override
    public void run() {
        Log.i(AsynHttpClient.class.getSimpleName(),"Response success");
        ResponseCallback<byte[]> callBackListener = callback.listener;
        if (callBackListener != null) {
            callBackListener.onSuccess(body);
        }
    }
}
