/*
 * Runs the app's foreground service. onCreate builds one ongoing notification, and onStartCommand
 * posts it under id 123, starts a once-a-minute memory log timer and starts an MqService resume
 * timer. Bound clients get the live instance through FitPatchBinder and call showNotification to
 * rebuild that same notification with a ticker for the current BLE or test state. The notification
 * channel and builder come from onCreate, so showNotification only works after the service has
 * been created. onDestroy and onTaskRemoved stop the memory timer.
 */
package com.obvifen.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.annotation.Nullable;

import com.obvifen.R;
import com.obvifen.ble.BleManager2;
import com.obvifen.ecg.mq.MqService;
import com.obvifen.ui.activity.AppStartActivity;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.MemoryUtil;

import java.util.Timer;
import java.util.TimerTask;

public class FitPatchService extends Service {

    private static final String TAG = FitPatchService.class
            .getSimpleName();

    /**
     * Static, and filled in by onCreate. showNotification posts through it, so it stays null until
     * the first onCreate.
     */
    private static NotificationManager manager = null;
    /**
     * Built once in onCreate and then reused by showNotification, which only changes the ticker
     * and time before building again.
     */
    private Notification.Builder builder;
    private Notification notification;

    /**
     * State codes that callers pass to showNotification. The switch there matches the raw numbers
     * 0 to 4, and TEST_END (-1) makes it pick 1 or 0 from the live BLE connection.
     */
    public static final int BLE_DISCONNECTED = 0;
    public static final int BLE_CONNECTED = 1;
    public static final int TEST_REALTIME = 2;
    public static final int TEST_FAST = 3;
    public static final int TEST_OFFLINE = 4;
    public static final int TEST_END = -1;

    Timer memTimer;
    TimerTask memTask = null;

    /**
     * Each call makes a new Timer and task. The first MemoryUtil.logNoSave runs after 1000 ms,
     * then every 60000 ms.
     */
    private void startCheckMemTimer() {
        memTimer = new Timer();
        memTask = new TimerTask() {
            @Override
            public void run() {
                MemoryUtil.logNoSave();
            }
        };
        if (null != memTimer && null != memTask) {
            memTimer.schedule(memTask, 1000, 1000 * 60);
        }
    }

    /**
     * Cancels the task first and then the timer thread, and nulls both fields so that a second
     * call does nothing.
     */
    private void stopCheckMemTimer() {
        if (null != memTask) {
            memTask.cancel();
            memTask = null;
        }
        if (null != memTimer) {
            memTimer.cancel();
            memTimer = null;
        }
    }

    /**
     * Gives bound clients a direct reference to this running service, so they can call
     * showNotification on it.
     */
    public class FitPatchBinder extends Binder {
        public FitPatchService getService() {
            return FitPatchService.this;
        }
    }

    @Override
    public @Nullable
    IBinder onBind(Intent intent) {
        Log.i(TAG, "---onBind---");
        // A new binder is returned for each bind, and every one wraps the same service instance.
        return new FitPatchBinder();
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onCreate() {
        Context mContext = getBaseContext();
        manager = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // API 26 and above need a channel before the builder can be tied to it. The channel id
        // given to the builder must equal the one created here, or the notification is not shown.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel notificationChannel = new NotificationChannel("com.obvifen.norvotix.sdk",
                    "life_Channel", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            manager.createNotificationChannel(notificationChannel);
            builder = new Notification.Builder(getApplicationContext(), "com.obvifen.norvotix.sdk");
        } else {
            builder = new Notification.Builder(getApplicationContext());
        }
        builder.setAutoCancel(false);
        //设置小图标
        builder.setSmallIcon(R.drawable.ic_setting_heart);

        // Tapping the notification opens AppStartActivity. With SINGLE_TOP, an instance already on
        // top is reused instead of stacked.
        Intent intent = new Intent(this, AppStartActivity.class);
        // 设置PendingIntent
        intent.setFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        builder.setContentIntent(PendingIntent.getActivity(this, 0,
                intent, 0))
                .setContentTitle(getString(R.string.click_into))// 设置下拉列表中的标题
                .setWhen(System.currentTimeMillis());// 设置通知时间

        builder.setOngoing(true);// 设置为一个正在进行的通知.

        // This first build is what onStartCommand hands to startForeground. It has a title but no
        // ticker until showNotification runs.
        notification = builder.build();
        notification.defaults = Notification.FLAG_NO_CLEAR;// 设置为不可清除
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        stopCheckMemTimer();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.e(TAG, "onStartCommand()---------");
        // Uses id 123, the same id showNotification passes to manager.notify, so later updates
        // replace this foreground notification instead of adding another.
        startForeground(123, notification);
        startCheckMemTimer();
        // A fresh MqService is made on each start command, using the application context rather
        // than the service.
        MqService mqService = new MqService(LienBaseApplication.getApplicationContext());
        mqService.startResumeTimer();
        // Returns the default start mode chosen by Service.
        return super.onStartCommand(intent, flags,
                startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.e(TAG, "onTaskRemoved");
        super.onTaskRemoved(rootIntent);
        // Records the removal in the saved log, while the plain Log.e output above is not kept.
        LogUtil.saveLog(FitPatchService.class, null, "Service TaskRemoved", null);
        stopCheckMemTimer();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "---onUnbind---");
        return super.onUnbind(intent);
    }

    /**
     * Rebuilds the notification for a state code and posts it under id 123. With -1, it calls
     * itself once with 1 or 0, depending on BleManager2's connection state. Control then comes
     * back here, and since -1 is not a case, it falls to default and posts the current
     * notification again.
     */
    public void showNotification(int value) {
        if (value == -1) {
            if (BleManager2.getInstance().isConnected()) {
                this.showNotification(1);
            } else {
                this.showNotification(0);
            }
        }

        // Cases 1 to 4 differ only in the ticker string. Case 0 and unknown codes rebuild nothing
        // and re-post whatever notification was built last.
        switch (value) {
            case 1:
                builder.setContentTitle(getString(R.string.click_into))
                        .setTicker(getString(R.string.ble_connected))
                        .setWhen(System.currentTimeMillis());// 设置通知时间
                builder.setOngoing(true);// 设置为一个正在进行的通知.
                notification = builder.build();
                notification.defaults = Notification.FLAG_NO_CLEAR;// 设置为不可清除
                break;
            case 3:
                builder.setContentTitle(getString(R.string.click_into))
                        .setTicker(getString(R.string.measuring_fast))
                        .setWhen(System.currentTimeMillis());// 设置通知时间
                builder.setOngoing(true);// 设置为一个正在进行的通知.
                notification = builder.build();
                notification.defaults = Notification.FLAG_NO_CLEAR;// 设置为不可清除
                break;
            case 2:
                builder.setContentTitle(getString(R.string.click_into))
                        .setTicker(getString(R.string.measuring_real_time))
                        .setWhen(System.currentTimeMillis());// 设置通知时间
                builder.setOngoing(true);// 设置为一个正在进行的通知.
                notification = builder.build();
                notification.defaults = Notification.FLAG_NO_CLEAR;// 设置为不可清除
                break;
            case 4:
                builder.setContentTitle(getString(R.string.click_into))
                        .setTicker(getString(R.string.measuring_offline))
                        .setWhen(System.currentTimeMillis());// 设置通知时间
                builder.setOngoing(true);// 设置为一个正在进行的通知.
                notification = builder.build();
                notification.defaults = Notification.FLAG_NO_CLEAR;// 设置为不可清除
                break;
            case 0:
            default:
                break;
        }


        manager.notify(123, notification);
    }


}
