/*
 * Receives the reply to a request that deletes an ECG record and writes a log entry tagged with
 * the record id taken from the shared test. Both success and failure only log; nothing is reported
 * to a caller and no state changes. onSuccess expects the reply object to be an
 * AsynClient.HttpResponse.
 */
package com.obvifen.ecg.measure;

import android.util.Log;

import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.utils.LogUtil;

class DeleteEcgDataCallback implements ResponseCallback {
    final EcgTestBase test;

    DeleteEcgDataCallback(EcgTestBase base) {
        test = base;
    }

    public void onDeleteSuccess(AsynClient.HttpResponse httpResponse) {
        Log.d(test.logTag, "成功删除测量记录 " + test.ecgModel.id);
        LogUtil.saveLog(DeleteEcgDataCallback.class, String.valueOf(test.ecgModel.id), "ECG Record End", "deleteEcgData  success");
    }

    @Override
    public void onFailure(String str, Throwable th) {
        LogUtil.saveLog(DeleteEcgDataCallback.class, String.valueOf(test.ecgModel.id), "ECG Record End", "deleteEcgData fail");
    }

    @Override
    public void onSuccess(Object obj) {
        onDeleteSuccess((AsynClient.HttpResponse) obj);
    }
}
