/*
 * Runs an offline ECG recording on a Bluetooth patch from a Fragment screen and manages the data
 * the patch holds afterwards. The user picks a 12, 24 or 32 hour duration; startTest then runs
 * Bluetooth, battery, patch-info, network and firmware checks before asking TestManager to start,
 * and a one-second Timer counts down the remaining time and calls stopTest at zero. When a test
 * ends, or the patch reports stored data, the screen switches to an upload layout. Patch events
 * arrive over EventBus as DeviceEventMessage and drive the status text, a loading dialog through
 * UiHandler, OSS uploads of record and event data, closing the record on the server, and clearing
 * the patch. State shared across these paths lives in offlineWorkMode, the static testTime and the
 * UploadState counters; UI work is posted with runOnUiThread, often through weak-reference
 * Runnables.
 */
package com.obvifen.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.obvifen.R;
import com.obvifen.common.UploadState;
import com.obvifen.ble.AsyncCallback;
import com.obvifen.ble.BleManager2;
import com.obvifen.ble.Packet;
import com.obvifen.ecg.ble.request.DeleteOfflineDataOp;
import com.obvifen.ecg.measure.EcgCallback;
import com.obvifen.ecg.measure.OfflineEcgTest;
import com.obvifen.ecg.measure.TestManager;
import com.obvifen.event.DelReportEvent;
import com.obvifen.event.DeviceEventMessage;
import com.obvifen.localdb.action.EcgRecordOp;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.localdb.model.EcgRecord;
import com.obvifen.model.EcgDataModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.ui.activity.BleUploadActivity;
import com.obvifen.ui.activity.WifiSetting1Activity;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.ui.dialog.BleUploadDialog;
import com.obvifen.ui.dialog.CommonDialog;
import com.obvifen.ui.dialog.LoadingDialogHelper;
import com.obvifen.oss.EcgDataUploader;
import com.obvifen.utils.AnimationUtil;
import com.obvifen.utils.FirmwareUpdateUtil;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.NetworkStateUtils;
import com.obvifen.utils.NetworkUtils;
import com.obvifen.utils.PrefsHelper;
import com.obvifen.utils.TimeUtils;
import com.obvifen.utils.ToastHelper;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OfflineTestFragment extends BaseTestFragment implements View.OnClickListener {

    /**
     * Passed as the class argument to every LogUtil.saveLog call made from this fragment's own
     * code, so log entries from the start, resume and stop paths share one source.
     */
    public Class mClass = OfflineTestFragment.class;
    private View mView;
    public static final String TAG = "OfflineTestFragment";

    /**
     * Elapsed seconds of the current recording. It is static, so the value outlives a single
     * fragment instance. changeTab presets it to the chosen duration minus one, and MyTimerTask
     * overwrites it on each tick with seconds measured from the record's begin time. Volatile
     * makes each write visible to every thread that reads it.
     */
    static volatile long testTime;

    /**
     * timer and task are created together in startTimer and cleared together in stopTimer; a
     * non-null timer is what marks the countdown as running.
     */
    Timer timer;
    MyTimerTask task;


    RelativeLayout rl_12, rl_24, rl_32;// 选择测量时间
    LinearLayout ll_start, ll_stop, ll_upload; // 开始,结束， 上传
    ProgressBar pb_content; //下载的进度条
    TextView tv_progress, tv_status; // 下载的日志显示

    private int battery = 0;   // 电量


    TextView tv_upload_progress;
    TextView tv_total_time, tv_clear;// 剩余测量时间, 清除按钮
    TextView tv_record; //录制心电
    ImageView iv_op;

    OfflineEcgTest offlineEcgTest;

    /**
     * Holds one of the TIME_MODE_* values. startTest sends it to the patch as a byte, MyTimerTask
     * uses it to pick the total duration, and stopTest and syncTestTime reset it to TIME_MODE_NON.
     */
    int offlineWorkMode = TIME_MODE_NON;// 离线模式 默认为空

    /**
     * The three real modes are numbered 0, 1 and 2 in order of length, so chooseTime can compare
     * modes with greater-than when it checks the battery limits.
     */
    public static final int TIME_MODE_NON = -1;
    public static final int TIME_MODE_H12 = 0;
    public static final int TIME_MODE_H24 = 1;
    public static final int TIME_MODE_H32 = 2;

    /**
     * Durations in seconds: 43200 for 12 hours, 86400 for 24 hours, and 86400 + 28800 = 115200 for
     * 32 hours. syncTestTime multiplies them by 1000 to compare against millisecond timestamps.
     */
    public static final int TIME_H12 = 3600 * 12;
    public static final int TIME_H24 = 3600 * 24;
    public static final int TIME_H32 = 3600 * 24 + 3600 * 8;

    /**
     * 切换选择测量时间的ui
     */
    final void changeTab() {
        // Wrapped in runOnUiThread because callers include BLE and network callbacks as well as
        // click handlers, and view backgrounds must be changed on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (offlineWorkMode) {
                    // With no mode chosen the elapsed counter is cleared and all three duration
                    // tiles go back to the unselected background.
                    case TIME_MODE_NON:
                        testTime = 0;
                        rl_12.setBackground(getResources().getDrawable(R.drawable.holter_unselecter));
                        rl_24.setBackground(getResources().getDrawable(R.drawable.holter_unselecter));
                        rl_32.setBackground(getResources().getDrawable(R.drawable.holter_unselecter));
                        break;
                    case TIME_MODE_H12:
                        // The preset is skipped while a test runs and testTime already holds a
                        // value, so redrawing the tabs mid-test does not overwrite the elapsed
                        // seconds. For example, choosing 12 hours while idle sets testTime to
                        // 43199.
                        if (!TestManager.getInstance().isTesting() || testTime <= 0) {
                            testTime = TIME_H12 - 1;
                        }
                        rl_12.setBackground(getResources().getDrawable(R.drawable.holter_12));
                        rl_24.setBackground(getResources().getDrawable(R.drawable.holter_unselecter));
                        rl_32.setBackground(getResources().getDrawable(R.drawable.holter_unselecter));
                        break;
                    case TIME_MODE_H24:
                        if (!TestManager.getInstance().isTesting() || testTime <= 0) {
                            testTime = TIME_H24 - 1;
                        }
                        rl_12.setBackground(getResources().getDrawable(R.drawable.holter_unselecter));
                        rl_24.setBackground(getResources().getDrawable(R.drawable.holter_24));
                        rl_32.setBackground(getResources().getDrawable(R.drawable.holter_unselecter));
                        break;
                    case TIME_MODE_H32:
                        if (!TestManager.getInstance().isTesting() || testTime <= 0) {
                            testTime = TIME_H32 - 1;
                        }
                        rl_12.setBackground(getResources().getDrawable(R.drawable.holter_unselecter));
                        rl_24.setBackground(getResources().getDrawable(R.drawable.holter_unselecter));
                        rl_32.setBackground(getResources().getDrawable(R.drawable.holter_32));
                        break;
                }


            }
        });

    }

    /**
     * Listens for the patch-connected broadcast. It is created once in onCreate and unregistered
     * in onDestroy.
     */
    private BleConnectedStateReceiver receiver;
    /**
     * Keeps onCreate from registering a second receiver. onDestroy resets it only when a receiver
     * exists.
     */
    private boolean isRegistered = false; // 广播接收器是否已注册

    @Override
    public void initEvent() {

        // Every tappable view on this screen is routed to onClick, which switches on the view id.
        rl_12.setOnClickListener(this);
        rl_24.setOnClickListener(this);
        rl_32.setOnClickListener(this);

        ll_start.setOnClickListener(this);
        ll_stop.setOnClickListener(this);
        ll_upload.setOnClickListener(this);
        tv_clear.setOnClickListener(this);
    }

    @Override
    public View initView(LayoutInflater inflater, @Nullable ViewGroup container) {
        // Inflates the layout and caches every view reference. initEvent and all the layout
        // methods read these fields, so this must run before any of them.
        mView = inflater.inflate(R.layout.fragment_measure_offline, container, false);

        rl_12 = mView.findViewById(R.id.rl_12);
        rl_24 = mView.findViewById(R.id.rl_24);
        rl_32 = mView.findViewById(R.id.rl_32);
        ll_start = mView.findViewById(R.id.ll_start);
        ll_stop = mView.findViewById(R.id.ll_stop);

        ll_upload = mView.findViewById(R.id.ll_upload);
        pb_content = mView.findViewById(R.id.pb_content);
        tv_status = mView.findViewById(R.id.tv_status);
        tv_progress = mView.findViewById(R.id.tv_progress);
        tv_upload_progress = mView.findViewById(R.id.tv_upload_progress);
        tv_total_time = mView.findViewById(R.id.tv_total_time);
        tv_clear = mView.findViewById(R.id.tv_clear);
        tv_record = mView.findViewById(R.id.tv_record);
        iv_op = mView.findViewById(R.id.iv_op);

        return mView;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.rl_12:    // 选择 12 小时 点击
                chooseTime(TIME_MODE_H12);
                break;
            case R.id.rl_24:
                chooseTime(TIME_MODE_H24);
                break;
            case R.id.rl_32:
                chooseTime(TIME_MODE_H32);
                break;
            case R.id.ll_start: //开始按钮
                // Start goes ahead only after a duration is picked. If a test is already running,
                // startTest is still called so that it shows its own message that the time cannot
                // be changed.
                if (TestManager.getInstance().isTesting() || offlineWorkMode != TIME_MODE_NON) {
                    startTest();
                } else {
                    ToastHelper.showToast(getActivity(), getString(R.string.please_choose_offline_time));
                }

                break;
            case R.id.ll_stop:
                // Stopping needs the network. stopTest first updates the layout and asks
                // TestManager to stop; sendStopCmd then sends the stop command to the patch
                // through the running test object.
                if (!NetworkUtils.isNetworkAvailable()) {
                    Toast.makeText(getActivity(), R.string.neterror_check_appversion_fail, Toast.LENGTH_SHORT).show();
                } else {
                    stopTest();
                    offlineEcgTest.sendStopCmd();
                }
                break;
            case R.id.tv_clear:
                // A non-zero ECG_TOTAL marks an upload that has not finished. Clearing is ignored
                // silently until that upload ends, so data still being transferred is not deleted.
                if ((UploadState.ECG_TOTAL.intValue() != 0)) { //上传未完成
                    return;
                }
                if (!NetworkUtils.isNetworkAvailable()) {
                    Toast.makeText(getActivity(), R.string.neterror_check_appversion_fail, Toast.LENGTH_SHORT).show();
                } else {
                    showDelDataDialog(); //清除数据 清除离线数据
                }
                break;

            case R.id.ll_upload: //上传
                // While UploadState.isUploading is set and the stored patch model contains "V1.1",
                // the upload is restarted directly over BLE instead of opening BleUploadActivity.
                // This needs a connected patch, a negotiated MTU payload above zero, and a battery
                // level above 30. Every other case falls through to the upload activity.
                if (UploadState.isUploading) {
                    if ((UploadState.ECG_TOTAL.intValue() != 0)) { //上传未完成
                        return;
                    }
                    tv_status.setText("");
                    String model = FitpatchDaoOpe.queryByMac(PrefsHelper.getBleAddress(LienBaseApplication
                            .getApplicationContext())).model;
                    if (model != null && model.contains("V1.1")) { // 判断当前心贴版本时 1.1
                        if (BleManager2.getInstance().isConnected()) {
                            if (BleManager2.getInstance().getMtuPayload() > 0) {

                                if (LienBaseApplication.getInstance().getBattery() > 30) {
                                    // Starts the direct BLE upload after the MTU and battery
                                    // checks pass. The method returns afterwards so that the
                                    // upload activity is not also opened.
                                    BleManager2.getInstance().checkFitpatchModel(true);
                                } else {
                                    Toast.makeText(getActivity(), "心贴电量不足,请充电30到40分钟后再进行数据的上传", Toast.LENGTH_LONG).show();
                                }

                                return;
                            } else {
                                // With no MTU payload yet, a 253-byte MTU is requested with
                                // retries and the user is asked to try again; nothing is uploaded
                                // on this tap.
                                BleManager2.getInstance().requestMtuWithRetry(253);
                                Toast.makeText(getActivity(), "蓝牙设备未准备好，请稍后再试", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        } else {
                            ToastHelper.showToast(getActivity(), getString(R.string.please_connect_ble));
                            return;
                        }
                    }
                }

                // Reached when isUploading is false, when the patch model is not V1.1 or is
                // missing, or when ECG_TOTAL was zero in the V1.1 branch.
                startActivity(new Intent(getContext(), BleUploadActivity.class));

                break;


        }


    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The receiver is registered on the application context rather than the fragment's view,
        // so it keeps working while the view is recreated. The EventBus registration pairs with
        // the unregister call in onDestroy.
        super.onCreate(savedInstanceState);

        if (!isRegistered) {
            isRegistered = true;
            receiver = new BleConnectedStateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.sdk.bleDevice.connectedState");
            LienBaseApplication.getApplicationContext().registerReceiver(receiver, filter);
            Log.i(TAG, "Register Broadcast");
        }
        EventBus.getDefault().register(this);

    }

    /**
     * Handles the patch-connected broadcast. When Flag is 1 and BleManager2 reports a connection,
     * it queries the patch's power state, and acts only when that state comes back as 0. It then
     * closes an unfinished server-side offline record for the same patch, or else closes a running
     * app-side mode-3 test for the same patch, or else asks how much offline data is stored to
     * choose between the upload and initial layouts.
     */
    public class BleConnectedStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sdk.bleDevice.connectedState".equals(action)) {
                // A missing Flag extra reads as 0 and is ignored, just like an explicit 0.
                int flag = intent.getIntExtra("Flag", 0);
                Log.d(TAG, "Flag=" + flag);
                if (BleManager2.getInstance().isConnected() && flag == 1) {
                    TestManager.getInstance().queryPowerState(new TestManager.PowerStateCallback() {
                        @Override
                        public void onResult(int workState) {
                            if (workState == 0) {
                                DBFitPatch dbFitPatch = FitpatchDaoOpe.queryByMac(PrefsHelper.getBleAddress(LienBaseApplication.getApplicationContext()));
                                EcgDataModel record2 = homeFragment.unFinishEcgDataModel;

                                // An unfinished record counts as an offline test only when its
                                // type is 3 and it carries an offlineType, the same rule
                                // updateTestState uses.
                                if (record2 != null && record2.type == 3 && homeFragment.unFinishEcgDataModel.offlineType != null) {

                                    Log.d(TAG, "Server Offline test " + homeFragment.unFinishEcgDataModel.id);
                                    // The serial number is compared with the patch stored for the
                                    // saved BLE address, so reconnecting a different patch does
                                    // not close another patch's record.
                                    if (homeFragment.unFinishEcgDataModel.fpserialnumber.equals(dbFitPatch.serialNumber)) {
                                        Log.d(TAG, "Close Server Offline test " + homeFragment.unFinishEcgDataModel.id);
                                        LogUtil.saveLog(mClass, String.valueOf(homeFragment.unFinishEcgDataModel.id), "ECG Record Begin", "Close Server Offline test " + homeFragment.unFinishEcgDataModel.id);
                                        stopTest();
                                    }
                                } else if (TestManager.getInstance().isTesting() && TestManager.getInstance().current.getTestMode() == 3) {
                                    // Test offline test no finish
                                    Log.d(TAG, " App Offline test running  " + offlineEcgTest.ecgModel.id);
                                    // The same serial check applies to a test started from this
                                    // app.
                                    if (offlineEcgTest.ecgModel.fpserialnumber.equals(dbFitPatch.serialNumber)) {
                                        Log.d(TAG, "Close App Offline test " + offlineEcgTest.ecgModel.id);
                                        LogUtil.saveLog(mClass, String.valueOf(offlineEcgTest.ecgModel.id), "ECG Record Begin", "Close App Offline test " + offlineEcgTest.ecgModel.id);
                                        stopTest();
                                    }
                                } else {
                                    // With no offline test to close, the amount of stored data
                                    // decides the layout: any size above zero shows the upload
                                    // controls.
                                    TestManager.getInstance().queryOfflineSize(new TestManager.OfflineSizeCallback() {
                                        @Override
                                        public void onResult(int size) {
                                            if (size > 0) {
                                                Log.d(TAG, "There are " + size + " offline data ,show to user!");
                                                showUploadLayout();
                                            } else {
                                                Log.d(TAG, "Offline data is empty");
                                                showInitLayout();
                                            }
                                        }
                                    });

                                }

                            }
                        }
                    });
                }
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering is tied to receiver being non-null so it runs only if onCreate registered
        // one. Clearing isRegistered lets a later onCreate register again.
        if (receiver != null) {
            isRegistered = false;
            LienBaseApplication.getApplicationContext().unregisterReceiver(receiver);
        }
        EventBus.getDefault().unregister(this);
    }


    @Override
    public void onLazyLoad() {
        Log.i(TAG, "Offline test onLazyLoad");
        // homeFragment is taken from the parent fragment here. updateTestState, syncTestTime,
        // startTest and stopTest all dereference it, so they depend on this lazy load having run
        // first.
        homeFragment = (HomeFragment) getParentFragment();
        updateTestState();
    }

    /**
     * Delivered on the main thread. Each event type maps to a status line. Types 40 and 50 also
     * show the loading dialog through message 100001. Type 41 posts 100002, which closes the
     * dialog and starts the OSS upload. Type 51 opens the clear-data dialog. Type 60 uploads the
     * event bytes in event.data. Types 70 and 80 close the dialog with 100003. Unknown types show
     * a toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)  // DeviceEventMessage 离线消息
    public void onMessageEventMain(DeviceEventMessage event) {

        Log.e("ooooooooooooo", " envent = " + event.type + " , " + event.detail);
        switch (event.type) {
            case 10: // 最新的离线版本
                updateStatusContent("当前心贴版本是新版");
                break;
            case 11: // 旧的版本
                updateStatusContent("当前心贴是旧版");
                break;
            case 20:
                updateStatusContent("当前心贴有离线数据");
                break;
            case 21:
                updateStatusContent("当前心贴没有离线数据");
                break;
            case 30:
                updateStatusContent("当前心贴正在测量中");
                break;
            case 31:
                updateStatusContent("当前心贴未在测量中");
                // After the status text, this type also switches to the upload layout through
                // haveOfflineDataHint.
                haveOfflineDataHint();
                break;
            case 40:
                updateStatusContent("正在进行心贴数据上传中……");
                updateDialog("心贴数据上传", "正在进行心贴数据上传中…… 请稍等");
                break;
            case 41: // 数据的上传成功
                mHandler.sendEmptyMessage(100002);
                break;
            case 50: // 事件的数据上传
                updateStatusContent("当前心贴有事件更新数据");
                updateDialog("心贴事件数据上传", "正在进行心贴事件数据上传中…… 请稍等");
                break;
            case 51:
                updateStatusContent("当前心贴没有事件更新");
                cleanDeviceData();

                break;
            case 60:
                // Clearing isupload ends the startThread polling loop before the event bytes are
                // uploaded, so the loop does not ask the patch for more data once the transfer has
                // ended.
                isupload = false;
                setProgressNull();
                uploadEcgEventDataService(event.data);
                updateStatusContent("获取心贴事件信息结束");
                break;
            case 70:
                // Same as type 60: it stops the polling loop, then closes the loading dialog with
                // message 100003.
                isupload = false;
                updateStatusContent("获取心贴数据信息结束");
                mHandler.sendEmptyMessage(100003);
                break;
            case 80:
                updateStatusContent("接收到心贴数据结束");
                mHandler.sendEmptyMessage(100003);
                break;
            default:
                ToastHelper.showToast(getActivity(), "其他未知情况");
                updateStatusContent("其他未知情况");
                break;
        }
    }

    /**
     * 获取到事件数据，需要进行的下一步
     */
    final void showMessage() {
        // Called once event data has been received. It hides the progress bar, starts the OSS
        // upload of the recorded file (which ignores repeat calls while one is in flight), and
        // then asks the patch for its record state.
        updateStatusContent("————————开始将数据上传到OSS服务器");
        setProgressNull();// 进度条变化, 上传服务器
        uploadEcgDataService();
        BleManager2.getInstance().queryRecordState();

    }

    @Override
    public void onResume() {
        super.onResume();
        // A non-zero ECG_TOTAL means an upload was left unfinished, so returning to the screen
        // shows the upload controls again.
        if ((UploadState.ECG_TOTAL.intValue() != 0)) {
            showUploadLayout(); // 上传离线数据
        }
    }

    @Override
    public void startTest() {
        if (!BleManager2.getInstance().isBluetoothEnabled()) {
            Toast.makeText(getActivity(), R.string.ble_disconnect, Toast.LENGTH_SHORT).show();
            return;
        }      //判断是否打开了蓝牙

        // A battery reading of 0 or less is treated as not connected, because the same disconnect
        // message is shown.
        if (!BleManager2.getInstance().isConnected() || LienBaseApplication.getInstance().getBattery() <= 0) {
            Toast.makeText(getActivity(), R.string.ble_disconnect, Toast.LENGTH_SHORT).show();
            Log.d(TAG, "无法开始测量，当前心贴已连接  " + BleManager2.getInstance().isConnected() + ",电量 = " + LienBaseApplication.getInstance().getBattery());
            return;
        }//判断电池电量是否满足测试要求

        DBFitPatch dbFitPatch = FitpatchDaoOpe.queryByMac(PrefsHelper.getBleAddress(LienBaseApplication.getApplicationContext()));

        // The patch record for the saved address must exist and have a non-empty name, serial
        // number, firmware version and model. These values are read from the database, so they
        // exist only after a connection has filled them in.
        if (dbFitPatch == null || TextUtils.isEmpty(dbFitPatch.deviceName)
                || TextUtils.isEmpty(dbFitPatch.serialNumber)
                || TextUtils.isEmpty(dbFitPatch.firmwareVersion)
                || TextUtils.isEmpty(dbFitPatch.model)) { // 保证确保当前心贴已连接

            Toast.makeText(getActivity(), R.string.ble_disconnect, Toast.LENGTH_SHORT).show();
            Log.d(TAG, "无法开始测量，心贴信息未获取  ");
            return;
        }

        if (!NetworkUtils.isNetworkAvailable()) {
            Toast.makeText(getActivity(), R.string.neterror_check_appversion_fail, Toast.LENGTH_SHORT).show();
            return;
        }       // 网络检查

        // When a firmware update is needed, the update dialog is shown and the test is not
        // started. Both dialog callbacks are empty, so the user has to tap start again afterwards.
        if (LienBaseApplication.getInstance().isNeedUpdateFirmWave()) {
            // 如果需要升级固件，提示到硬件升级
            FirmwareUpdateUtil.getInstance().showDialog(activity, new FirmwareUpdateUtil.UpdateCallback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFail() {

                }
            });
            return;
        }

        // Reaching this check from the start button means a running test was the reason onClick
        // let the tap through, so the "cannot switch" message is shown.
        if (TestManager.getInstance().isTesting()) { //判断当前是否正在测试，若是，测量时间无法进行切换
            Toast.makeText(getActivity(), R.string.change_page_forbid, Toast.LENGTH_SHORT).show();
            return;
        }

        if (homeFragment.offlineTestRunning) {//如果离线测试正在运行，提示用户目前不能实时测量和重新连接心贴
            homeFragment.showOfflineTestingDialog();
            return;
        }
        //先查询心贴中的离线数据量，如果大于零，则显示上传界面
        TestManager.getInstance().queryOfflineSize(new TestManager.OfflineSizeCallback() {
            @Override
            public void onResult(int size) {
                if (size > 0) {
                    Log.d(TAG, "心贴中有 " + size + "离线数据，显示上传界面");
                    showUploadLayout(); // 将选择的显示出来，显示上传
                } else {
                    Log.d(TAG, " 心贴中没有离线数据，可以开始测量");
                    // The application lock is set before the asynchronous start and released again
                    // in onFailure, so a failed start does not leave the app locked.
                    LienBaseApplication.getInstance().setLock(true);
                    showStartingView(); // 正在测量中， 点击状态已经取消
                    // offlineWorkMode is 0, 1 or 2 at this point. onClick only lets a tap through
                    // without a chosen mode when a test is running, and that case already returned
                    // at the isTesting check.
                    offlineEcgTest = TestManager.getInstance().startBleTest(getActivity(), (byte) offlineWorkMode, new EcgCallback() {
                        @Override
                        public void onSuccess(EcgRecordResult result) {
                            Log.i(TAG, "开始离线测量成功");
                            showTestingLayout();
                            // The countdown starts only after the patch confirms the start, so the
                            // timer never runs for a test that failed to begin.
                            startTimer();
                            LogUtil.saveLog(mClass, String.valueOf(offlineEcgTest.ecgModel.id), "ECG Record Begin", "Success");
                        }

                        @Override
                        public void onFailure(EcgRecordResult result) {
                            LogUtil.saveLog(mClass, String.valueOf(offlineEcgTest.ecgModel.id), "ECG Record Begin", "fail");
                            LienBaseApplication.getInstance().setLock(false);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Only codes 2, 7 and 9 get a specific message. Any other code
                                    // still resets the screen to the initial layout without a
                                    // toast.
                                    switch (result.code) {
                                        case 2:
                                            Toast.makeText(getActivity(), R.string.ble_connected_fail, Toast.LENGTH_SHORT).show();
                                            break;
                                        case 7:
                                            Toast.makeText(getActivity(), R.string.net_error_mesure_fail, Toast.LENGTH_SHORT).show();
                                            break;
                                        case 9:
                                            Toast.makeText(getActivity(), R.string.sync_clock_fail, Toast.LENGTH_SHORT).show();
                                            break;
                                    }

                                    showInitLayout();
                                }
                            });
                            Log.i(TAG, "开始离线测量失败");
                        }
                    });
                }
            }
        });
    }


    /**
     * 开始倒计时
     */
    @Override
    public void startTimer() {
        // Repeated calls are ignored while a timer exists. The first tick fires after 1 ms and
        // then every 1000 ms.
        if (timer == null) {
            timer = new Timer();
            task = new MyTimerTask();
            timer.schedule(task, 1, 1000);

        }
    }

    @Override
    public void stopTest() {
        Log.d(TAG, "停止离线测量");
        homeFragment.unFinishEcgDataModel = null;
        offlineWorkMode = TIME_MODE_NON;

        // At 30 or more recorded seconds the recording is kept for upload. For example, a
        // timestamp of 29 goes back to the initial layout and 30 shows the upload controls.
        if (TestManager.getInstance().getTimestamp() >= 30) {
            showUploadLayout(); // 本次记录已经结束了
        } else {
            showInitLayout();
        }


        TestManager.getInstance().stopWorkTest(new EcgCallback() {
            @Override
            public void onSuccess(EcgRecordResult result) {
                Log.d(TAG, "结束离线测量成功");
                LogUtil.saveLog(mClass, null, "ECG Record End", "Success");
            }

            @Override
            public void onFailure(EcgRecordResult result) {
                LogUtil.saveLog(mClass, null, "ECG Record End", "fail,code=" + result.code);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only result code 4 tells the user the stop failed; every failure is
                        // still written to the log.
                        if (result.code == 4) {
                            Log.d(TAG, "结束离线测量失败");
                            Toast.makeText(getActivity(), R.string.end_test_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
        });
        super.stopTest();


    }

    /**
     * 每秒更新剩余测量时间，倒计时结束时自动停止测量
     */
    class MyTimerTask extends TimerTask {

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void run() {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {


                    // Elapsed time is recomputed from the record's begin time on every tick
                    // instead of being counted, so missed or late ticks do not add drift. For
                    // example, a begin time 5.4 s ago gives 5, which becomes 4 after the next
                    // step, and in 12-hour mode surplusTime is 43200 − 4 = 43196.
                    testTime = (System.currentTimeMillis() - TimeUtils.parseTime(offlineEcgTest.ecgModel.timebegin)) / 1000;
                    // Less than one full second since the begin time leaves the timestamp and
                    // display unchanged for this tick.
                    if (testTime < 1) return;
                    testTime = testTime - 1;
                    TestManager.getInstance().setTimestamp(testTime);//设置测量时间
                    // With TIME_MODE_NON none of the branches match, so surplusTime keeps its
                    // previous value.
                    if (offlineWorkMode == TIME_MODE_H12) {
                        surplusTime = TIME_H12 - testTime;
                    } else if (offlineWorkMode == TIME_MODE_H24) {
                        surplusTime = TIME_H24 - testTime;
                    } else if (offlineWorkMode == TIME_MODE_H32) {
                        surplusTime = TIME_H32 - testTime;
                    }
                    tv_total_time.setText(TimeUtils.formatDuration(surplusTime));
                    // When the remaining time reaches zero or below, the test stops itself.
                    // stopTest sets the mode to TIME_MODE_NON.
                    if (surplusTime <= 0) {
                        Log.w(TAG, "倒计时结束，自动结束测量 testTime=" + testTime);
                        stopTest();
                    }
                    surplusTime--;
                }
            });
        }
    }


    /**
     * 停止计数
     */
    @Override
    public void stopTimer() {
        // A cancelled java.util.Timer cannot be scheduled again, so the field is nulled to let
        // startTimer create a new one.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
    }


    @Override
    public void resetUI() {

    }


    /**
     * 切换至不同的模式
     *
     * @param timeMode
     */
    private void chooseTime(int timeMode) {
        // Mode selection requires a connected patch and no running test, then applies battery
        // limits by mode. Any mode needs at least 20%, the 24 and 32 hour modes need at least 60%,
        // and 32 hours needs at least 80%. For example, at 70% battery 12 and 24 hours are
        // accepted and 32 hours is rejected.
        if (!BleManager2.getInstance().isConnected()) {
            ToastHelper.showToast(getActivity(), getString(R.string.please_connect_ble));
            return;
        }    // 判断有无和心贴连接，未连接不让更改离线模式
        if (TestManager.getInstance().isTesting()) {
            ToastHelper.showToast(getActivity(), getString(R.string.ing_not_choose_time));
            return;
        }       //判断是否正在测试中，是，不让更改
        battery = LienBaseApplication.getInstance().getBattery();
        if (battery < 20) {
            Toast.makeText(getActivity(), getString(R.string.low_pow), Toast.LENGTH_SHORT).show();
            return;
        } // 总电量小于20%，选择都无效
        // TIME_MODE_H12 is 0, so "greater than H12" selects the 24 and 32 hour modes. The same
        // ordering makes "greater than H24" select only the 32 hour mode.
        if (battery < 60 && timeMode > TIME_MODE_H12) {
            Toast.makeText(getActivity(), getString(R.string.low_pow), Toast.LENGTH_SHORT).show();
            return;
        } // 电量小于60%，选择24H无效
        if (battery < 80 && timeMode > TIME_MODE_H24) {
            Toast.makeText(getActivity(), getString(R.string.low_pow), Toast.LENGTH_SHORT).show();
            return;
        } // 电量小于80%， 选择32H无效
        // The mode is stored before changeTab runs, because changeTab reads offlineWorkMode to
        // choose the highlighted tile and the preset time.
        offlineWorkMode = timeMode; //切换offminod模式
        changeTab(); // 更改选择状态的界面ui
    }

    /**
     * 更新上传进度
     */
    final void updateValue() {
        // The percentage is package index × 100 / total, capped at 100, and a zero total gives 0.
        // For example, 250 of 1000 packages gives 25. The counters are Long, so the multiplication
        // is done in long arithmetic before the cast to int.
        int progress = 0;
        if (UploadState.ECG_TOTAL != 0) {
            progress = (int) (UploadState.ECG_PACKAGE_INDEX * 100 / UploadState.ECG_TOTAL);
            if (progress > 100) {
                progress = 100;
            }
        }
        final int finalProgres = progress;
        // The result is posted as a Runnable that holds the fragment only weakly, so a queued
        // update does not keep a destroyed fragment alive.
        getActivity().runOnUiThread(new ProgressUpdateTask(OfflineTestFragment.this, finalProgres));
    }

    /**
     * Shows the progress bar and percentage label and sets both to the given value. It does
     * nothing if the fragment has been collected or its views are not bound yet.
     */
    private static class ProgressUpdateTask implements Runnable { // 进度条设置
        private final WeakReference<OfflineTestFragment> weakReference;
        private final int progress;

        public ProgressUpdateTask(OfflineTestFragment offlineTestFragment, int progress) {
            weakReference = new WeakReference<>(offlineTestFragment);
            this.progress = progress;
        }

        @Override
        public void run() {
            OfflineTestFragment offlineTestFragment = weakReference.get();

            if (offlineTestFragment != null) {
                if (offlineTestFragment.pb_content != null && offlineTestFragment.tv_upload_progress != null) {
                    offlineTestFragment.pb_content.setVisibility(View.VISIBLE);
                    offlineTestFragment.tv_upload_progress.setVisibility(View.VISIBLE);
                    offlineTestFragment.tv_upload_progress.setText(progress + "%");
                    offlineTestFragment.pb_content.setProgress(progress);
                }

            }
        }
    }

    /**
     * Hides only the progress bar; the percentage label and status views are left as they are.
     */
    private static class ProgressResetTask implements Runnable { // 进度条隐藏
        private final WeakReference<OfflineTestFragment> weakReference;

        public ProgressResetTask(OfflineTestFragment offlineTestFragment) {
            weakReference = new WeakReference<>(offlineTestFragment);
        }

        @Override
        public void run() {
            OfflineTestFragment offlineTestFragment = weakReference.get();

            if (offlineTestFragment != null && offlineTestFragment.pb_content != null) {
                offlineTestFragment.pb_content.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Writes the same message into both tv_status and tv_progress and makes both visible.
     */
    private static class StatusUpdateTask implements Runnable { // UI 上打印log
        private final WeakReference<OfflineTestFragment> weakReference;
        private final String log;

        public StatusUpdateTask(OfflineTestFragment offlineTestFragment, final String log) {
            weakReference = new WeakReference<>(offlineTestFragment);
            this.log = log;
        }

        @Override
        public void run() {
            OfflineTestFragment offlineTestFragment = weakReference.get();

            if (offlineTestFragment != null && offlineTestFragment.tv_status != null && offlineTestFragment.tv_progress != null) {
                offlineTestFragment.tv_status.setVisibility(View.VISIBLE);
                offlineTestFragment.tv_progress.setVisibility(View.VISIBLE);
                offlineTestFragment.tv_status.setText(log);
                offlineTestFragment.tv_progress.setText(log);
            }
        }
    }

    /**
     * Hides all four upload views once the server has accepted the closed record.
     */
    private static class EcgUpdateDoneTask implements Runnable { // 数据上传结束
        private final WeakReference<OfflineTestFragment> weakReference;

        public EcgUpdateDoneTask(OfflineTestFragment offlineTestFragment) {
            weakReference = new WeakReference<>(offlineTestFragment);
        }

        @Override
        public void run() {
            OfflineTestFragment offlineTestFragment = weakReference.get();

            if (offlineTestFragment != null && offlineTestFragment.pb_content != null && offlineTestFragment.tv_upload_progress != null
                    && offlineTestFragment.tv_status != null && offlineTestFragment.tv_progress != null) {
                offlineTestFragment.pb_content.setVisibility(View.GONE);
                offlineTestFragment.tv_upload_progress.setVisibility(View.GONE);
                offlineTestFragment.tv_status.setVisibility(View.GONE);
                offlineTestFragment.tv_progress.setVisibility(View.GONE);
            }
        }
    }


    /**
     * 在界面上显示状态信息
     */
    final void updateStatusContent(String content) {
        // Can be called from any thread, including the OSS and HTTP callback threads used by the
        // upload methods.
        getActivity().runOnUiThread(new StatusUpdateTask(OfflineTestFragment.this, content));
    }

    /**
     * Posts ProgressResetTask, which hides only the progress bar.
     */
    private void setProgressNull() {
        getActivity().runOnUiThread(new ProgressResetTask(OfflineTestFragment.this));
    }

    /**
     * 通知服务器关闭本次记录，更新UI
     */
    final void updateServiceInterface(final int ecgId) {
        // Builds the close request with closeType 1, status 2, and end, upload-begin and
        // upload-end times all set to now. On success it marks the local EcgRecord closed if one
        // exists, zeroes the three UploadState counters and hides the upload views. On failure it
        // only shows a status line and logs, leaving the counters as they were.
        EcgDataModel post = new EcgDataModel();
        post.id = ecgId;
        post.closeType = 1;
        post.status = 2;
        post.timeend = TimeUtils.formatTime(System.currentTimeMillis());
        post.timeuploadend = TimeUtils.formatTime(System.currentTimeMillis());
        post.timeuploadbegin = TimeUtils.formatTime(System.currentTimeMillis());
        Log.e("oooooooooo", "data = " + post.toString());
        EcgDataService service = new EcgDataService(LienBaseApplication.getApplicationContext());
        service.closeEcgMeasure(post, new ResponseCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String code, Throwable error) {
                updateStatusContent("数据上传服务器更改记录失败");
                LogUtil.saveLog(getClass(), String.valueOf(ecgId), "ECG Record End", "CloseEcgMeasure fail");
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse data) {
                updateStatusContent("数据上传服务器更改记录成功");
                EcgRecord record = EcgRecordOp.queryEcgRecord(ecgId);
                if (record != null) {
                    // A fresh EcgRecord carries just the id, the existing position and the closed
                    // flag into updateEcgRecord.
                    EcgRecord cahce = new EcgRecord();
                    cahce.ecgId = ecgId + "";
                    cahce.position = record.position;
                    cahce.isClose = true;
                    EcgRecordOp.updateEcgRecord(cahce);
                }
                // Zeroing ECG_TOTAL is what lets onResume, the clear button and the upload button
                // treat the upload as finished.
                UploadState.ECG_ID = 0L;
                UploadState.ECG_TOTAL = 0L;
                UploadState.ECG_PACKAGE_INDEX = 0L;
                getActivity().runOnUiThread(new EcgUpdateDoneTask(OfflineTestFragment.this));
            }
        });

    }

    /**
     * 未连接心贴，完全显示的是这个界面
     */
    final void showInitLayout() {
        Log.e("ooooooooooo", "showInitLayout-------------------");
        // changeTab runs first. After stopTest the mode is TIME_MODE_NON, so all tiles are
        // unselected and testTime is cleared.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                changeTab();
                tv_total_time.setVisibility(View.VISIBLE);
                tv_total_time.setText(R.string.init_time);
                ll_start.setVisibility(View.VISIBLE);
                ll_stop.setVisibility(View.GONE);
                ll_upload.setVisibility(View.GONE);
                pb_content.setVisibility(View.GONE);
                tv_status.setVisibility(View.GONE);
                tv_progress.setVisibility(View.GONE);
                tv_clear.setVisibility(View.GONE);

                // Restores the start button that showStartingView disabled, and stops its loading
                // spinner.
                ll_start.setBackgroundResource(R.drawable.bt_login_selector);
                iv_op.setImageResource(R.drawable.begin_record);
                tv_record.setText(R.string.record_begin);
                ll_start.setClickable(true);
                AnimationUtil.stopRotateAnimation(iv_op);

            }
        });

    }

    /**
     * 正在打开离线测量
     */
    final void showStartingView() {

        // Disables the start button and spins its icon while the asynchronous start is pending, so
        // a second tap cannot start the test twice.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ll_start.setBackgroundResource(R.drawable.bt_normal);
                iv_op.setImageResource(R.drawable.icon_loading);
                tv_record.setText(R.string.record_begin);
                ll_start.setClickable(false);
                AnimationUtil.startRotateAnimation(iv_op);
            }
        });
    }

    /**
     * 测量中的界面显示
     */
    final void showTestingLayout() {
        Log.e("ooooooooooo", "showTestingLayout-------------------");
        // Swaps the start button for the stop button and hides every upload view. The remaining
        // time is filled in by MyTimerTask's next tick.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                changeTab();
                tv_total_time.setVisibility(View.VISIBLE);
                ll_start.setVisibility(View.GONE);
                ll_stop.setVisibility(View.VISIBLE);
                ll_upload.setVisibility(View.GONE);
                pb_content.setVisibility(View.GONE);
                tv_status.setVisibility(View.GONE);
                tv_progress.setVisibility(View.GONE);
                tv_clear.setVisibility(View.GONE);
                AnimationUtil.stopRotateAnimation(iv_op);
            }
        });

    }

    /**
     * 上传离线数据的界面显示,查看选择态是否选中的有，ECG的离线数据
     */
    final void showUploadLayout() {

        Log.e("ooooooooooo", "showUploadLayout-------------------");
        // The start and stop buttons are hidden and the upload and clear buttons are shown. The
        // progress and status views are made visible only for a V1.1 patch while
        // UploadState.isUploading is set; otherwise they are left as they were.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                changeTab(); // 取消已选择界面
                tv_total_time.setVisibility(View.VISIBLE);
                tv_total_time.setText(R.string.init_time);

                ll_start.setVisibility(View.GONE);

                ll_stop.setVisibility(View.GONE);
                ll_upload.setVisibility(View.VISIBLE);

                DBFitPatch dbFitPatch = FitpatchDaoOpe.queryByMac(PrefsHelper.getBleAddress(LienBaseApplication.getApplicationContext()));
                String model = dbFitPatch.model;
                if (UploadState.isUploading && model != null && model.contains("V1.1")) {
                    pb_content.setVisibility(View.VISIBLE);
                    tv_status.setVisibility(View.VISIBLE);
                    tv_progress.setVisibility(View.VISIBLE);

                }

                tv_clear.setVisibility(View.VISIBLE);

            }
        });
    }

    /**
     * 提示立即上传离线数据的窗口
     */
    private void showUploadDataDialog() {
        // Both buttons of this dialog only dismiss it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final CommonDialog dialog = new CommonDialog(activity, getString(R.string.notice),
                        getString(R.string.please_updata_rightnow), getString(R.string.updata_offline_ecgdata_rightnow),
                        getString(R.string.not_updata_offline_ecgdata));
                dialog.show();
                dialog.setClicklistener(new CommonDialog.ClickListenerInterface() {
                    @Override
                    public void doCancel() {
                        dialog.dismiss();
                    }

                    @Override
                    public void doConfirm() {
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * 提示设置WiFi的窗口
     */
    private void setBaseWiFi() {
        // On confirm, the WiFi setup screen opens only when NetworkStateUtils reports both the
        // permission and GPS as enabled. A missing permission shows the tips dialog, and a granted
        // permission with GPS off goes to the GPS check.
        final CommonDialog dialog = new CommonDialog(getActivity(), getString(R.string.wifi_need_setting),
                getString(R.string.sure_need_setwifi), getString(R.string.yes), getString(R.string.no));
        dialog.show();
        dialog.setClicklistener(new CommonDialog.ClickListenerInterface() {
            @Override
            public void doCancel() {
                dialog.dismiss();
            }

            @Override
            public void doConfirm() {
                if (NetworkStateUtils.hasPermission(getActivity())
                        && NetworkStateUtils.isGpsEnabled(LienBaseApplication.getApplicationContext())) {
                    Intent intent = new Intent(getActivity(), WifiSetting1Activity.class);
                    startActivity(intent);
                } else if (!NetworkStateUtils.hasPermission(getActivity())) {
                    showTipsDialog();
                } else {
                    checkGPSState();
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * 显示删除离线数据的窗口
     */
    private void showDelDataDialog() {
        // Deletion goes through TestManager. On success it resets the layout and, if the current
        // test has a record id, posts a DelReportEvent so other screens can drop that report. The
        // dialog is dismissed in both outcomes.
        final CommonDialog dialog = new CommonDialog(getActivity(), getString(R.string.delete_history_offline_ecgdata),
                getString(R.string.sure_delete_device_ecgdata), getString(R.string.yes), getString(R.string.no));
        dialog.show();
        dialog.setClicklistener(new CommonDialog.ClickListenerInterface() {
            @Override
            public void doCancel() {
                dialog.dismiss();
            }

            @Override
            public void doConfirm() {
                // The button text changes, but the dialog stays open until the delete callback
                // returns.
                dialog.confirmBtn.setText("正在清除……");


                TestManager.getInstance().deleteOfflineData(new TestManager.DeleteOfflineCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            Log.d(TAG, "离线数据清除成功 " + result);
                            showInitLayout();
                            if (offlineEcgTest != null && offlineEcgTest.ecgModel != null && offlineEcgTest.ecgModel.id != null) {
                                EventBus.getDefault().post(new DelReportEvent(offlineEcgTest.ecgModel.id));
                            }
                        } else {
                            Log.d(TAG, "离线数据清除失败 " + result);
                            ToastHelper.showToast(getContext(), "离线数据清除失败");
                        }
                        dialog.dismiss();
                    }
                });
            }
        });

    }

    /**
     * The same confirmation, but the delete request goes straight to the patch through
     * BleManager2's current device. It is opened by event type 51 and again after event data has
     * been uploaded successfully.
     */
    final void cleanDeviceData() {
        final CommonDialog dialog = new CommonDialog(getActivity(), getString(R.string.delete_history_offline_ecgdata),
                getString(R.string.sure_delete_device_ecgdata), getString(R.string.yes), getString(R.string.no));
        dialog.show();
        dialog.setClicklistener(new CommonDialog.ClickListenerInterface() {
            @Override
            public void doCancel() {
                dialog.dismiss();
            }

            @Override
            public void doConfirm() {
                dialog.confirmBtn.setText("正在清除……");
                BleManager2.getInstance().currentDevice.sendCommand(new DeleteOfflineDataOp.DeleteOfflineDataRequest(), new AsyncCallback<Packet>() {
                    @Override
                    public void onSuccess(Packet result) {
                        showInitLayout();
                        dialog.dismiss();
                    }

                    @Override
                    public void onFailure(Throwable exceptionReason) {
                        LogUtil.saveLog(getClass(), null, "showDelDataDialog and DelOfflineData", "fail");
                        ToastHelper.showToast(getContext(), "离线数据清除失败");
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    private void haveOfflineDataHint() {

        // Reached from event type 31 once the patch reports it is not measuring; it only switches
        // to the upload layout.
        showUploadLayout();

    }

    /**
     * Resumes an unfinished server record whose status is 1. offlineType 12, 24 or 32 sets the
     * mode and the duration in milliseconds. If that duration has already passed since the begin
     * time, the mode is cleared and nothing starts; otherwise the test object is rebuilt around
     * the server record and the lock, testing layout and timer are restored.
     */
    private void syncTestTime() {
        EcgDataModel record = homeFragment.unFinishEcgDataModel;
        if (record.status == 1) {
            long beginTime = TimeUtils.parseTime(record.timebegin);
            long typeTime = 0;
            int type = record.offlineType;
            Log.d(TAG, "检查测试状态 type=" + type);
            // Any other offlineType leaves typeTime at 0, so a begin time not in the future ends
            // in TIME_MODE_NON.
            if (type == 12) {
                typeTime = TIME_H12 * 1000;
                offlineWorkMode = TIME_MODE_H12;
            } else if (type == 24) {
                typeTime = TIME_H24 * 1000;
                offlineWorkMode = TIME_MODE_H24;
            } else if (type == 32) {
                typeTime = TIME_H32 * 1000;
                offlineWorkMode = TIME_MODE_H32;
            }
            long curTime = new Date().getTime();
            Log.d(TAG, "curTime=" + curTime + ",startTime=" + beginTime + ",typeTime=" + typeTime);
            // For example, a 24-hour record begun 30 hours ago has 108,000,000 ms elapsed, which
            // is at least 86,400,000 ms, so it is not resumed.
            if ((curTime - beginTime) >= typeTime) {
                offlineWorkMode = TIME_MODE_NON;
            } else {
                offlineEcgTest = TestManager.getInstance().startBleTestWithMode(getActivity(), offlineWorkMode);
                // The rebuilt test is marked as measuring and carries the server's record, so the
                // timer's begin time and stopTest's serial checks use that record.
                offlineEcgTest.measuring = true;
                offlineEcgTest.ecgModel = homeFragment.unFinishEcgDataModel;
                LogUtil.saveLog(mClass, String.valueOf(offlineEcgTest.ecgModel.id), "ECG Record Begin", "Continue offline test");
                LienBaseApplication.getInstance().setLock(true);
                showTestingLayout();
                startTimer();
            }
        }
    }


    /**
     * Set while the startThread polling loop runs, so startThread returns early if it sees a loop
     * already started.
     */
    boolean mIsStartThread = false;


    /**
     * Receives the 100001–100003 messages sent by event handling and the polling thread, and turns
     * them into loading-dialog and upload actions.
     */
    Handler mHandler = new UiHandler(this);

    private void updateDialog(String title, String message) { //mHandler 更新
        // Message 100001 shows the loading dialog; the title and message arguments are not
        // forwarded with it.
        mHandler.sendEmptyMessage(100001);


    }

    /**
     * Holds the fragment weakly and drops messages once it has been collected. 100001 shows the
     * loading dialog, 100002 closes it and starts the OSS upload, and 100003 only closes it.
     */
    static class UiHandler extends Handler {

        WeakReference<OfflineTestFragment> offlineTestFragmentWeakRef;

        public UiHandler(OfflineTestFragment offlineTestFragment) {
            offlineTestFragmentWeakRef = new WeakReference<>(offlineTestFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            OfflineTestFragment mFragment = offlineTestFragmentWeakRef.get();
            if (mFragment == null) {
                return;
            }

            switch (msg.what) {
                case 100001: // 显示上传等待框
                    LoadingDialogHelper.show0combie(mFragment.getContext(), true);
                    break;
                case 100002: // 上传服务器
                    LoadingDialogHelper.dismiss();
                    mFragment.uploadEcgDataService();
                    break;
                case 100003:
                    LoadingDialogHelper.dismiss();
                    break;
            }
        }
    }

    /**
     * Keeps uploadEcgDataService from starting a second upload while one is in flight; both OSS
     * callbacks clear it.
     */
    boolean misUpload = false;

    /**
     * Uploads the locally stored file for UploadState.ECG_ID to OSS on a new thread. On success it
     * asks the server to close that record, which also resets the upload counters; on failure it
     * shows a toast and a status line.
     */
    private void uploadEcgDataService() {// 将数据上传到服务器上
        if (misUpload) {
            return;
        }
        misUpload = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                EcgDataUploader dataUploader = new EcgDataUploader(getActivity());

                dataUploader.uploadLocalFile(UploadState.ECG_ID, new
                        OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                            @Override
                            public void onFailure(PutObjectRequest request, ClientException error, ServiceException exception) {
                                LogUtil.saveLog(BleUploadDialog.class, String.valueOf(UploadState.ECG_ID), "ECG Record End", "Post data fail");
                                Log.e(TAG, "Upload quickly  onFailure ! " + (exception != null ? exception.getRawMessage() : error));
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastHelper.showToast(getActivity(), "Ecg数据上传服务器失败------");
                                    }
                                });
                                misUpload = false;
                                updateStatusContent("————————上传OSS服务器失败");
                            }

                            @Override

                            public void onSuccess(PutObjectRequest request, PutObjectResult response) {
                                LogUtil.saveLog(BleUploadDialog.class, String.valueOf(UploadState.ECG_ID), "ECG Record End", "Post data success");
                                Log.d(TAG, "Upload quickly data  Success ! ");
                                // ECG_ID is read when the upload completes, not when it started,
                                // so the record closed on the server is whichever id UploadState
                                // holds at that moment.
                                updateServiceInterface(UploadState.ECG_ID.intValue()); // 上传结束了之后更改服务器数据
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastHelper.showToast(getActivity(), "Ecg数据上传服务器成功");
                                    }
                                });
                                misUpload = false;
                                updateStatusContent("————————上传OSS服务器成功");
                            }
                        });
            }
        }).start();
    }

    /**
     * Uploads the raw event bytes from event type 60 under the current ECG_ID. A null array
     * returns without uploading, and this path is not guarded by misUpload.
     */
    private void uploadEcgEventDataService(final byte[] data) { // 将事件数据上传到服务器上
        if (data == null) return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                EcgDataUploader dataUploader = new EcgDataUploader(getActivity());
                dataUploader.uploadEventInput(UploadState.ECG_ID, data, new
                        OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                            @Override
                            public void onFailure(PutObjectRequest request, ClientException error, ServiceException exception) {
                                LogUtil.saveLog(BleUploadDialog.class, String.valueOf(UploadState.ECG_ID), "ECG Record End", "Post Event data fail");
                                Log.e(TAG, "Upload quickly Event Data onFailure ! " + (exception != null ? exception.getRawMessage() : error));
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastHelper.showToast(getActivity(), "Ecg事件数据上传服务器失败------");
                                    }
                                });
                            }

                            @Override
                            public void onSuccess(PutObjectRequest request, PutObjectResult response) {
                                LogUtil.saveLog(BleUploadDialog.class, String.valueOf(UploadState.ECG_ID), "ECG Record End", "Post Event data success");
                                Log.d(TAG, "Upload quickly Event data  Success ! ");
                                //上传成功，清除离线的记录
                                UploadState.ECG_ID = 0L;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        ToastHelper.showToast(getActivity(), "Ecg事件数据上传服务器成功");
                                        cleanDeviceData();
                                    }
                                });

                            }
                        });
            }
        }).start();

    }

    /**
     * startThread's loop keeps running only while this is true. Event types 60 and 70, and the
     * loop itself once everything has arrived, set it to false.
     */
    boolean isupload = false;

    /**
     * Watches the BLE transfer once a second. If the package index has not moved in that second
     * and the transfer is still active, it either finishes (when the index has reached the total)
     * or asks the patch to send recorded data again. For example, with a total of 500 and the
     * index stuck at 320 it re-requests data; at 500 it closes the dialog and stops.
     */
    final void startThread() {
        if (mIsStartThread) {
            return;
        }
        new Thread(new Runnable() {

            @Override
            public void run() {
                mIsStartThread = true;
                // If isupload is already false when the thread starts, the loop exits at once and
                // the flag is cleared.
                while (isupload) {
                    int uploadCount = UploadState.ECG_PACKAGE_INDEX.intValue();
                    try {
                        Thread.sleep(1000); // 每秒检查一次上传进度
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Log.e("ooooooooooooo", " startThread = " + uploadCount + " , " + UploadState.ECG_PACKAGE_INDEX);
                    // isupload is checked again after the sleep, so an event that ended the
                    // transfer during that second does not trigger a re-request.
                    if (uploadCount == UploadState.ECG_PACKAGE_INDEX.intValue() && isupload) { // 一秒内上传进度没有变化
                        if (UploadState.ECG_TOTAL.intValue() <= UploadState.ECG_PACKAGE_INDEX.intValue()) { // 离线数据已全部上传
                            mHandler.sendEmptyMessage(100003); //结束心贴的数据上传
                            isupload = false;
                        } else {
                            BleManager2.getInstance().sendRecordedData(); // 发送记录数据的信息
                        }
                    }
                }
                mIsStartThread = false;
            }
        }).start();
    }

    /**
     * Remaining seconds shown by the countdown; MyTimerTask recomputes it on every tick from the
     * elapsed time.
     */
    long surplusTime; // 倒计时剩余时间变量

    /**
     * Called from onLazyLoad to restore the screen. An unfinished offline record (type 3 with an
     * offlineType) is resumed through syncTestTime. Otherwise a connected patch is queried for its
     * power state and, when that is 0, for its stored data size, which picks the upload or initial
     * layout. A disconnected patch shows the initial layout.
     */
    public void updateTestState() {
        EcgDataModel record = homeFragment.unFinishEcgDataModel;
        if (record != null && record.type == 3 && record.offlineType != null) {
            Log.d(TAG, "Continue UnFinish offline record  " + homeFragment.unFinishEcgDataModel.toString());
            LogUtil.saveLog(mClass, String.valueOf(homeFragment.unFinishEcgDataModel.id), "ECG Record Begin", "Continue UnFinish offline record " + homeFragment.unFinishEcgDataModel.id);
            syncTestTime();// 检查测量状态
        } else {
            if (BleManager2.getInstance().isConnected()) {
                Log.d(TAG, "Device is connected");
                TestManager.getInstance().queryPowerState(new TestManager.PowerStateCallback() {
                    @Override
                    public void onResult(int workState) {
                        if (workState == 0) {
                            TestManager.getInstance().queryOfflineSize(new TestManager.OfflineSizeCallback() {
                                @Override
                                public void onResult(int size) {
                                    if (size > 0) {
                                        Log.d(TAG, "There are offline data ,show to user!");
                                        showUploadLayout();
                                    } else {
                                        Log.d(TAG, "Offline data is empty");
                                        showInitLayout();
                                    }
                                }
                            });
                        }
                    }
                });
            } else {
                Log.d(TAG, "Device is disconnected");
                showInitLayout();
            }
        }

    }

}
