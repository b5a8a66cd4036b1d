/*
 * Handles the reply to MqService.checkAuditState by parsing the JSON body with Gson into
 * EcgDataModel. If timeend is set, it sends an upload end time with status 2 and deletes the local
 * record. Failures are ignored.
 */
package com.obvifen.ecg.mq;

import android.util.Log;

import com.google.gson.Gson;
import com.obvifen.localdb.action.EcgRecordOp;
import com.obvifen.model.EcgDataModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.TimeUtils;

import java.util.Date;

class AuditStateCallback implements ResponseCallback {
    final MqService service;
    final long recordId;

    AuditStateCallback(MqService service,long recordId) {
        this.service = service;
        this.recordId = recordId;
    }

    public void onAuditState(AsynClient.HttpResponse response) {
        String jsonStr = response.result.toString();

        EcgDataModel body = new Gson().fromJson(jsonStr, EcgDataModel.class);

        // A null timeend leaves the local record, so a later resume-timer run can check again.
        if (body.timeend != null) {
            LogUtil.saveLog(MqService.class, String.valueOf(recordId), "ECG Record End", "测量已结束，并且上传完数据，更改状态为上传完整");

            String time = TimeUtils.formatTime(new Date().getTime());
            Log.d("MqService", recordId + " 数据补全完成,更新上传结束时间 " + time);
            // This relies on the ecgDataService that checkAuditState created; the record is
            // deleted without waiting for this reply.
            service.updateUploadTime((int)recordId, 2, time);

            Log.d("MqService", "测量已结束，删除本地记录 " + recordId);
            EcgRecordOp.deleteByRecordId(recordId);

        }
    }

    @Override
    public void onFailure(String message, Throwable error) {
    }

    @Override
    public void onSuccess(Object o) {
        onAuditState((AsynClient.HttpResponse)o);
    }
}
