/*
 * Completion handler for the OSS upload of OfflineEcgTest2's measurement data. On success it logs,
 * reports result code 1, closes the test with the same callback and sends the stop command to the
 * device. On failure it logs the service error's raw message if there is one, or else the client
 * error. It then deletes the record and reports code 4. The OSS-level callbacks only cast their
 * arguments to the put request and result types and forward them.
 */
package com.obvifen.ecg.measure;

import android.util.Log;

import com.obvifen.utils.LogUtil;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.OSSResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

class UploadCallback implements OSSCompletedCallback {
    final OfflineEcgTest2 owner;
    final EcgCallback callback;

    UploadCallback(OfflineEcgTest2 test, EcgCallback cb) {
        owner = test;
        callback = cb;
    }

    public void onUploadSuccess(PutObjectRequest uploadRequest, PutObjectResult uploadResponse) {
        LogUtil.saveLog(owner.logClass3, String.valueOf(owner.ecgModel.id), "ECG Record End", "Post data success");
        Log.d(owner.logTag, "Upload quickly data  Success ! ");
        // The caller is told about the upload before the test is closed and the device is told to
        // stop.
        callback.onSuccess(new EcgCallback.EcgRecordResult(1));
        owner.closeTest(callback);
        owner.sendStopCmd();
    }

    public void onUploadFailure(PutObjectRequest uploadRequest, ClientException uploadError, ServiceException uploadException) {
        LogUtil.saveLog(owner.logClass3, String.valueOf(owner.ecgModel.id), "ECG Record End", "Post data fail");
        Log.e(owner.logTag, "Upload quickly  onFailure ! " + (uploadException != null ? uploadException.getRawMessage() : String.valueOf(uploadError)));
        // Here the record is deleted before code 4 is reported, the reverse of the order used in
        // the success path.
        owner.deleteRecord();
        callback.onFailure(new EcgCallback.EcgRecordResult(4));
    }

    @Override
    public void onSuccess(OSSRequest uploadRequest, OSSResult uploadResult) {
        onUploadSuccess((PutObjectRequest) uploadRequest, (PutObjectResult) uploadResult);
    }

    @Override
    public void onFailure(OSSRequest uploadRequest, ClientException uploadError, ServiceException uploadException) {
        onUploadFailure((PutObjectRequest) uploadRequest, uploadError, uploadException);
    }
}
