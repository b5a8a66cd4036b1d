/*
 * Starts downloads through one OkHttp client held by a lazily created singleton. download enqueues
 * the request and hands saving, progress and completion to FileDownloadCallback, which calls back
 * into getStorageDir and getFileName.
 */
package com.obvifen.utils;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class FileDownloader {

    private final OkHttpClient client = new OkHttpClient();
    private static FileDownloader instance;

    private FileDownloader() {
    }

    public static FileDownloader getInstance() {
        if (instance == null) {
            instance = new FileDownloader();
        }
        return instance;
    }

    @androidx.annotation.NonNull
    final String getFileName(String url) {
        // Keeps the text after the last slash, so a/b/c.apk gives c.apk; with no slash,
        // lastIndexOf returns -1 and the whole string comes back.
        return url.substring(url.lastIndexOf("/") + 1);
    }

    public void download(String url,
                         final String dirName,
                         final DownloadListener listener) {
        //创建一个Request
        Request request = new Request.Builder()
                .url(url)
                .build();
        //new call
        Call call = client.newCall(request);
        //请求加入调度
        call.enqueue(new FileDownloadCallback(this, listener, dirName, url));
    }

    final String getStorageDir(String dirName) throws IOException {
        // 使用外部存储目录
        File file = new File(Environment.getExternalStorageDirectory(), dirName);
        // mkdirs returns false both when the directory already exists and when it can't be made;
        // createNewFile then does nothing if something already exists at that path.
        if (!file.mkdirs()) {
            file.createNewFile();
        }
        return file.getAbsolutePath();
    }

    public interface DownloadListener {
        void onSuccess();

        void onProgress(int currentLength);

        void onFailure();
    }
}
