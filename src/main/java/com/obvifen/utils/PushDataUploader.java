/*
 * Uploads one chunk of ECG data and reports its outcome once through UploadCallback. uploadData
 * starts a Timer running UploadTimeoutTask and hands the bytes to EcgDataUploader with a
 * PushUploadCallback. Whichever side reports first calls the callback and sets it to null, so
 * later reports are skipped. Because of this, the callback has to be set again before the same
 * uploader reports a second upload.
 */
package com.obvifen.utils;

import android.content.Context;
import android.util.Log;

import com.obvifen.oss.EcgDataUploader;

import java.util.Timer;
import java.util.TimerTask;

/**
 * @brief 上传数据到服务器
 */
public class PushDataUploader {
    public static final int TIMEOUT_MS = 5000;
    /**
     * Shared with PushUploadCallback; null means the current upload has already been reported or
     * no listener was set.
     */
    UploadCallback callback;
    private Context context;

    public PushDataUploader(Context context) {
        this.context = context;
    }

    public PushDataUploader setCallback(UploadCallback callback) {
        this.callback = callback;
        return this;
    }

    public PushDataUploader uploadData(long id, byte[] data, long startOffset) {
        long start = System.currentTimeMillis();
        Timer timer = new Timer();
        // The first check runs after 100 ms and then once a second, so a timeout is reported on
        // the first tick at or past 5000 ms, around 5100 ms.
        timer.schedule(new UploadTimeoutTask(id, startOffset), 100L, 1000L);
        Log.e("PushDataTask", id + " upload data. length=" + data.length + "--position==" +startOffset);
       new EcgDataUploader(context).appendData(String.valueOf(id), data,startOffset, new PushUploadCallback(this, start, id, startOffset, timer));
        return this;
    }

    public interface UploadCallback {
        void onSuccess(long index);

        void onTimeOut(long index);

        void onFail(long index);
    }

    class UploadTimeoutTask extends TimerTask {
        private long uploadId;
        private long startOffset;
        private long startTime;

        public UploadTimeoutTask(long uploadId, long startOffset) {
            this.uploadId = uploadId;
            this.startOffset = startOffset;
            this.startTime = System.currentTimeMillis();
        }

        @Override
        public void run() {
            long duration = System.currentTimeMillis() - startTime;
            Log.d("PushDataTask", uploadId + "timeout duration=" + duration);
            // 5000 matches TIMEOUT_MS, the limit that PushUploadCallback uses for late replies.
            if (duration >= 5000 && callback != null) {
                Log.d("PushDataTask", uploadId + "onTimeOut");
                LogUtil.saveLog(PushDataUploader.class, String.valueOf(uploadId),"ECG Record End","Upload data  timeout,startOffset="+startOffset);
                // Reports the chunk's start offset, whereas a success reports the server's next
                // position.
                callback.onTimeOut(startOffset);
                callback = null;
                // Cancelling only this task stops further ticks.
                this.cancel();
            }
        }
    }
}
