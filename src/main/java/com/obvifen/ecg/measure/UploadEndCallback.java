/*
 * Ends a real-time test once its final upload settles. On failure, timeout or success it calls
 * stopTest with the service's pending callback. On success it first deletes the local record.
 */
package com.obvifen.ecg.measure;

import android.util.Log;

import com.obvifen.localdb.action.EcgRecordOp;
import com.obvifen.localdb.model.EcgRecord;
import com.obvifen.utils.PushDataUploader;

class UploadEndCallback implements PushDataUploader.UploadCallback {
    final RealTimeEcgTest service;
    final EcgRecord record;

    UploadEndCallback(RealTimeEcgTest service, EcgRecord record) {
        this.service = service;
        this.record = record;
    }

    public void onFail(long time) {
        Log.e("RealTimeEcgTest", "上传数据失败，结束测量" + this.record.getEcgId());
        this.service.stopTest(this.service.pendingCallback);
    }

    public void onSuccess(long time) {
        Log.e("RealTimeEcgTest", "上传数据成功，结束测量" + this.record.getEcgId());
        // The delete uses the service's ecgModel.id, not the record field, which only feeds the
        // log lines.
        EcgRecordOp.deleteByRecordId(this.service.ecgModel.id.intValue());
        this.service.stopTest(this.service.pendingCallback);
    }

    public void onTimeOut(long time) {
        Log.e("RealTimeEcgTest", "上传数据超时，结束测量" + this.record.getEcgId());
        this.service.stopTest(this.service.pendingCallback);
    }
}
