/*
 * Handles the asynchronous OkHttp result of one download. It streams the response body into a file
 * named after the last URL segment inside the download directory, reporting a percentage after
 * each chunk and then success. It reports failure on a network error, a status outside 200 to 299,
 * or an exception while copying. Both streams are closed at the end whatever the outcome.
 */
package com.obvifen.utils;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class FileDownloadCallback implements Callback {

    final FileDownloader downloader;
    final FileDownloader.DownloadListener listener;
    final String dirName;
    final String url;

    FileDownloadCallback(FileDownloader downloader,
                         FileDownloader.DownloadListener listener,
                         String dirName, String url) {
        this.downloader = downloader;
        this.listener = listener;
        this.dirName = dirName;
        this.url = url;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.d("onFailure====", "下载失败");
        listener.onFailure();
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        InputStream is = null;
        byte[] buf = new byte[2048];
        int len = 0;
        FileOutputStream fos = null;
        // Computed before the try, so an IOException while preparing the directory leaves
        // onResponse without any listener call.
        String savePath = downloader.getStorageDir(dirName);
        try {
            is = response.body().byteStream();
            // The body stream is already open here; the finally block closes it on this early
            // return.
            if (!response.isSuccessful()) {
                listener.onFailure();
                return;
            }
            //总的数据长度
            long total = response.body().contentLength();
            File file = new File(savePath, downloader.getFileName(url));
            fos = new FileOutputStream(file);
            long sum = 0;
            //循环读取数据
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
                sum += len;
                //当前数据长度 sum
                //读取的进度
                int progress = (int) (sum * 1.0f / total * 100);
                Log.d("onResponse====", "下载中");
                //下载中的回调

                listener.onProgress(progress);
            }
            fos.flush();
            Log.d("onResponse====", "下载完成");
            //下载完成
            listener.onSuccess();
        } catch (Exception e) {
            // Any exception mid-copy, including a file that can't be opened, ends in onFailure;
            // bytes already written stay in the file.
            listener.onFailure();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
