/*
 * Receives the OSS append reply for one chunk started by PushDataUploader.uploadData. It forwards
 * the reply to the uploader's callback only if it arrives within TIMEOUT_MS and no report has been
 * made yet. On that path it cancels the timeout Timer and clears owner.callback, so the timeout
 * task finds nothing to report. Late replies are only logged.
 */
package com.obvifen.utils;

import android.util.Log;

import java.util.Timer;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.AppendObjectRequest;
import com.alibaba.sdk.android.oss.model.AppendObjectResult;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.OSSResult;

class PushUploadCallback implements OSSCompletedCallback {
    final PushDataUploader owner;
    final long startTime;
    final long uploadId;
    final long startOffset;
    /**
     * The timer runs the upload's UploadTimeoutTask; cancelling it stops the timeout check for
     * this chunk.
     */
    final Timer timer;

    PushUploadCallback(PushDataUploader owner, long startTime, long uploadId, long startOffset, Timer timer) {
        this.owner = owner;
        this.startTime = startTime;
        this.uploadId = uploadId;
        this.startOffset = startOffset;
        this.timer = timer;
    }

    public void handleSuccess(AppendObjectRequest request, AppendObjectResult result) {
        // The next position comes from the server and is what onSuccess reports, so the caller can
        // continue appending from that offset.
        long nextOffset = result.getNextPosition();
        long duration = System.currentTimeMillis() - startTime;
        Log.d("PushDataTask", uploadId + "Upload data success ,startOffset=" + startOffset + ",duration=" + duration);
        LogUtil.saveLog(PushDataUploader.class, String.valueOf(uploadId),"ECG Record End","Upload data success ,startOffset="+startOffset+",duration="+duration);
        // A reply at or after 5000 ms falls to the else branch, where it is only logged and the
        // timeout path is left to report.
        if (duration < PushDataUploader.TIMEOUT_MS && owner.callback != null) {
            LogUtil.saveLog(PushDataUploader.class, String.valueOf(uploadId),"ECG Record End","Upload data success if ,startOffset="+startOffset+",duration="+duration);
            if (timer != null) {
                timer.cancel();
            }
            owner.callback.onSuccess(nextOffset);
            owner.callback = null;
        }else{
            LogUtil.saveLog(PushDataUploader.class, String.valueOf(uploadId),"ECG Record End","Upload data success else ,startOffset="+startOffset+",duration="+duration);
        }
    }

    @Override
    public void onFailure(OSSRequest request, ClientException error, ServiceException exception) {
        // The cast assumes the finished request was an append request, as uploadData starts.
        handleFailure((AppendObjectRequest) request, error, exception);
    }

    @Override
    public void onSuccess(OSSRequest request, OSSResult result) {
        // The cast assumes the result is an AppendObjectResult, whose next position handleSuccess
        // reads.
        handleSuccess((AppendObjectRequest) request, (AppendObjectResult) result);
    }

    public void handleFailure(AppendObjectRequest request, ClientException uploadError, ServiceException uploadException) {
        long duration = System.currentTimeMillis() - startTime;
        Log.d("PushDataTask", uploadId + "onFailure duration=" + duration);
        LogUtil.saveLog(PushDataUploader.class, String.valueOf(uploadId),"ECG Record End","Upload data  fail,startOffset="+startOffset+",duration="+duration);
        if (duration < PushDataUploader.TIMEOUT_MS && owner.callback != null) {
            if (timer != null) {
                timer.cancel();
            }
            // A failure reports the chunk's start offset rather than a next position.
            owner.callback.onFail(startOffset);
            owner.callback = null;
        }
    }
}
