package com.obvifen.ecg.measure;

import android.util.Log;

import com.obvifen.utils.LogUtil;

/**
 * Result handler for the quick-data upload. Success reports code 1, closes the test, then sends
 * the device stop command; failure deletes the record and reports code 4.
 */
class UploadCallback implements d.a.b.a.a.g.a {
    final DeviceTest owner;
    final EcgCallback callback;

    UploadCallback(DeviceTest test, EcgCallback cb) {
        owner = test;
        callback = cb;
    }

    public void onUploadSuccess(d.a.b.a.a.k.k0 uploadRequest, d.a.b.a.a.k.l0 uploadResponse) {
        LogUtil.saveLog(owner.logClass3, String.valueOf(owner.model.id), "ECG Record End", "Post data success");
        Log.d(owner.logTag, "Upload quickly data  Success ! ");
        callback.onSuccess(new EcgCallback.EcgRecordResult(1));
        // Success is reported before closeTest and sendStopCmd, so the caller is notified even if
        // stopping the device later fails.
        owner.closeTest(callback);
        owner.sendStopCmd();
    }

    public void onUploadFailure(d.a.b.a.a.k.k0 uploadRequest, d.a.b.a.a.b uploadError, d.a.b.a.a.f_2 uploadException) {
        LogUtil.saveLog(owner.logClass3, String.valueOf(owner.model.id), "ECG Record End", "Post data fail");
        Log.e(owner.logTag, "Upload quickly  onFailure ! " + uploadException.c());
        // On failure the record is deleted before the caller receives code 4, the reverse of the
        // order used in the start steps.
        owner.deleteRecord();
        callback.onFailure(new EcgCallback.EcgRecordResult(4));
    }

    @Override
    public void onSuccess(d.a.b.a.a.k.e0 uploadRequest, d.a.b.a.a.k.f0 uploadResult) {
        // The generic request and result are cast to the concrete types; a different request type
        // would throw ClassCastException.
        onUploadSuccess((d.a.b.a.a.k.k0) uploadRequest, (d.a.b.a.a.k.l0) uploadResult);
    }

    @Override
    public void onFailure(d.a.b.a.a.k.e0 uploadRequest, d.a.b.a.a.b uploadError, d.a.b.a.a.f_2 uploadException) {
        onUploadFailure((d.a.b.a.a.k.k0) uploadRequest, uploadError, uploadException);
    }
}
