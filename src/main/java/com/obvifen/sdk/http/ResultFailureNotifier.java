/*
 * Reports a network or body-read failure of a text request on the main thread, giving the listener
 * the localized generic error message and the IOException; the first log line is written even when
 * no listener is set.
 */
package com.obvifen.sdk.http;

import android.util.Log;

import com.obvifen.R;

import java.io.IOException;

class ResultFailureNotifier implements Runnable {
    final AsynHttpClient.ResultCallback callback;
    final IOException exception;

    ResultFailureNotifier(AsynHttpClient.ResultCallback callback, IOException exception) {
        this.callback = callback;
        this.exception = exception;
    }

    @Override
    public void run() {
        Log.d("faild========","onFailure");
        try {
            if (callback.listener != null) {
                Log.e(AsynHttpClient.class.getSimpleName(),"ResultCallback onFailure "+ exception.getMessage());
                callback.listener.onFailure(callback.client.mContext.getString(R.string.request_error_msg), exception);
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
    }
}
