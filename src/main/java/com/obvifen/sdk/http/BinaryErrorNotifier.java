/*
 * Runs on the main thread to report a binary reply with an error status. A 401 calls
 * JumpToActivityUtils.goLienExitLoginUser and sends a fixed 401 message. A 500 or 404 shows the
 * generic error toast and a server-error message. Any other code passes the body to onFailure. Any
 * exception in these steps, including one thrown by the listener, is caught and printed, so it
 * never reaches the main looper.
 */
package com.obvifen.sdk.http;

import android.widget.Toast;

import com.norvotix.sdk.utils.JumpToActivityUtils;
import com.obvifen.R;

class BinaryErrorNotifier implements Runnable {
    final AsynHttpClient.BinaryCallback callback;
    final int code;
    final byte[] body;

    BinaryErrorNotifier(AsynHttpClient.BinaryCallback callback, int code, byte[] body) {
        this.callback = callback;
        this.code = code;
        this.body = body;
    }

    @Override
    public void run() {
        try {
            if (code==401){
                // This call runs even when no listener is set.
                JumpToActivityUtils.goLienExitLoginUser();
                if (callback.listener != null) {
                    callback.listener.onFailure(code+"错误 需要重新登录", new Throwable());
                }
            }
            else if (code==500 || code==404) {
                Toast.makeText(callback.client.mContext,R.string.request_error_msg,Toast.LENGTH_SHORT).show();
                if (callback.listener != null) {
                    callback.listener.onFailure("Server Exception error code " + code, new Throwable());
                }
            }
            else {
                if (callback.listener != null) {
                    callback.listener.onFailure(body+"", new Throwable());
                }
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
    }
}
