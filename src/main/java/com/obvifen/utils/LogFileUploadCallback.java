/*
 * Response handler for one saved log file. On success it deletes the file only when the digits
 * taken from the file's name are lower than the upload run's formatted time. So the file of the
 * current period stays on disk and is sent again on the next run. On failure it only logs, leaving
 * the file for a later run.
 */
package com.obvifen.utils;

import android.util.Log;

import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResponseCallback;

import java.io.File;

class LogFileUploadCallback implements ResponseCallback {

    final File file;
    final long saveTime;
    final long uploadTime;
    final LogUploadTask uploadTask;

    LogFileUploadCallback(LogUploadTask uploadTask,File file, long saveTime, long uploadTime) {
        this.uploadTask = uploadTask;
        this.file = file;
        this.saveTime = saveTime;
        this.uploadTime = uploadTime;
    }

    public void onUploadSuccess(AsynClient.HttpResponse httpResponse) {
        Log.i(LogUtil.TAG, "Upload success file:" + file.getName());
        if (saveTime < uploadTime) {
            file.delete();
            Log.i(LogUtil.TAG, "Upload success and Delete file:" + file.getName());
        }
    }

    @Override
    public void onFailure(String error, Throwable cause) {
        Log.e(LogUtil.TAG, "Upload log file " + file.getName() + " fail:" + error);
    }

    @Override
    public void onSuccess(Object response) {
        onUploadSuccess((AsynClient.HttpResponse) response);
    }

}
