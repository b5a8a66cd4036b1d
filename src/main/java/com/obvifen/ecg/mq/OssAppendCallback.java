/*
 * Handles the result of one resume-upload append to OSS for a record. On success, an open record
 * has its stored position moved to the result's next position, so the next timer run continues
 * from there. A closed record is handed to checkAuditState instead. On failure the service
 * resynchronizes the position from the object's actual size through resumeUpload.
 */
package com.obvifen.ecg.mq;

import android.util.Log;

import com.obvifen.localdb.action.EcgRecordOp;
import com.obvifen.localdb.model.EcgRecord;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.AppendObjectRequest;
import com.alibaba.sdk.android.oss.model.AppendObjectResult;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.OSSResult;

class OssAppendCallback implements OSSCompletedCallback {

    final MqService.ResumeUploadTask resumeTask;
    final EcgRecord record;

    OssAppendCallback(MqService.ResumeUploadTask resumeTask, EcgRecord record) {
        this.resumeTask = resumeTask;
        this.record = record;
    }

    public void onAppendSuccess(AppendObjectRequest request, AppendObjectResult result) {
        Log.e("MqService", "oss append onSuccess--isClose "  + record.isClose);
        // For 250 bytes appended at position 1000, the next position is 1250.
        long nexttime = result.getNextPosition();

        if(false == record.isClose) {
            Log.e("MqService", record.ecgId + " oss append onSuccess--position=" +  nexttime);

            // A new EcgRecord carrying only ecgId, position and isClose is passed to
            // updateEcgRecord.
            EcgRecord updateRecord = new EcgRecord();
            updateRecord.ecgId = record.getEcgId();
            updateRecord.position = nexttime;
            updateRecord.isClose = false;
            EcgRecordOp.updateEcgRecord(updateRecord);
        }else{

            Log.e("MqService", record.ecgId + " 已结束测量，上传数据成功之后更改状态为上传数据完整");
            // ecgId is parsed as a long; a non-numeric id throws NumberFormatException.
            resumeTask.getService().checkAuditState(Long.valueOf(record.ecgId));
        }
    }

    public void onAppendFailure(AppendObjectRequest request, ClientException error, ServiceException exception) {
        Log.e("MqService", "oss append onFailure--" + record.getPosition());
        // The failed data is not retried here; the next timer run reads again from the position
        // the download sets.
        resumeTask.getService().resumeUpload(record);
    }
    @Override
    public void onFailure(OSSRequest request, ClientException error, ServiceException exception) {
        // The casts assume the SDK passes the append request and result types used for this call.
        onAppendFailure((AppendObjectRequest)request, error, exception);

    }

    @Override
    public void onSuccess(OSSRequest request, OSSResult result) {
        onAppendSuccess((AppendObjectRequest)request, (AppendObjectResult)result);

    }
}
