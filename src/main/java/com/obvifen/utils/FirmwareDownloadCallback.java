/*
 * Handles the OkHttp result of a firmware download. On failure it tells the updater's listener and
 * posts a failure notifier to the UI thread. On a response it streams the body in 2048-byte chunks
 * into FitPatchUpdata.hex under the ObviFen folder of external storage, posting a progress
 * notifier after each chunk. When the percentage reaches 100 or the length is unknown, it calls
 * the updater's startUpdate. It shares the updater's listener, activity and log tag.
 */
package com.obvifen.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class FirmwareDownloadCallback implements Callback {
    final FirmwareUpdateUtil updater;

    FirmwareDownloadCallback(FirmwareUpdateUtil updater) {
        this.updater = updater;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        if (updater.callback != null) {
            updater.callback.onFail();
        }
        // OkHttp runs callbacks on a background thread, so view changes are posted through
        // runOnUiThread.
        updater.activity.runOnUiThread(new FailureNotifier(this));
        LogUtil.saveLog(FirmwareUpdateUtil.class, null, "downloadFirmware fail", "");
        Log.d(updater.logTag, "downloadFirmware Failure");
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        InputStream is = null;
        byte[] buf = new byte[2048];
        FileOutputStream fos = null;
        String savgPath = Environment.getExternalStorageDirectory() + "/ObviFen";
        try {
            is = response.body().byteStream();
            if (!response.isSuccessful()) {
                // A non-2xx status becomes an exception so the catch block reports it like any
                // write error.
                throw new IOException("HTTP " + response.code());
            }
            long total = response.body().contentLength();
            File file = new File(savgPath, "FitPatchUpdata.hex");
            fos = new FileOutputStream(file);
            long sum = 0;
            int len;
            int progess = 0;
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
                sum += len;
                // For example, with total 4096, the first 2048-byte chunk gives 50 and the second
                // gives exactly 100.
                progess = (int) (sum * 1.0f / total * 100);
                // 下载中
                Log.i(updater.logTag, "progress=" + progess);
                updater.activity.runOnUiThread(new ProgressNotifier(this, progess));
            }
            // contentLength is -1 when the length is unknown, so progress can't reach 100 and the
            // total check still starts the update.
            if (progess == 100 || total <= 0) {
                updater.startUpdate();
            }
            fos.flush();
            // 下载完成
            Log.d(updater.logTag, "文件下载成功");
        } catch (Exception e) {
            LogUtil.saveLog(FirmwareUpdateUtil.class, null, "Save Firmware exception", e.getMessage());
            Log.d(updater.logTag, "文件下载失败" + e.getMessage());
            if (updater.callback != null) {
                updater.callback.onFail();
            }
            updater.activity.runOnUiThread(new ExceptionNotifier(this));
        } finally {
            // Close errors are ignored so they don't replace the download result.
            if (is != null)
                try {
                    is.close();
                } catch (IOException e) {
                }
            if (fos != null)
                try {
                    fos.close();
                } catch (IOException e) {
                }
        }
    }
}
