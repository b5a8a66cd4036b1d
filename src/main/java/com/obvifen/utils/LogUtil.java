/*
 * Writes app log lines to a file on external storage and sends logs to the server through
 * LogService. saveLog appends one line to a file named from the current formatDate value, while
 * uploadLog and uploadLogBatch post records straight away. An hourly Timer started by
 * startUploadTask runs LogUploadTask to send the saved files. That Timer and its task live in
 * instance fields so that stopUploadTask can cancel them.
 */
package com.obvifen.utils;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.obvifen.model.LogModels;
import com.obvifen.service.ws.LogService;
import com.obvifen.ui.component.LienBaseApplication;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Timer;
import java.util.TimerTask;

public class LogUtil {

    public static final String TAG = "LogUtil";


    TimerTask timerTask;
    Timer timer;


    /**
     * Fixed event names for log messages; it holds only constants.
     */
    public class LogEvent {

        public static final String pressKeyHome = "PressKeyHome";
        public static final String pressKeyBack = "PressKeyBack";

        public static final String screenLock = "ScreenLock";
        public static final String shutDown = "ShutDown";

        //蓝牙错误
        public static final String bleError = "BleError";
        //蓝牙断线
        public static final String bleLost = "BleLost";
        //蓝牙不可用
        public static final String bleDisabled = "BleDisabled";

        public static final String apiError = "APIError";
        //内存不足
        public static final String lowMemory = "LowMemory";
        public static final String ecgRecordBegin = "ECG Record Begin";
        public static final String ecgRecordEnd = "ECG Record End";
    }

    /**
     * Save log to phone dir
     *
     * @param clazz
     * @param ecgId
     * @param accountId
     * @param msg
     */
    public static void saveLog(Class clazz, String ecgId, String accountId, String msg) {
        // One file per formatDate value: lines saved within the same period share a file, which
        // LogUploadTask keeps until a later period.
        String fileName = "log" + TimeUtils.formatDate(System.currentTimeMillis()) + ".txt";
        String path = Environment.getExternalStorageDirectory() + File.separator + "ObviFen" + File.separator + "log";
        File fileDir = new File(path);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        File file = new File(fileDir, fileName);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String t = TimeUtils.formatTime(System.currentTimeMillis());
        String log = t;

        String accountId1 = PrefsHelper.getAccountId(LienBaseApplication.getApplicationContext());
        // Nothing is written unless an account id is stored in prefs, even though the file above
        // may already have been created.
        if (TextUtils.isEmpty(accountId1)) {
            Log.e(TAG, "user id is empty,not save log");
            return;
        }
        // Resulting line: time, stored account id, accountId or null, then Android_SDK:ecg_id-<id
        // or null>:Class-<simple name or null>:msg-<msg or null>. Example:
        // t,7,null,Android_SDK:ecg_id-null:Class-Foo:msg-null.
        log += "," + (TextUtils.isEmpty(accountId1) ? "null" : accountId1);
        log += "," + (TextUtils.isEmpty(accountId) ? "null" : accountId);
        log += ",";

        if (!TextUtils.isEmpty(ecgId)) {
            log += "Android_SDK:ecg_id-" + ecgId;
        } else {
            log += "Android_SDK" + ":ecg_id-null";
        }

        // Anonymous classes have an empty simple name and are written as Class-null. clazz itself
        // must be non-null.
        if (!TextUtils.isEmpty(clazz.getSimpleName())) {
            log += ":Class-" + clazz.getSimpleName();
        } else {
            log += ":Class-null";
        }

        log += ":msg-" + (TextUtils.isEmpty(msg) ? "null" : msg);

        Log.i(TAG, "Save log:" + log);

        try {
            // Opened in append mode with UTF-8 and closed after the write, so each call adds one
            // line to the end of the file.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8"));
            writer.write(log + "\n");
            writer.close();
            Log.i(TAG, "Save log success");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Upload log
     *
     * @param logModel
     */
    public static void uploadLog(LogModels.LogModel logModel) {
        LogService service = new LogService();
        service.uploadSingleLog(logModel, new SingleLogUploadCallback());
    }

    /**
     * Upload log
     *
     * @param logModels
     */
    public static void uploadLogBatch(LogModels.LogModel[] logModels) {
        LogService service = new LogService();
        service.uploadBatchLog(logModels, new BatchLogUploadCallback());
    }

    public void startUploadTask() {
        // First run after 5000 ms, then every 3,600,000 ms (one hour). The fields keep only the
        // latest Timer and task, so stopUploadTask should run before starting again.
        timer = new Timer();
        timerTask = new LogUploadTask(this);
        //5秒后执行一次，然后每小时执行一次
        timer.schedule(timerTask, 5000, 60 * 60 * 1000);
    }

    public void stopUploadTask() {
        if (timerTask != null) {
            // The fields are nulled so that startUploadTask builds a fresh Timer, since a
            // cancelled Timer can't schedule new tasks.
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        Log.i(TAG, "Stop upload task");
    }
}
