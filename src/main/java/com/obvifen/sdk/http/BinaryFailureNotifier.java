/*
 * Reports a transport or body-read failure of a binary request on the main thread, giving the
 * listener the localized generic error message and the original IOException; with no listener,
 * nothing is logged or shown.
 */
package com.obvifen.sdk.http;

import android.util.Log;

import com.obvifen.R;

import java.io.IOException;

class BinaryFailureNotifier implements Runnable {
    final AsynHttpClient.BinaryCallback callback;
    final IOException exception;

    BinaryFailureNotifier(AsynHttpClient.BinaryCallback callback, IOException exception) {
        this.callback = callback;
        this.exception = exception;
    }

    @Override
    public void run() {
        try {
            if (callback.listener != null) {
                Log.e(AsynHttpClient.class.getSimpleName(),"BinaryCallback onFailure "+ exception.getMessage());
                callback.listener.onFailure(callback.client.mContext.getString(R.string.request_error_msg), exception);
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
    }
}
