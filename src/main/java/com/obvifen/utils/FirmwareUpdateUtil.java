/*
 * Drives the firmware update of the connected patch through one lazily created shared instance.
 * The listener and runnable classes around it read and write its package-visible fields. A version
 * check first stores the server version and the local device record; showDialog needs that version
 * for its text. showDialog must also run before startUpdate, since it supplies the activity used
 * to post UI work. The confirm button downloads the firmware, and startUpdate resets progress,
 * arms a timeout timer and hands a FirmwareUpdateListener to the BLE manager.
 */
package com.obvifen.utils;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.ble.BleManager2;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.model.FirmwareVersion;
import com.obvifen.service.ws.AppVersionService;
import com.obvifen.service.ws.BasicService;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.ui.dialog.PaceMakerDialog;

import java.util.Timer;
import java.util.TimerTask;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class FirmwareUpdateUtil {

    String logTag = "FirmwareUpdateUtil";

    /**
     * Created on the first getInstance call and kept afterwards, so every caller shares its
     * dialog, views and update state.
     */
    private static FirmwareUpdateUtil instance = null;
    TextView titleView, contentView, confirmButton, cancelButton, finishButton;
    LinearLayout buttonLayout;
    /**
     * Time of the last start or progress event; the timer task compares the clock against it.
     */
    long updateStartTime;

    FirmwareVersion firmwareVersion;
    DBFitPatch fitPatch;
    /**
     * Null means no dialog is open. Both dialog button listeners null it on close, so showDialog
     * can build a new one.
     */
    PaceMakerDialog dialog;
    int progress;
    TextView progressNumberView;
    ProgressBar progressBar;
    Activity activity;
    UpdateCallback callback;
    Timer timer;
    TimerTask timerTask;

    /**
     * Serves as the inactivity limit and as the timer's delay and period, in milliseconds.
     */
    long updateTimeoutMillis = 10000L;

    private FirmwareUpdateUtil() {
    }

    final void downloadFirmware() {
        // The file path from the version reply is appended to BasicService.URL and fetched
        // asynchronously with a new client. FirmwareDownloadCallback receives the reply.
        new OkHttpClient().newCall(new Request.Builder().url(BasicService.URL + firmwareVersion.appPath).build())
                .enqueue(new FirmwareDownloadCallback(this));
    }

    public static FirmwareUpdateUtil getInstance() {
        if (instance == null)
            instance = new FirmwareUpdateUtil();
        return instance;
    }

    public void checkUpdate() {
        AppVersionService appVersionService = new AppVersionService(LienBaseApplication.getApplicationContext());
        // Unlike checkUpdateSafely, this reply handler parses the version before looking up the
        // device and catches no exceptions.
        appVersionService.getFirmwareVersion(new FirmwareCheckCallback(this));
    }

    public void checkUpdateSafely() {
        AppVersionService appVersionService = new AppVersionService(LienBaseApplication.getApplicationContext());
        appVersionService.getFirmwareVersion(new FirmwareVersionCallback(this));
    }

    public void startUpdate() {
        progress = 0;
        updateStartTime = System.currentTimeMillis();
        activity.runOnUiThread(new UpdateStartUiRunnable(this));
        String versionDisplay = firmwareVersion.versionDisplay;

        // The timer and task are created only when absent. The listener cancels and nulls both on
        // error or completion, so a later run gets new ones; a cancelled Timer cannot schedule
        // again.
        if (this.timerTask == null)
            this.timerTask = new UpdateTimerTask();
        if (this.timer == null) {
            this.timer = new Timer();
            // The first check runs after updateTimeoutMillis, then one runs every
            // updateTimeoutMillis.
            this.timer.schedule(this.timerTask, this.updateTimeoutMillis, this.updateTimeoutMillis);
        }

        BleManager2.getInstance().updateFirmware(new FirmwareUpdateListener(this, versionDisplay));
    }

    public void showDialog(Activity activity, UpdateCallback callback) {
        this.activity = activity;
        this.callback = callback;

        // Views are bound and the dialog shown only when none exists. A call while one is open
        // just replaces the activity and callback.
        if (dialog == null) {
            View contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_update_layout, null);
            dialog = new PaceMakerDialog(activity, contentView);
            titleView = contentView.findViewById(R.id.tv_title);
            this.contentView = contentView.findViewById(R.id.tv_content);
            buttonLayout = contentView.findViewById(R.id.btn_layout);
            cancelButton = contentView.findViewById(R.id.bt_cancel);
            confirmButton = contentView.findViewById(R.id.bt_confirm);
            finishButton = contentView.findViewById(R.id.bt_finish);
            progressBar = contentView.findViewById(R.id.progress_bar);
            progressNumberView = contentView.findViewById(R.id.progress_number);

            titleView.setText(LienBaseApplication.getApplicationContext().getText(R.string.title_update_firmware));

            // firmwareVersion must already be set by a version check before this point.
            String content = String.format(LienBaseApplication.getApplicationContext().getString(R.string.dialog_update_hex_content), firmwareVersion.versionDisplay);
            this.contentView.setText(content);
            confirmButton.setText(R.string.bt_update);
            cancelButton.setText(R.string.cancel);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            cancelButton.setOnClickListener(new CancelDialogClickListener(this));

            confirmButton.setOnClickListener(new StartUpdateClickListener(this, activity));
            // 点击确定
            finishButton.setOnClickListener(new FinishDialogClickListener(this));

            dialog.show();
        }
    }

    class UpdateTimerTask extends TimerTask {
        final FirmwareUpdateUtil owner = FirmwareUpdateUtil.this;

        @Override
        public void run() {
            long curTime = System.currentTimeMillis();
            boolean flag;
            // The comparison is strictly greater. With a 10000 ms limit, a last progress at 3 s
            // and ticks at 10 s and 20 s, the first tick sees 7000 ms and passes, and the second
            // sees 17000 ms and reports failure.
            if (curTime - updateStartTime > updateTimeoutMillis)
                flag = true;
            else
                flag = false;
            Log.d(logTag, "updateTime=" + updateStartTime + ",curTime=" + curTime + ",flag = " + flag);

            if (flag) {
                // Runs on the Timer thread, and again on each later tick while no progress
                // arrives.
                if (callback != null)
                    callback.onFail();

                activity.runOnUiThread(new RetryViewUpdater(this));
            }
        }
    }

    public interface UpdateCallback {
        void onSuccess();

        void onFail();
    }

}
