/*
 * Hosts the SDK's main screen: a non-swipeable single-page pager showing the home fragment, plus
 * the background work tied to this screen's lifetime. onCreate starts BLE polling, fetches alarm
 * settings into application-wide state, shows a VIP expiry reminder when due, and registers a
 * Bluetooth receiver on the application context; onDestroy unregisters it, stops polling and
 * disconnects BLE. When the phone's Bluetooth turns off during an upload, the receiver posts a
 * message to the main-thread handler, which marks the device disconnected and tries to reconnect
 * to the saved address. Back presses, EventBus events and test-end events decide whether the
 * screen closes directly or after a confirmation dialog.
 */
package com.norvotix.sdk.ui.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.norvotix.sdk.eventbus.NorvoTixTestEndStatus;
import com.norvotix.sdk.ui.fragment.NorvoTixHomeFragment;
import com.norvotix.sdk.utils.LienUserInformationUtils;
import com.obvifen.R;
import com.obvifen.common.UploadState;
import com.obvifen.ble.BleManager2;
import com.obvifen.event.BluetoothStateEvent;
import com.obvifen.event.CloseMeasureEvent;
import com.obvifen.event.DeviceEventMessage;
import com.obvifen.event.ModeChangeEvent;
import com.obvifen.ecg.measure.TestManager;
import com.obvifen.model.AlarmSettingModel;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient.HttpResponse;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.service.FitPatchService;
import com.obvifen.service.ws.AlarmSettingService;
import com.obvifen.ui.activity.BaseActivity;
import com.obvifen.ui.adapter.ViewPagerAdapter;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.ui.component.ViewPagerFixed;
import com.obvifen.ui.dialog.BottomDialog;
import com.obvifen.ui.dialog.PaceMakerDialog;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.PrefsHelper;
import com.obvifen.utils.TimeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NorvoTixLienMainActivity extends BaseActivity {

    public static final String TAG = "MainActivity";

    public ViewPagerFixed viewPager;
    private ViewPagerAdapter viewPagerAdapter;
    private FragmentManager fragmentManager;
    private List<Fragment> list;
    /**
     * Only page of the pager; initFragment creates it and it is the sole element of list.
     */
    private NorvoTixHomeFragment homeFragment;
    /**
     * Registered on the application context in onCreate, so onDestroy must unregister it on that
     * same context.
     */
    private BluetoothReceiver fitPatchBroadcastReciver;

    public FitPatchService fitPatchService;

    public NorvoTixLienMainActivity() {
    }

    /**
     * Static, so it is shared by every instance of this activity and survives the activity being
     * recreated; exitBy2Click sets it and a timer clears it.
     */
    static Boolean isExit = false;


    /**
     * Message code sent by BluetoothReceiver and matched in mHandler; any other code is ignored.
     */
    private final int BLE_DISCONNECT = 111;
    /**
     * 手机蓝牙断开时断开连接并尝试重连
     */
    private Handler mHandler = new Handler(){
        @Override
        public void dispatchMessage(@NonNull Message msg) {
            // The super call runs first, so any callback or handleMessage work for the message
            // happens before the disconnect branch.
            super.dispatchMessage(msg);
            switch (msg.what) {

                case BLE_DISCONNECT:

                    bleDisConnect();
                    break;
                default:
                    break;
            }
        }
    };



    /**
     * 手机蓝牙断开时断开连接，广播连接状态并尝试重连
     */
    final void bleDisConnect () {

        // The current device may be null when nothing was connected; then only the broadcast and
        // the reconnect attempt run.
        if(BleManager2.getInstance().currentDevice != null){
            //断开连接
            BleManager2.getInstance().currentDevice.status = 0;
        }
        // Runs after the status has been set to 0, so the broadcast follows the disconnected
        // status.
        BleManager2.getInstance().broadcastConnectState();
        // 尝试重连
        String address = PrefsHelper.getBleAddress(LienBaseApplication.getApplicationContext());
        // Reconnection needs both an enabled adapter and a saved address; otherwise the method
        // only logs and stays disconnected.
        if (BleManager2.getInstance().isBluetoothEnabled()) {
            if (!TextUtils.isEmpty(address)) {
                BleManager2.getInstance().connectByAddress(address);
            } else {
                Log.d(TAG, "Connected ble auto,but address is invalid");
            }
        } else {
            Log.d(TAG, "Connected ble auto,but mobile bluetooth is disable");
        }
    }

    private void exitBy2Click() {
        // A first back press arms the flag and shows a toast; a second press within 2000 ms exits,
        // and a press after the timer has cleared the flag starts over.
        if (!isExit) {
            isExit = true;
            Toast.makeText(this, R.string.exit_app, Toast.LENGTH_SHORT).show();
            Timer tExit;
            tExit = new Timer();
            // The TimerTask runs on the Timer's own background thread, not the UI thread; it only
            // resets the flag.
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false;
                }
            }, 2000);
        } else {
            LogUtil.saveLog(NorvoTixLienMainActivity.class, null, "PressKeyBack", "exit app");
            // Login-shown, measuring and measure-model preferences are reset and the patch service
            // is stopped before System.exit, because exit ends the process without further
            // activity callbacks.
            PrefsHelper.setLoginShown(true, this);
            PrefsHelper.setMeasuring(false);
            PrefsHelper.setMeasureModel(0);
            Intent patchService = new Intent(this, FitPatchService.class);
            stopService(patchService);
            System.exit(1);
        }
    }


    private void initFragment() {
        list = new ArrayList<>();
        homeFragment = new NorvoTixHomeFragment();
        list.add(homeFragment);

        // fragmentManager must be assigned before this call; onCreate sets it just before calling
        // initFragment.
        viewPagerAdapter = new ViewPagerAdapter(fragmentManager, list);
        viewPager.setAdapter(viewPagerAdapter);
    }

    /**
     * 获取预警设置信息，本地更新
     */

    private void requestAlarmSetting() {
        // The request is asynchronous; results arrive in the callback and are stored on the
        // application instance, not in activity fields.
        AlarmSettingService alarmSettingService = new AlarmSettingService(
                LienBaseApplication.getApplicationContext());
        alarmSettingService.getAlarmSetting(new ResponseCallback<HttpResponse>() {
            @Override
            public void onFailure(String msg, Throwable e) {
                // On failure nothing is stored, so previously held alarm state and heart-rate
                // limits on the application stay as they were.
                LogUtil.saveLog(NorvoTixLienMainActivity.class, null, "getAlarmSetting", "fail");
                Log.e(TAG, "预警设置信息获取失败");
            }
            @Override
            public void onSuccess(HttpResponse msg) {
                Log.e(NorvoTixLienMainActivity.this.getClass().getSimpleName(), "预警设置信息获取成功");
                boolean[] alarmState  = null;

                AlarmSettingModel alarmSettingModel = null;
                Integer alarmSettingHeartRateMax = 100;
                Integer alarmSettingHeartRateMin = 60;
                // VIP users get a 23-slot flag array and non-VIP users a 7-slot one, and the same
                // index means a different alarm in each, so readers of the stored array must know
                // which layout applies.
                if (PrefsHelper.isVip(LienBaseApplication.getApplicationContext())) {
                    alarmState = new boolean[23];

                    // Empty response for a VIP: only slots 0 and 1 are set true and slot 2 false;
                    // the Java array default leaves slots 3 to 22 false.
                    if (TextUtils.isEmpty(String.valueOf(msg.data))) {
                        boolean asys = true;
                        boolean vfvta = true;
                        boolean tacVoice = false;

                        alarmState[0] = asys;
                        alarmState[1] = vfvta;
                        alarmState[2] = tacVoice;

                        alarmSettingModel = new AlarmSettingModel();
                        alarmSettingModel.asys = asys;
                        alarmSettingModel.vfvta = vfvta;
                        alarmSettingModel.tacVoice = tacVoice;
                        alarmSettingModel.heartRateLimitMax = alarmSettingHeartRateMax;
                        alarmSettingModel.heartRateLimitMin = alarmSettingHeartRateMin;
                    } else {
                        // The slot order below fixes which alarm each index holds; reordering
                        // these lines changes the meaning of every later slot.
                        alarmSettingModel = msg.toObject(AlarmSettingModel.class);
                        alarmState[0] = alarmSettingModel.asys;
                        alarmState[1] = alarmSettingModel.vfvta;
                        alarmState[2] = alarmSettingModel.tac;
                        alarmState[3] = alarmSettingModel.brd;
                        alarmState[4] = alarmSettingModel.vta;
                        alarmState[5] = alarmSettingModel.vbrd;
                        alarmState[6] = alarmSettingModel.nsvt;
                        alarmState[7] = alarmSettingModel.vrt;
                        alarmState[8] = alarmSettingModel.run;
                        // cpt is read through a null check, so a missing value becomes false; the
                        // other fields are read without that check.
                        alarmState[9] = alarmSettingModel.cpt == null ? false : alarmSettingModel.cpt;
                        alarmState[10] = alarmSettingModel.mti;
                        alarmState[11] = alarmSettingModel.bgm;
                        alarmState[12] = alarmSettingModel.tgm;
                        alarmState[13] = alarmSettingModel.vpb;
                        alarmState[14] = alarmSettingModel.ireg;
                        alarmState[15] = alarmSettingModel.af;
                        alarmState[16] = alarmSettingModel.pas;
                        alarmState[17] = alarmSettingModel.mis;
                        alarmState[18] = alarmSettingModel.pns;
                        alarmState[19] = alarmSettingModel.pnp;
                        alarmState[20] = alarmSettingModel.pnc;
                        alarmState[21] = alarmSettingModel.stealert;
                        alarmState[22] = alarmSettingModel.stdalert;
                    }

                } else {
                    // Empty response for a non-VIP: all seven slots are false, and the model
                    // carries only the default heart-rate limits.
                    alarmState = new boolean[7];
                    if (TextUtils.isEmpty(String.valueOf(msg.data))) {
                        alarmState[0] = false;
                        alarmState[1] = false;
                        alarmState[2] = false;
                        alarmState[3] = false;
                        alarmState[4] = false;
                        alarmState[5] = false;
                        alarmState[6] = false;

                        alarmSettingModel = new AlarmSettingModel();
                        alarmSettingModel.heartRateLimitMax = alarmSettingHeartRateMax;
                        alarmSettingModel.heartRateLimitMin = alarmSettingHeartRateMin;
                    } else {
                        alarmSettingModel = msg.toObject(AlarmSettingModel.class);
                        // Non-VIP layout: slot 0 is tac, slot 2 is ireg, and so on, unlike the VIP
                        // layout, where those fields sit at 2 and 14.
                        alarmState[0] = alarmSettingModel.tac;
                        alarmState[1] = alarmSettingModel.brd;
                        alarmState[2] = alarmSettingModel.ireg;
                        alarmState[3] = alarmSettingModel.af;
                        alarmState[4] = alarmSettingModel.vpb;
                        alarmState[5] = alarmSettingModel.pas;
                        alarmState[6] = alarmSettingModel.mis;
                    }

                }

                alarmSettingHeartRateMax = alarmSettingModel.heartRateLimitMax;
                alarmSettingHeartRateMin = alarmSettingModel.heartRateLimitMin;
                // All four values are published together, so the limits, the model and the flag
                // array on the application come from the same response.
                LienBaseApplication.getInstance().setHeartRateMax(alarmSettingHeartRateMax);
                LienBaseApplication.getInstance().setHeartRateMin(alarmSettingHeartRateMin);
                LienBaseApplication.getInstance().setAlarmSettingModel(alarmSettingModel);
                LienBaseApplication.getInstance().setAlarmState(alarmState);
            }
        });
    }



    private void initLocate() {
    }



    // 查询 VIP 服务到期时间
    public void checkVIPExpire() {

        // With no logged-in user model there is nothing to check, so no dialog is shown.
        UserModel mUserModel = LienBaseApplication.getInstance().mUserModel;
        if (mUserModel == null) return;

        String notifyTime =  PrefsHelper.getNotifyTime();
        String curTime = TimeUtils.formatDate(System.currentTimeMillis());
        long userId = mUserModel.id;
        long notifyUserId =  PrefsHelper.getNotifyUserId();
        // A reminder counts as already shown only when it was recorded today for this same user,
        // so each user sees at most one reminder per day.
        boolean isShowed = notifyTime.equals(curTime) && userId == notifyUserId;
        Log.i(TAG, "notifyTime = " + notifyTime + ",curTime=" + curTime + ",userId=" + userId + ",notifyUserId=" + notifyUserId + ",isShowed = " + isShowed);
        if (!TextUtils.isEmpty(mUserModel.expirationTime)) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = new Date(System.currentTimeMillis());
                // Milliseconds until expiry converted to fractional days; for example an expiry
                // 4.2 days ahead gives 4.2, which ceil turns into 5.
                float leftTime = (sdf.parse(mUserModel.expirationTime).getTime() - date.getTime()) * 1.0f / 1000 / 3600 / 24;
                int leftDay = (int) Math.ceil(leftTime);
                Log.i(TAG, "计算剩余时间 " + leftTime + "天，服务到期剩余 " + leftDay + " 天");

                // Reminders fire only on exactly 15, 10, 5, 3 or 1 days left; for example 7 or 2
                // days left show nothing.
                if (leftDay > 0 && leftDay <= 15) {
                    if (leftDay == 15 || leftDay == 10 || leftDay == 5 || leftDay == 3 || leftDay == 1) {
                        if (!isShowed) {
                            PrefsHelper.setNotifyTime(curTime);
                            PrefsHelper.setNotifyUserId(userId);
                            showExpiringDialog(leftDay);
                        }
                    }
                }
                // An expiry up to one day in the past gives a value in (-1, 0], which ceil turns
                // into 0 and triggers the expired dialog; for example -0.5 becomes 0. Earlier
                // expiries give negative days and show nothing.
                if (leftDay == 0) {
                    if (!isShowed) {
                        // The day and user are stored before the dialog is shown, so later calls
                        // on the same day skip it even if the dialog is never confirmed.
                        PrefsHelper.setNotifyTime(curTime);
                        PrefsHelper.setNotifyUserId(userId);
                        showExpireDialog();
                    }
                }

            } catch (ParseException e) {
                // An unparsable expiration time is only printed; no dialog appears and nothing is
                // stored.
                e.printStackTrace();
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //保持屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_kangaroo_health_lien_main);
        // Polling started here is stopped in onDestroy, so the two calls stay paired over the
        // activity's lifetime.
        BleManager2.getInstance().startPolling();

        //设置Window的格式为透明
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        viewPager = (ViewPagerFixed) findViewById(R.id.viewPager_main_activity);
        initLocate();
        //viewpager的初始化
        fragmentManager = getSupportFragmentManager();
        initFragment();
        // Scrolling is turned off, so pages can change only from code.
        viewPager.setScrollable(false);
        requestAlarmSetting();
        checkGPSState();
        //获取服务到期信息
        checkVIPExpire();

        // 注册广播接收者，监测手机蓝牙状态STATE_ON、STATE_TURNING_ON、STATE_TURNING_OFF、STATE_OFF
        fitPatchBroadcastReciver = new BluetoothReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Besides Bluetooth state changes, the filter accepts three SDK broadcast actions;
        // onReceive reads only the Bluetooth state extra from each intent.
        intentFilter.addAction("com.sdk.bleDevice.connectedState");
        intentFilter.addAction("com.sdk.bleDevice.battery");
        intentFilter.addAction("com.sdk.ble.testState");
        LienBaseApplication.getApplicationContext().registerReceiver(fitPatchBroadcastReciver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (fitPatchBroadcastReciver != null) {
            LienBaseApplication.getApplicationContext().unregisterReceiver(fitPatchBroadcastReciver);
        }
        // 停止后台轮询
        BleManager2.getInstance().stopPolling();
        // Disconnects after polling has stopped, so no poll runs against a link being torn down.
        BleManager2.getInstance()
                .disconnectBle();
    }


    public class BluetoothReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Intents without EXTRA_STATE give ERROR, which matches no case, so those broadcasts
            // are ignored.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    Log.d("BluetoothReceiver", "STATE_OFF 手机蓝牙关闭");
                    LogUtil.saveLog(NorvoTixLienMainActivity.class, null, "Bluetooth off", null);
                    EventBus.getDefault().post(new BluetoothStateEvent(1));
                    // The disconnect-and-reconnect path runs only while an upload is in progress;
                    // a Bluetooth-off at other times only posts the state event.
                    if( UploadState.isUploading ){
                        BleManager2.getInstance().setMtu(3);
                        Log.e(TAG, " mtu change MainActivity BluetoothReceiver");
                        // Routed through mHandler so bleDisConnect runs on the main looper, one
                        // message at a time.
                        mHandler.sendEmptyMessage(BLE_DISCONNECT);
                    }
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    Log.d("BluetoothReceiver", "STATE_TURNING_OFF 手机蓝牙正在关闭");
                    break;
                case BluetoothAdapter.STATE_ON:
                    Log.d("BluetoothReceiver", "STATE_ON 手机蓝牙开启");
                    LogUtil.saveLog(NorvoTixLienMainActivity.class, null, "Bluetooth on", null);
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    Log.d("BluetoothReceiver", "STATE_TURNING_ON 手机蓝牙正在开启");
                    break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        if (i == KeyEvent.KEYCODE_BACK) {
            LogUtil.saveLog(NorvoTixLienMainActivity.class, null, "PressKeyBack", "click");
            // isTesting is checked first so current is read only while a test is running; modes 1
            // and 2 ask for confirmation, and any other state closes the screen at once.
            if (TestManager.getInstance().isTesting() && (TestManager.getInstance().current.getTestMode() == 1
                    || TestManager.getInstance().current.getTestMode() == 2)) {
                showExitDialog();
            } else {
                finish();
            }
        }
        // Returns false for every key, including back after it has been handled above.
        return false;
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventMain(DeviceEventMessage msg) {
        // Events are delivered on the main thread, so the work done here may touch the UI.
        Log.e("ooooooooooooo", " envent = " + msg.type + " , " + msg.value);
        switch (msg.type) { // 事件类型
            case 10:
            case 11:
            case 20:
            case 21:
            case 30:
                break;
            // Only type 31 leads to an action, posting a ModeChangeEvent with value 10; types 10,
            // 11, 20, 21 and 30 and unknown types do nothing.
            case 31:
                EventBus.getDefault().post(new ModeChangeEvent(10));
                break;
            default:
                break;
        }
    }

    public void showExitDialog(){
        final View view = LayoutInflater.from(this).inflate(R.layout.exit_dialog, null);
        final PaceMakerDialog dialog = new PaceMakerDialog(this, view);
        TextView finishmeasure = (TextView) view.findViewById(R.id.bt_finish);
        TextView continueMeasure = (TextView) view.findViewById(R.id.bt_continue);
        finishmeasure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "Click finish measure");
                // Ending the measurement is left to subscribers of CloseMeasureEvent, which get
                // the current test mode; this activity only dismisses the dialog.
                EventBus.getDefault().post(new CloseMeasureEvent(TestManager.getInstance().current.getTestMode()));
                dialog.dismiss();
            }
        });
        continueMeasure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               dialog.dismiss();
                // After continuing, the screen closes only in modes 1 and 4; reached from
                // onKeyDown (modes 1 or 2), mode 1 leaves the screen while the test goes on, and
                // mode 2 keeps it open.
                if(TestManager.getInstance().current.getTestMode() == 1  || TestManager.getInstance().current.getTestMode() == 4){
                    finish();
                }
            }
        });
        dialog.show();
        // Not cancelable, so back presses and outside touches cannot close the dialog; one of its
        // two buttons must be used.
        dialog.setCancelable(false);
    }

    /**
     * VIP 服务到期
     * */
    public void showExpireDialog(){
        BottomDialog.Builder builder = new BottomDialog.Builder(this);
        builder.setTipMessage(R.string.dialog_msg_vip_expire);
        // The confirm button has an empty listener, so pressing it only closes the dialog,
        // assuming BottomDialog dismisses on click.
        builder.setConfirmClickListener(R.string.I_know, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {

            }
        });
        BottomDialog ld = builder.create();
        ld.show();
    }

    /**
     * VIP 服务即将到期
     * */
    public void showExpiringDialog(Integer leftTime){
        BottomDialog.Builder builder = new BottomDialog.Builder(this);
        // The day count is inserted into the string resource as its format argument, for example 5
        // for five days left.
        builder.setTipMessage(getString(R.string.dialog_msg_vip_expiring, leftTime));
        builder.setConfirmClickListener(R.string.I_know, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {

            }
        });
        BottomDialog ld = builder.create();
        ld.show();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventMain(NorvoTixTestEndStatus event) {
        if (event.type == 1) {
            // The "code" extra from the intent that launched this activity goes into
            // buildPluginData before the screen finishes; event types other than 1 are ignored.
            LienUserInformationUtils.buildPluginData(this, getIntent().getStringExtra("code"));
            finish();
        }
    }
}
