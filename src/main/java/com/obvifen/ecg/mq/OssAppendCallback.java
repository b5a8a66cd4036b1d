package com.obvifen.ecg.mq;

import android.util.Log;

import com.obvifen.localdb.action.EcgRecordOp;
import com.obvifen.localdb.model.EcgRecord;

import d.a.b.a.a.k.c_2;
import d.a.b.a.a.k.d_2;
import d.a.b.a.a.k.e0;
import d.a.b.a.a.k.f0;

/**
 * Advances a record's position after a successful OSS append, or rechecks the server when the
 * record is closed.
 */
class OssAppendCallback implements d.a.b.a.a.g.a {

    final MqService.ResumeUploadTask resumeTask;
    final EcgRecord record;

    OssAppendCallback(MqService.ResumeUploadTask resumeTask, EcgRecord record) {
        this.resumeTask = resumeTask;
        this.record = record;
    }

    public void onAppendSuccess(c_2 request, d_2 result) {
        Log.e("MqService", "oss append onSuccess--isClose "  + record.isClose);
        // The value returned by OSS becomes the next append position, so the next round does not
        // resend bytes.
        long nexttime = result.f();

        // Open records only move forward; closed ones ask the server whether the local record can
        // be removed.
        if(false == record.isClose) {
            Log.e("MqService", record.ecgId + " oss append onSuccess--position=" +  nexttime);

            EcgRecord updateRecord = new EcgRecord();
            updateRecord.ecgId = record.getEcgId();
            updateRecord.position = nexttime;
            updateRecord.isClose = false;
            EcgRecordOp.updateEcgRecord(updateRecord);
        }else{

            Log.e("MqService", record.ecgId + " 已结束测量，上传数据成功之后更改状态为上传数据完整");
            // A closed record's position is not saved, so the final round ends with an empty read
            // and another check.
            resumeTask.getService().checkAuditState(Long.valueOf(record.ecgId));
        }
    }

    public void onAppendFailure(c_2 request, d.a.b.a.a.b error, d.a.b.a.a.f_2 exception) {
        Log.e("MqService", "oss append onFailure--" + record.getPosition());
        // A failed append usually means positions differ, so the size on OSS is fetched to resync.
        resumeTask.getService().resumeUpload(record);
    }
    @Override
    public void onFailure(e0 request, d.a.b.a.a.b error, d.a.b.a.a.f_2 exception) {
        onAppendFailure((c_2)request, error, exception);

    }

    @Override
    public void onSuccess(e0 request, f0 result) {
        onAppendSuccess((c_2)request, (d_2)result);

    }
}
