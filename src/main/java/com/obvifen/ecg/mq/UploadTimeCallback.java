/*
 * Logs the server's answer to updateUploadTime, both to the persistent log under the record id and
 * to Logcat with id, time and status. Nothing else changes on success or failure.
 */
package com.obvifen.ecg.mq;

import android.util.Log;

import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.utils.LogUtil;

class UploadTimeCallback implements ResponseCallback{
    final MqService service;
    final int ecgId;
    final String time;
    final int status;

    UploadTimeCallback(MqService service, int ecgId, String time, int status) {
        this.service = service;
        this.ecgId = ecgId;
        this.time = time;
        this.status = status;
    }

    public void onUploadTimeUpdated(AsynClient.HttpResponse response) {
        LogUtil.saveLog(MqService.class, String.valueOf(this.ecgId),"ECG Record End", "UpdateUploadTime success time " + this.time);
        Log.d("MqService", "补全数据结束，上传结束时间成功 ecgId=" + this.ecgId + ",time=" + this.time + ",status=" + this.status);
    }

    @Override
    public void onFailure(String message, Throwable error) {
        // There is no retry: AuditStateCallback deletes the local record right after sending this
        // request, without waiting for the reply.
        LogUtil.saveLog(MqService.class, String.valueOf(this.ecgId),"ECG Record End", "UpdateUploadTime success fail " + this.time);
        Log.d("MqService", "补全数据结束，上传结束时间失败 ecgId=" + this.ecgId + ",time=" + this.time + ",status=status=" + this.status);
    }

    @Override
    public void onSuccess(Object o) {
        // The cast expects an AsynClient.HttpResponse.
        onUploadTimeUpdated((AsynClient.HttpResponse)o);
    }
}
