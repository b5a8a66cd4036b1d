/*
 * Response handler for a single log upload that only logs the result and casts the success
 * response to AsynClient.HttpResponse; onFailure needs a non-null cause, because it prints its
 * stack trace.
 */
package com.obvifen.utils;

import android.util.Log;

import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResponseCallback;

final class SingleLogUploadCallback implements ResponseCallback {
    public void onUploadSuccess(AsynClient.HttpResponse httpResponse) {
        Log.i(LogUtil.TAG, "Upload success;" + httpResponse.body);
    }

    @Override
    public void onFailure(String error, Throwable cause) {
        Log.i(LogUtil.TAG, "Upload fail:" + error);
        cause.printStackTrace();
    }

    @Override
    public void onSuccess(Object response) {
        onUploadSuccess((AsynClient.HttpResponse) response);
    }
}
