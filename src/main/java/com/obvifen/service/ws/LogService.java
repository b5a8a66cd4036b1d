/*
 * Uploads log data to the server in three forms. An array of log models or a single model is
 * serialized to JSON, written to logcat and posted. A raw byte array is posted as binary. This
 * class keeps no Context: every call takes the application context from LienBaseApplication, so it
 * is built with no arguments.
 */
package com.obvifen.service.ws;

import android.util.Log;

import com.obvifen.model.LogModels;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.AsynHttpClient;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.utils.Json;

public class LogService extends BasicService {
    public final static String TAG = "LogService";

    public void uploadBatchLog(LogModels.LogModel[] logs, ResponseCallback<AsynClient.HttpResponse> callback) {
        // The whole array becomes one JSON array body, so a batch goes out as a single request.
        String request = Json.toJson(logs).toString();
        // The full body is written to logcat at info level before each upload.
        Log.i(TAG,"upload json:" + request);
        String url = getUploadBatchLogURL();
        AsynHttpClient.defaultInstance(LienBaseApplication.getApplicationContext()).PostJson(url, request, callback);
    }

    public void uploadSingleLog(LogModels.LogModel log, ResponseCallback<AsynClient.HttpResponse> callback) {
        String request = Json.toJson(log).toString();
        Log.i(TAG,"upload json:" + request);
        String url = getUploadSingleLogURL();
        AsynHttpClient.defaultInstance(LienBaseApplication.getApplicationContext()).PostJson(url, request, callback);
    }

    public void uploadLogFile(byte[] data, ResponseCallback<AsynClient.HttpResponse> callback) {
        // The bytes go through PostBinary as they are, with no JSON wrapping and no logcat output.
        String url = getUploadLogFileURL();
        AsynHttpClient.defaultInstance(LienBaseApplication.getApplicationContext()).PostBinary(url, data, callback);
    }
}
