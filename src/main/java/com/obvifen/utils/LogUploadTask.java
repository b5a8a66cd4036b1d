/*
 * Timer job that sends every file in the ObviFen/log folder on external storage through
 * LogService, one request per file. Each request gets a LogFileUploadCallback that decides whether
 * to delete the file afterwards. It runs on the background thread of the Timer set up by
 * LogUtil.startUploadTask.
 */
package com.obvifen.utils;

import android.os.Environment;
import android.util.Log;

import com.obvifen.service.ws.LogService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class LogUploadTask extends TimerTask {

    final LogUtil logUtil;

    LogUploadTask(LogUtil logUtil) {
        this.logUtil = logUtil;
    }


    @Override
    public void run() {
        String path = Environment.getExternalStorageDirectory() + File.separator + "ObviFen" + File.separator + "log";
        File fileDir = new File(path);
        File[] files = fileDir.listFiles();
        if (files == null || files.length == 0) {
            Log.i(LogUtil.TAG, "Log files is empty");
        } else {
            LogService service = new LogService();
            // Built with the same TimeUtils.formatDate that names files in LogUtil.saveLog, so it
            // is comparable with each file's digits. Long.valueOf needs that text to be all
            // digits.
            long uploadTime = Long.valueOf(TimeUtils.formatDate(System.currentTimeMillis()));
            for (int i = 0; i < files.length; i++) {

                File file = files[i];
                Pattern p = Pattern.compile("[^0-9]");
                Matcher m = p.matcher(file.getName());
                // Strips every non-digit, so "log" + date + ".txt" leaves just the formatDate
                // digits. Every file in the folder is treated as following that naming.
                String saveTimeStr = m.replaceAll("");
                Log.i(LogUtil.TAG, "saveTimeStr=" + saveTimeStr);
                long saveTime = Long.valueOf(saveTimeStr);
                Log.i(LogUtil.TAG, "Save time =" + saveTime);

                Log.i(LogUtil.TAG, "Upload file:" + files[i].getName() + ".size=" + file.length());

                byte[] buffer = new byte[(int) file.length()];
                try {
                    FileInputStream fis = new FileInputStream(file);
                    fis.read(buffer);
                    Log.i(LogUtil.TAG, "File size=" + buffer.length);
                    fis.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                service.uploadLogFile(buffer, new LogFileUploadCallback(this, file, saveTime, uploadTime));
            }
        }
    }
}
