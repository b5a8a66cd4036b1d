/*
 * Handles a text reply with an error status on the main thread. It logs the body and saves the
 * status code to the persisted log. A 401 then calls JumpToActivityUtils.goLienExitLoginUser with
 * a fixed 401 message, a 500 or 404 shows the generic toast with a server-error message, and any
 * other code calls onFailure with the raw body as the message. Exceptions from any step, including
 * the listener, are caught and printed.
 */
package com.obvifen.sdk.http;

import android.util.Log;
import android.widget.Toast;

import com.norvotix.sdk.utils.JumpToActivityUtils;
import com.obvifen.R;
import com.obvifen.utils.LogUtil;

class ResultErrorNotifier implements Runnable {
    final AsynHttpClient.ResultCallback callback;
    final String body;
    final int code;

    ResultErrorNotifier(AsynHttpClient.ResultCallback callback, String body, int code) {
        this.callback = callback;
        this.body = body;
        this.code = code;
    }

    @Override
    public void run() {
        try {
            Log.d("faild========", "!isSuccessful");
            Log.d("faild result========", body);
            // The code is saved before any listener check, so it is recorded even when no listener
            // is set.
            LogUtil.saveLog(AsynHttpClient.class, null, "Server response error " + code, "");
            if (code == 401){
                JumpToActivityUtils.goLienExitLoginUser();
                if (callback.listener != null) {
                    callback.listener.onFailure(code+"需要重新登录", new Throwable());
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
                    callback.listener.onFailure(body, new Throwable());
                }
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
    }
}
