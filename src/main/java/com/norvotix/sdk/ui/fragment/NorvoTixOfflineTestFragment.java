/*
 * Runs the offline (long-window) ECG recording screen for a Bluetooth patch: the user picks a 12,
 * 24 or 32 hour window, starts a recording through TestManager, and a one-second Timer counts the
 * remaining time down from the record's start time, stopping the test at zero. onLazyLoad must run
 * first because it sets homeFragment, whose unfinished record decides whether a recording is
 * resumed, the upload layout is shown or the start layout is shown. Shared state runs through
 * offlineWorkMode, the static testTime, homeFragment.unFinishEcgDataModel and the static
 * UploadState counters, which gate clearing and uploading. Device EventBus messages and a
 * connection broadcast drive status text, the event-data upload to OSS and the prompt to delete
 * data on the patch. Every layout change is posted to the UI thread through the show*Layout
 * methods.
 */
package com.norvotix.sdk.ui.fragment;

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
import androidx.core.content.ContextCompat;

import com.obvifen.R;
import com.obvifen.ble.AsyncCallback;
import com.obvifen.ble.BleManager2;
import com.obvifen.ble.Packet;
import com.obvifen.ecg.ble.request.DeleteOfflineDataOp;
import com.obvifen.ecg.measure.EcgCallback;
import com.obvifen.ecg.measure.EcgTestBase;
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
import com.obvifen.common.UploadState;
import com.obvifen.ui.activity.BleUploadActivity;
import com.obvifen.ui.activity.WifiSetting1Activity;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.ui.dialog.BleUploadDialog;
import com.obvifen.ui.dialog.CommonDialog;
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

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One listener serves all seven views wired in initEvent; onClick tells them apart by view id.
 */
public class NorvoTixOfflineTestFragment extends NorvoTixBaseTestFragment implements View.OnClickListener {
    public static final String TAG = "OfflineTestFragment";

    OfflineEcgTest offlineEcgTest;

    /**
     * Static and volatile, so every instance shares it and the timer's writes are visible across
     * threads. After a window is chosen it holds that window minus one second (12 h gives 43199).
     * While recording, each tick overwrites it with elapsed seconds minus one.
     */
    static volatile long testTime;//当前测量的秒数
    /**
     * Seconds left in the chosen window, recomputed on every tick as window length minus testTime.
     */
    long surplusTime;//剩余的时间
    public Class mClass = NorvoTixOfflineTestFragment.class; //日志

    RelativeLayout rl_12, rl_24, rl_32;
    LinearLayout ll_start, ll_stop, ll_upload;
    ProgressBar pb_content;
    TextView tv_status, tv_total_time, tv_clear, tv_progress, tv_record, tv_upload_progress;
    ImageView iv_op;

    Timer timer;
    MyTimerTask task;
    private View mView;
    /**
     * Window lengths are in seconds: 43200 = 12 × 3600, so the three constants are 43200, 86400
     * and 115200.
     */
    public static final int TIME_H12 = 43200;//12 小时
    public static final int TIME_H24 = 24 * 3600;// 24 小时
    public static final int TIME_H32 = 32 * 3600;// 单位是秒，时长32小时

    /**
     * The mode values double as the indexes chooseTime receives from the three window buttons, and
     * startTest sends them to the patch cast to a byte.
     */
    public static final int TIME_MODE_H12 = 0;//12小时
    public static final int TIME_MODE_H24 = 1; //24小时
    public static final int TIME_MODE_H32 = 2;//32小时
    public static final int TIME_MODE_NON = -1;//没选择时间模式
    private int battery = 0;

    /**
     * Stays -1 until chooseTime or syncTestTime sets it. stopTest and an expired resumed window
     * put it back to -1.
     */
    int offlineWorkMode = TIME_MODE_NON;//默认不工作

    /**
     * Guards onCreate against registering the receiver twice. onDestroy clears it so a later
     * onCreate registers again.
     */
    private boolean isRegistered = false;
    private NorvoTixOfflineTestFragment.BleConnectedStateReceiver receiver;

    @Override
    public View initView(LayoutInflater inflater, @Nullable ViewGroup container) {
        // attachToRoot is false; the returned view is handed back to the caller of initView to
        // attach.
        mView = inflater.inflate(R.layout.fragment_kangaroo_health_offline_test, container, false);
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
    public void initEvent() {
        rl_12.setOnClickListener(this);
        rl_24.setOnClickListener(this);
        rl_32.setOnClickListener(this);
        ll_start.setOnClickListener(this);
        ll_stop.setOnClickListener(this);
        ll_upload.setOnClickListener(this);
        tv_clear.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A nonzero ECG_TOTAL means a patch transfer has been counted but not reset, so the upload
        // layout is restored whenever the screen comes back.
        if (UploadState.ECG_TOTAL.intValue() != 0) {
            showUploadLayout();
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Ids map to modes 0, 1 and 2, the same values as TIME_MODE_H12, TIME_MODE_H24 and
        // TIME_MODE_H32.
        if (id == R.id.rl_12) {
            chooseTime(0);
        } else if (id == R.id.rl_24) {
            chooseTime(1);
        } else if (id == R.id.rl_32) {
            chooseTime(2);
        } else if (id == R.id.ll_start) {
            // Starting without a window is allowed only while a test is already running. startTest
            // then refuses it with change_page_forbid.
            if (!TestManager.getInstance().isTesting() && offlineWorkMode == -1) {
                ToastHelper.showToast(getActivity(), getString(R.string.please_choose_offline_time));
                return;
            }
            startTest();
        } else if (id == R.id.ll_stop) {
            // Stop needs the network. stopTest resets state and asks TestManager to end the work
            // test, then sendStopCmd goes through offlineEcgTest, the test object set when this
            // fragment started or resumed the recording.
            if (!NetworkUtils.isNetworkAvailable()) {
                Toast.makeText(getActivity(), R.string.neterror_check_appversion_fail, Toast.LENGTH_SHORT).show();
                return;
            }
            stopTest();
            offlineEcgTest.sendStopCmd();
        } else if (id == R.id.tv_clear) {
            // Clearing is ignored while a transfer is counted in ECG_TOTAL. This keeps data on the
            // patch from being deleted while its upload is in progress.
            if(UploadState.ECG_TOTAL.intValue() != 0){
                return;
            }
            if (!NetworkUtils.isNetworkAvailable()) {
                Toast.makeText(getActivity(), R.string.neterror_check_appversion_fail, Toast.LENGTH_SHORT).show();
                return;
            }
            showDelDataDialog();
        } else if (id == R.id.ll_upload) {
            // With the upload flag set, a tap is ignored while ECG_TOTAL is nonzero. Otherwise the
            // status text is cleared and the patch model decides where the upload runs.
            if(UploadState.isUploading){
                if(UploadState.ECG_TOTAL.intValue() != 0){
                    return;
                }
                tv_status.setText("");
                DBFitPatch fitPatch = FitpatchDaoOpe.queryByMac(PrefsHelper.getBleAddress(LienBaseApplication.getApplicationContext()));
                String model = fitPatch.model;
                // Patches whose model contains "V1.1" upload over Bluetooth from this screen. All
                // others go to BleUploadActivity (the offline-data upload screen), and this activity finishes.
                if (model != null && model.contains("V1.1")) {
                    if (BleManager2.getInstance().isConnected()) {
                        // A zero MTU payload means the link is not ready for bulk transfer.
                        // requestMtuWithRetry(253) asks for a larger MTU and the user is told to
                        // try again.
                        if (BleManager2.getInstance().getMtuPayload() > 0) {
                            int battery = LienBaseApplication.getInstance().getBattery();
                            // The battery must be strictly above 30; at exactly 30 the low-charge
                            // toast is shown instead.
                            if (battery > 30) {
                                BleManager2.getInstance().checkFitpatchModel(true);
                            }else{
                                Toast.makeText(getActivity(), "心贴电量不足,请充电30到40分钟后再进行数据的上传", Toast.LENGTH_LONG).show();
                            }
                        } else {//未准备好
                            BleManager2.getInstance().requestMtuWithRetry(253);
                            Toast.makeText(getActivity(), "蓝牙设备未准备好，请稍后再试", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        ToastHelper.showToast(getActivity(), getString(R.string.please_connect_ble));
                    }
                } else {
                    startActivity(new Intent(getContext(), BleUploadActivity.class));
                    // activity is the host held by the base fragment. Finishing it closes this
                    // screen behind the upload screen.
                    activity.finish();
                }
            }else{
                startActivity(new Intent(getContext(), BleUploadActivity.class));
                activity.finish();
            }
        }
    }

    /*
        选择时间
     */
    private void chooseTime(int mode) {
        // Checks run in order: patch connected, no test running, then battery tiers. Below 20
        // every window is refused, 20–59 allows only 12 h, 60–79 allows 12 or 24 h, and 80 or more
        // allows all three. Example: battery 65 with mode 2 fails the third check (65 < 80 and 2 >
        // 1).
        if (!BleManager2.getInstance().isConnected()) {
            ToastHelper.showToast(getActivity(), getString(R.string.please_connect_ble));
            return;
        }
        if (TestManager.getInstance().isTesting()) {
            ToastHelper.showToast(getActivity(), getString(R.string.ing_not_choose_time));
            return;
        }

        battery = LienBaseApplication.getInstance().getBattery();
        if (battery < 20) {
            Toast.makeText(getActivity(), getString(R.string.low_pow), Toast.LENGTH_SHORT).show();
            return;
        }

        if(battery < 60 && mode > TIME_MODE_H12){//60以下只支持12小时
            Toast.makeText(getActivity(), getString(R.string.low_pow), Toast.LENGTH_SHORT).show();
            return;
        }

        if(battery < 80 && mode > TIME_MODE_H24){//80如下只支持12小时或者24小时
            Toast.makeText(getActivity(), getString(R.string.low_pow), Toast.LENGTH_SHORT).show();
            return;
        }
        // The mode is stored before changeTab, because changeTab reads offlineWorkMode to pick the
        // highlight and the preset time.
        offlineWorkMode = mode;
        changeTab();
    }

    /**
     * Posts to the UI thread; when already on it, runOnUiThread runs the block at once. For each
     * window it presets testTime to length minus one, except while a test runs with a positive
     * testTime, so a live countdown is never reset by a layout refresh. Every show*Layout calls
     * this, so the highlight always follows offlineWorkMode.
     */
    final void changeTab() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (offlineWorkMode) {
                    case TIME_MODE_H12:
                        if (!(TestManager.getInstance().isTesting() && testTime > 0)) {
                            testTime = TIME_H12 - 1;
                        }
                        rl_12.setBackground(getResources().getDrawable(R.drawable.holter_12));
                        rl_24.setBackground(getResources().getDrawable(R.drawable.holter_unselecter));
                        rl_32.setBackground(getResources().getDrawable(R.drawable.holter_unselecter));
                        break;

                    case TIME_MODE_H24:
                        if (!(TestManager.getInstance().isTesting() && testTime > 0)) {
                            testTime = TIME_H24 - 1;
                        }
                        rl_12.setBackground(getResources().getDrawable(R.drawable.holter_unselecter));
                        rl_24.setBackground(getResources().getDrawable(R.drawable.holter_24));
                        rl_32.setBackground(getResources().getDrawable(R.drawable.holter_unselecter));
                        break;

                    case TIME_MODE_H32:
                        if (!(TestManager.getInstance().isTesting() && testTime > 0)) {
                            testTime = TIME_H32 - 1;
                        }
                        rl_12.setBackground(getResources().getDrawable(R.drawable.holter_unselecter));
                        rl_24.setBackground(getResources().getDrawable(R.drawable.holter_unselecter));
                        rl_32.setBackground(getResources().getDrawable(R.drawable.holter_32));
                        break;

                    // With no window chosen, testTime is zeroed and all three buttons show the
                    // unselected background.
                    case TIME_MODE_NON:
                        testTime = 0;
                        rl_12.setBackground(getResources().getDrawable(R.drawable.holter_unselecter));
                        rl_24.setBackground(getResources().getDrawable(R.drawable.holter_unselecter));
                        rl_32.setBackground(getResources().getDrawable(R.drawable.holter_unselecter));
                        break;
                }
            }
        });
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered on the application context, not the fragment, so it keeps
        // receiving until onDestroy unregisters it. RECEIVER_NOT_EXPORTED limits it to broadcasts
        // sent from inside this app.
        if (!isRegistered) {
            isRegistered = true;
            receiver = new NorvoTixOfflineTestFragment.BleConnectedStateReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.sdk.bleDevice.connectedState");
            ContextCompat.registerReceiver(LienBaseApplication.getApplicationContext(), receiver, intentFilter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
            Log.i(TAG, "Register Broadcast");
        }
        //注入EventBus接收事件
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // isRegistered is cleared together with the unregister, so the onCreate guard works again
        // if the fragment is re-created.
        if (receiver != null) {
            isRegistered = false;
            LienBaseApplication.getApplicationContext().unregisterReceiver(receiver);
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The timer task writes to views, so it is cancelled together with the view. The device
        // lock taken by startTest or syncTestTime is released here as well.
        stopTimer();
        LienBaseApplication.getInstance().setLock(false);//解锁设备
    }


    @Override
    public void onLazyLoad() {
        Log.i(TAG, "Offline test onLazyLoad");
        // The parent must be a NorvoTixHomeFragment or this cast throws. updateTestState and later
        // callbacks read homeFragment, so this assignment must come first.
        homeFragment = (NorvoTixHomeFragment) getParentFragment();
        updateTestState();
    }

    public void updateTestState() {
        EcgDataModel unFinishModel = homeFragment.unFinishEcgDataModel;
        // An unfinished record counts as an offline recording only when its type is 3 and it
        // carries an offlineType. Only then is the recording resumed from the stored start time.
        boolean unFinishOffline = (unFinishModel != null && unFinishModel.type == 3 && unFinishModel.offlineType != null);

        if (unFinishOffline) {
            Log.d(TAG, "Continue UnFinish offline record  " + homeFragment.unFinishEcgDataModel.toString());
            LogUtil.saveLog(mClass, String.valueOf(homeFragment.unFinishEcgDataModel.id),
                    "ECG Record Begin", "Continue UnFinish offline record " + homeFragment.unFinishEcgDataModel.id);
            syncTestTime();
        } else {
            if (BleManager2.getInstance().isConnected()) {
                Log.d(TAG, "Device is connected");
                // Only power state 0 goes on to the offline-size query. Any other state leaves the
                // current layout unchanged.
                TestManager.getInstance().queryPowerState(new TestManager.PowerStateCallback() {
                    @Override
                    public void onResult(int stateResult) {
                        if (stateResult == 0) {

                            TestManager.getInstance().queryOfflineSize(new TestManager.OfflineSizeCallback() {
                                @Override
                                public void onResult(int sizeResult) {
                                    // A positive size means the patch still holds recorded data,
                                    // which has to be uploaded before a new recording; zero
                                    // returns to the start layout.
                                    if (sizeResult > 0) {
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

    /**
     * About Test
     */
    @Override
    public void startTest() {
        // Preconditions, checked in order, each ending with a toast: Bluetooth enabled; connected
        // with battery above 0; a stored patch record whose name, serial number, firmware and
        // model are all non-empty; network; no firmware update pending; no test running; the home
        // screen not already running an offline test.
        if (!BleManager2.getInstance().isBluetoothEnabled()) {
            Toast.makeText(getActivity(), R.string.norvotix_ble_disconnect, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!BleManager2.getInstance().isConnected() || LienBaseApplication.getInstance().getBattery() <= 0) {
            Toast.makeText(getActivity(), R.string.norvotix_ble_disconnect, Toast.LENGTH_SHORT).show();
            Log.d(TAG, "无法开始测量，当前心贴已连接  " + BleManager2.getInstance().isConnected() + ",电量 = " + LienBaseApplication.getInstance().getBattery());
            return;
        }

        DBFitPatch fitPatch = FitpatchDaoOpe.queryByMac(PrefsHelper.getBleAddress(LienBaseApplication.getApplicationContext()));
        if (fitPatch == null || TextUtils.isEmpty(fitPatch.deviceName) || TextUtils.isEmpty(fitPatch.serialNumber) ||
                TextUtils.isEmpty(fitPatch.firmwareVersion) || TextUtils.isEmpty(fitPatch.model)) {
            Toast.makeText(getActivity(), R.string.norvotix_ble_disconnect, Toast.LENGTH_SHORT).show();
            Log.d(TAG, "无法开始测量，心贴信息未获取  ");
            return;
        }

        if (!NetworkUtils.isNetworkAvailable()) {
            Toast.makeText(getActivity(), R.string.neterror_check_appversion_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        // The firmware dialog's callbacks do nothing, so the start is abandoned either way and the
        // user has to tap start again after updating.
        if (LienBaseApplication.getInstance().isNeedUpdateFirmWave()) {
            FirmwareUpdateUtil.getInstance().showDialog(activity, new FirmwareUpdateUtil.UpdateCallback() {
                @Override
                public void onFail() {
                }

                @Override
                public void onSuccess() {
                }
            });
            return;
        }

        if (TestManager.getInstance().isTesting()) {
            Toast.makeText(getActivity(), R.string.change_page_forbid, Toast.LENGTH_SHORT).show();
            return;
        }

        if (homeFragment.offlineTestRunning) {
            homeFragment.showOfflineTestingDialog();
            return;
        }

        // The patch is asked for its stored data size before recording. Leftover data sends the
        // user to the upload layout instead of starting.
        TestManager.getInstance().queryOfflineSize(new TestManager.OfflineSizeCallback() {
            @Override
            public void onResult(int sizeResult) {
                if (sizeResult > 0) {
                    Log.d(TAG, "心贴中有 " + sizeResult + "离线数据，显示上传界面");
                    showUploadLayout();
                } else {
                    Log.d(TAG, " 心贴中没有离线数据，可以开始测量");
                    // The device is locked before the start command. It is unlocked in onFailure,
                    // and otherwise when the view is destroyed.
                    LienBaseApplication.getInstance().setLock(true);//锁住设备
                    showStartingView();
                    offlineEcgTest = TestManager.getInstance().startBleTest(getActivity()
                            , (byte) offlineWorkMode, new EcgCallback() {
                                @Override
                                public void onFailure(final EcgCallback.EcgRecordResult result) {
                                    LogUtil.saveLog(mClass, String.valueOf(offlineEcgTest.ecgModel.id), "ECG Record Begin", "fail");
                                    LienBaseApplication.getInstance().setLock(false);
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Only codes 2, 7 and 9 get a specific message; any
                                            // other failure code just returns to the start layout.
                                            if (result.code == 2) {
                                                Toast.makeText(getActivity(), R.string.ble_connected_fail, Toast.LENGTH_SHORT).show();
                                            } else if (result.code == 7) {
                                                Toast.makeText(getActivity(), R.string.net_error_mesure_fail, Toast.LENGTH_SHORT).show();
                                            } else if (result.code == 9) {
                                                Toast.makeText(getActivity(), R.string.sync_clock_fail, Toast.LENGTH_SHORT).show();
                                            }
                                            showInitLayout();
                                        }
                                    });
                                    Log.i(TAG, "开始离线测量失败");
                                }

                                @Override
                                public void onSuccess(EcgCallback.EcgRecordResult result) {
                                    Log.i(TAG, "开始离线测量成功");
                                    // The testing layout is shown before the timer starts, so
                                    // changeTab keeps the preset testTime until the first tick
                                    // replaces it with the measured value.
                                    showTestingLayout();
                                    startTimer();
                                    LogUtil.saveLog(mClass, String.valueOf(offlineEcgTest.ecgModel.id), "ECG Record Begin", "Success");
                                }
                            });
                }
            }
        });
    }

    @Override
    public void resetUI() {
    }

    @Override
    public void startTimer() {
        // A non-null timer means one is already running, so repeat calls do not stack timers. The
        // first tick comes after 1 ms, then one every 1000 ms.
        if (timer == null) {
            timer = new Timer();
            task = new MyTimerTask();
            timer.schedule(task, 1, 1 * 1000);
        }
    }

    class MyTimerTask extends TimerTask {
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void run() {
            // Timer threads cannot touch views, so each tick moves its work to the UI thread.
            NorvoTixOfflineTestFragment.this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //NorvoTix 时间是毫秒
                    testTime = (System.currentTimeMillis() - TimeUtils.parseTime(offlineEcgTest.ecgModel.timebegin)) / 1000;
                    // Less than one whole second since timebegin, or a timebegin in the future,
                    // skips the tick, so testTime never goes negative.
                    if (testTime < 1) {
                        return;
                    }

                    testTime = testTime - 1;
                    // TestManager keeps this value. stopTest reads it back through getTimestamp to
                    // choose the layout.
                    TestManager.getInstance().setTimestamp(testTime);
                    if (offlineWorkMode == TIME_MODE_H12) {
                        surplusTime = TIME_H12 - testTime;
                    } else if (offlineWorkMode == TIME_MODE_H24) {
                        surplusTime = TIME_H24 - testTime;
                    } else if (offlineWorkMode == TIME_MODE_H32) {
                        surplusTime = TIME_H32 - testTime;
                    }
                    tv_total_time.setText(TimeUtils.formatDuration(surplusTime));
                    // When the window has run out the test stops on the UI thread. stopTest sets
                    // offlineWorkMode to -1 but does not cancel this timer.
                    if (surplusTime <= 0) {
                        Log.w(TAG, "倒计时结束，自动结束测量 testTime=" + testTime);
                        stopTest();
                    }
                    surplusTime--;
                }
            });

        }
    }


    @Override
    public void stopTest() {
        Log.d(TAG, "停止离线测量");
        // Clearing the unfinished record keeps updateTestState and the receiver from treating this
        // recording as still running.
        homeFragment.unFinishEcgDataModel = null;
        offlineWorkMode = -1;

        // When the test time (getTimestamp) is 30 or more, the patch is treated as holding data to upload.
        // Otherwise the initial layout is shown.
        if (TestManager.getInstance().getTimestamp() >= 10 * 3) {
            showUploadLayout();
        } else {
            showInitLayout();
        }

        // The stop runs asynchronously. Only failure code 4 shows a toast; every failure is
        // written to the log with its code.
        TestManager.getInstance().stopWorkTest(new EcgCallback() {
            @Override
            public void onFailure(final EcgCallback.EcgRecordResult result) {
                LogUtil.saveLog(mClass, null, "ECG Record End", "fail,code=" + result.code);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result.code == 4) {
                            Log.d(TAG, "结束离线测量失败");
                            Toast.makeText(getActivity(), R.string.end_test_fail, Toast.LENGTH_SHORT).show();

                        }
                    }
                });
            }

            @Override
            public void onSuccess(EcgCallback.EcgRecordResult result) {
                Log.d(TAG, "结束离线测量成功");
                LogUtil.saveLog(mClass, null, "ECG Record End", "Success");
            }
        });

        super.stopTest();
    }


    @Override
    public void stopTimer() {
        // Both references are cancelled and set to null, so that startTimer's null check lets the
        // next recording create a fresh timer.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (task != null) {
            task.cancel();
            task = null;
        }
    }


    /**
     * About Ui
     */
    final void showTestingLayout() {
        Log.e("ooooooooooo", "showTestingLayout-------------------");
        // Testing layout: only the countdown and the stop button stay visible. The spinner started
        // by showStartingView is stopped.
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

    final void showUploadLayout() {
        Log.e("ooooooooooo", "showUploadLayout-------------------");
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                changeTab();
                tv_total_time.setVisibility(View.VISIBLE);
                // The countdown text goes back to its initial value, since no recording is running
                // while data waits for upload.
                tv_total_time.setText(R.string.init_time);
                ll_start.setVisibility(View.GONE);
                ll_stop.setVisibility(View.GONE);
                ll_upload.setVisibility(View.VISIBLE);
                // The progress bar, status and percentage views are made visible only while
                // uploading to a patch whose model contains "V1.1". In every other case they keep
                // their previous visibility.
                String bleAddress = PrefsHelper.getBleAddress(LienBaseApplication.getApplicationContext());
                DBFitPatch dbFitpatch = FitpatchDaoOpe.queryByMac(bleAddress);
                String version = dbFitpatch.model;
                if (UploadState.isUploading && version != null && version.contains("V1.1")) {
                    pb_content.setVisibility(View.VISIBLE);
                    tv_status.setVisibility(View.VISIBLE);
                    tv_progress.setVisibility(View.VISIBLE);
                }
                tv_clear.setVisibility(View.VISIBLE);
            }
        });
    }

    final void showInitLayout() {

        Log.e("ooooooooooo", "showInitLayout-------------------");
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

                // Undoes showStartingView: restores the start button's background, icon and label,
                // and makes it clickable again.
                ll_start.setBackgroundResource(R.drawable.norvotix_bt_login_selector);
                iv_op.setImageResource(R.drawable.norvotix_start_test);
                tv_record.setText(R.string.record_begin);
                ll_start.setClickable(true);
                AnimationUtil.stopRotateAnimation(iv_op);
            }
        });
    }

    final void showStartingView() {
        // Shown while the start command is in flight. The button is disabled and its icon spins
        // until onSuccess or onFailure replaces the layout.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ll_start.setBackgroundResource(R.drawable.norvotix_blue_btn_bg_grag);
                iv_op.setImageResource(R.drawable.icon_loading);
                tv_record.setText(R.string.record_begin);
                ll_start.setClickable(false);
                AnimationUtil.startRotateAnimation(iv_op);
            }
        });
    }

    /**
     * 从UnFinishEcg中获取开始时间，同步测量时间
     */
    private void syncTestTime() {
        //同步测量模式和测量时间
        EcgDataModel unFinishModel = homeFragment.unFinishEcgDataModel;
        // Only a record with status 1 is resumed. For any other status the screen keeps its
        // current layout.
        if (unFinishModel.status == 1) {
            long startTime = TimeUtils.parseTime(unFinishModel.timebegin);
            int offlineType = unFinishModel.offlineType;
            long typeTime = 0L;
            Log.d(TAG, "检查测试状态 type=" + offlineType);
            // offlineType is stored in hours (12, 24 or 32) and mapped to a mode, with the window
            // kept in milliseconds to compare against wall-clock time. Any other value leaves
            // typeTime at 0, so the check below counts the record as finished whenever its start
            // time is not in the future.
            switch (offlineType) {
                case 12:
                    typeTime = TIME_H12 * 1000L;
                    offlineWorkMode = TIME_MODE_H12;
                    break;
                case 24:
                    typeTime = TIME_H24 * 1000L;
                    offlineWorkMode = TIME_MODE_H24;
                    break;
                case 32:
                    typeTime = TIME_H32 * 1000L;
                    offlineWorkMode = TIME_MODE_H32;
                    break;
                default:
                    break;
            }

            long curTime = new Date().getTime();
            Log.d(TAG, "curTime=" + curTime + ",startTime=" + startTime + ",typeTime=" + typeTime);
            // Example: a 24 h record started 30 h ago gives 108000000 ms ≥ 86400000 ms, so the
            // mode is cleared and nothing resumes. Started 5 h ago, the test object is rebuilt and
            // the countdown continues.
            if (curTime - startTime >= typeTime) {//结束
                offlineWorkMode = TIME_MODE_NON;
            } else {//同步测量，并显示测量界面
                // The rebuilt test is marked as measuring and given the unfinished record, so the
                // timer counts from that record's timebegin and stop logs carry its id.
                offlineEcgTest = TestManager.getInstance().startBleTestWithMode(getActivity(), offlineWorkMode);
                offlineEcgTest.measuring = true;
                offlineEcgTest.ecgModel = homeFragment.unFinishEcgDataModel;
                LogUtil.saveLog(mClass, String.valueOf(offlineEcgTest.ecgModel.id), "ECG Record Begin", "Continue offline test");

                try {
                    // The calling thread pauses half a second before locking the device and
                    // switching to the testing layout.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                LienBaseApplication.getInstance().setLock(true);
                showTestingLayout();
                startTimer();
            }
        }
    }

    /**
     * About Event
     */
    public class BleConnectedStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only a Flag extra of 1 while BleManager2 also reports a connection triggers a check.
            // Any other value is only logged.
            if ("com.sdk.bleDevice.connectedState".equals(action)) {
                int flag = intent.getIntExtra("Flag", 0);
                Log.d(TAG, "Flag=" + flag);

                if (BleManager2.getInstance().isConnected() && flag == 1) {
                    TestManager.getInstance().queryPowerState(new TestManager.PowerStateCallback() {
                        @Override
                        public void onResult(int stateResult) {
                            // After a reconnect with power state 0, a recording this app still
                            // treats as running on the same patch (same serial number) is stopped.
                            // This covers both a server-side unfinished record and an in-app
                            // offline test (mode 3). With neither, the patch's stored data size
                            // picks the upload or start layout.
                            if (stateResult == 0) {
                                DBFitPatch dbFitPatch = FitpatchDaoOpe.queryByMac(PrefsHelper.getBleAddress(LienBaseApplication.getApplicationContext()));
                                EcgDataModel unFinishModel = homeFragment.unFinishEcgDataModel;
                                if (unFinishModel != null && unFinishModel.type == 3 && unFinishModel.offlineType != null) {//服务器离线测量中

                                    Log.d(TAG, "Server Offline test " + homeFragment.unFinishEcgDataModel.id);
                                    // A serial number mismatch means the recording belongs to
                                    // another patch, so it is left running.
                                    if (homeFragment.unFinishEcgDataModel.fpserialnumber.equals(dbFitPatch.serialNumber)) {//匹配设备序列号
                                        Log.d(TAG, "Close Server Offline test " + homeFragment.unFinishEcgDataModel.id);
                                        LogUtil.saveLog(mClass, String.valueOf(homeFragment.unFinishEcgDataModel.id), "ECG Record Begin", "Close Server Offline test " + homeFragment.unFinishEcgDataModel.id);
                                        stopTest();//测试结束
                                    }
                                } else if (TestManager.getInstance().isTesting() && TestManager.getInstance().current.getTestMode() == 3) {
                                    Log.d(TAG, " App Offline test running  " + offlineEcgTest.ecgModel.id);
                                    if (offlineEcgTest.ecgModel.fpserialnumber.equals(dbFitPatch.serialNumber)) {//匹配设备序列号
                                        Log.d(TAG, "Close App Offline test " + offlineEcgTest.ecgModel.id);
                                        LogUtil.saveLog(mClass, String.valueOf(offlineEcgTest.ecgModel.id), "ECG Record Begin", "Close App Offline test " + offlineEcgTest.ecgModel.id);
                                        stopTest();//测试结束
                                    }
                                } else {
                                    TestManager.getInstance().queryOfflineSize(new TestManager.OfflineSizeCallback() {
                                        @Override
                                        public void onResult(int sizeResult) {
                                            if (sizeResult > 0) {
                                                Log.d(TAG, "There are " + sizeResult + " offline data ,show to user!");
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

    /**
     * ThreadMode.MAIN delivers on the main thread, so the views can be updated directly. Types
     * come in pairs: 10/11 firmware generation, 20/21 stored data, 30/31 measuring state, 40/41
     * data upload, 50/51 event data, and 60, 70 and 80 for transfers that have ended.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventMain(DeviceEventMessage message) {
        Log.e("ooooooooooooo", " envent = " + message.type + " , " + message.message);
        if (message.type == 10) {
            updateStatusContent("当前心贴版本是新版");
        } else if (message.type == 11) {
            updateStatusContent("当前心贴是旧版");
        } else if (message.type == 20) {
            updateStatusContent("当前心贴有离线数据");
        } else if (message.type == 21) {
            updateStatusContent("当前心贴没有离线数据");
        } else if (message.type == 30) {
            updateStatusContent("当前心贴正在测量中");
        } else if (message.type == 31) {
            updateStatusContent("当前心贴未在测量中");
            // The patch is not measuring, so its stored data is offered for upload by switching to
            // the upload layout.
            haveOfflineDataHint();
        } else if (message.type == 40) {
            updateStatusContent("正在进行心贴数据上传中……");
            updateDialog("心贴数据上传", "正在进行心贴数据上传中…… 请稍等");
        } else if (message.type == 41) {
            mHandler.sendEmptyMessage(100002);
        } else if (message.type == 50) {
            updateStatusContent("当前心贴有事件更新数据");
            updateDialog("心贴事件数据上传", "正在进行心贴事件数据上传中…… 请稍等");
        } else if (message.type == 51) {
            updateStatusContent("当前心贴没有事件更新");
            // No event updates are left to fetch, so the user is asked straight away whether to
            // delete the data on the patch.
            cleanDeviceData();
        } else if (message.type == 60) {
            //事件数据接收完成
            isupload = false;
            // Counters are reset before the event payload in message.data goes to OSS. After a
            // successful upload, uploadEcgEventDataService opens the delete prompt.
            setProgressNull();
            uploadEcgEventDataService(message.data);
            updateStatusContent("获取心贴事件信息结束");
        } else if (message.type == 70) {
            isupload = false;
            updateStatusContent("获取心贴数据信息结束");
            mHandler.sendEmptyMessage(100003);
        } else if (message.type == 80) {
            updateStatusContent("接收到心贴数据结束");
            mHandler.sendEmptyMessage(100003);
        } else {
            ToastHelper.showToast(getActivity(), "其他未知情况");
            updateStatusContent("其他未知情况");
        }
    }

    /**
     * Built with the no-argument constructor, so messages run on the looper of the thread that
     * creates the fragment. 100003 leads to the event-data upload path and 300001 refreshes the
     * percentage.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100003) {
                uploadEcgEventDataService(null);
            } else if (msg.what == 300001) {
                updateValue();
            }
        }
    };
    /**
     * Upload-in-progress flag for the watchdog in startThread. Event types 60 and 70 clear it, and
     * so does the watchdog when the transfer completes.
     */
    boolean isupload = false;

    boolean mIsStartThread = false;

    /**
     * Watchdog for a Bluetooth transfer. Once a second it compares ECG_PACKAGE_INDEX with its
     * value a second earlier. If the index has stalled and reached ECG_TOTAL, it posts 100003 and
     * clears isupload; if it has stalled short of ECG_TOTAL, it asks the patch to resend. Example:
     * total 500, index stuck at 320 gives a resend; stuck at 500 ends the loop. The loop exits
     * once isupload is false.
     */
    final void startThread() {
        if (mIsStartThread)
            return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The flag is raised inside the new thread and lowered when the loop exits, so it
                // marks a watchdog that is already running.
                mIsStartThread = true;
                while (true) {
                    if (isupload) {
                        int data1 = UploadState.ECG_PACKAGE_INDEX.intValue();
                        try {
                            Thread.sleep(1 * 1000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Log.e("ooooooooooooo", " startThread = " + data1 + " , " + UploadState.ECG_PACKAGE_INDEX.intValue());
                        if (data1 == UploadState.ECG_PACKAGE_INDEX.intValue() && isupload) {
                            if (UploadState.ECG_TOTAL.intValue() <= UploadState.ECG_PACKAGE_INDEX.intValue()) {
                                mHandler.sendEmptyMessage(100003);
                                isupload = false;
                            } else {
                                BleManager2.getInstance().sendRecordedData();
                            }
                        }
                    } else {
                        break;
                    }
                }
                mIsStartThread = false;
            }
        }).start();
    }

    final void updateValue() {
        int percent = 0;
        // Example: 37 of 120 packets gives 3700 / 120 = 30 with integer division. A zero total
        // leaves 0%, and an index past the total is capped at 100%.
        if (UploadState.ECG_TOTAL != 0) {
            percent = (int) (UploadState.ECG_PACKAGE_INDEX * 100 / UploadState.ECG_TOTAL);
        }
        if (percent > 100) {
            percent = 100;
        }

        final int finalPercent = percent;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The start button stays disabled until the transfer reaches 100%.
                ll_start.setClickable(false);
                tv_progress.setText("" + finalPercent + "%");
                if (finalPercent < 100) {
                    tv_upload_progress.setText("正在上传数据");
                } else {
                    tv_upload_progress.setText("上传完成");
                    ll_start.setClickable(true);
                }
            }
        });
    }

    /**
     * Closes the server record for the given id with closeType 1 and status 2. The end,
     * upload-start and upload-end times are all set to the current time. On failure only the
     * status text changes. On success the local record is marked closed, the three UploadState
     * values are reset to 0 and the start layout is shown.
     */
    final void updateServiceInterface(int id) {
        EcgDataModel ecgDataModel = new EcgDataModel();
        ecgDataModel.id = id;
        ecgDataModel.closeType = 1;
        ecgDataModel.status = 2;
        ecgDataModel.timeend = TimeUtils.formatTime(System.currentTimeMillis());
        ecgDataModel.timeuploadend = TimeUtils.formatTime(System.currentTimeMillis());
        ecgDataModel.timeuploadbegin = TimeUtils.formatTime(System.currentTimeMillis());
        Log.e("oooooooooo", "data = " + ecgDataModel.toString());
        new EcgDataService(LienBaseApplication.getApplicationContext())
                .closeEcgMeasure(ecgDataModel, new ResponseCallback<AsynClient.HttpResponse>() {
                    @Override
                    public void onFailure(String errorMsg, Throwable error) {
                        updateStatusContent("数据上传服务器更改记录失败");
                        LogUtil.saveLog(getClass(), String.valueOf(id), "ECG Record End", "CloseEcgMeasure fail");
                    }

                    @Override
                    public void onSuccess(AsynClient.HttpResponse response) {
                        updateStatusContent("数据上传服务器更改记录成功");
                        //根据Id更新本地记录的关闭标志
                        EcgRecord ecgRecord = EcgRecordOp.queryEcgRecord(id);
                        if (ecgRecord != null) {
                            // A new EcgRecord carrying the id, the existing position and
                            // isClose=true is handed to updateEcgRecord.
                            EcgRecord newEcgRecord = new EcgRecord();
                            newEcgRecord.ecgId = String.valueOf(id);
                            newEcgRecord.position = ecgRecord.position;
                            newEcgRecord.isClose = true;
                            EcgRecordOp.updateEcgRecord(newEcgRecord);
                        }
                        UploadState.ECG_ID = 0L;
                        UploadState.ECG_TOTAL = 0L;
                        UploadState.ECG_PACKAGE_INDEX = 0L;

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showInitLayout();
                            }
                        });

                    }
                });
    }

    /**
     * The text is shown with the patch model read from the local database for the saved Bluetooth
     * address, so a stored patch record is needed.
     */
    final void updateStatusContent(final String str) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DBFitPatch fitPatch = FitpatchDaoOpe.queryByMac(PrefsHelper.getBleAddress(LienBaseApplication.getApplicationContext()));
                tv_status.setText(str + "(" + fitPatch.model + ")");
            }
        });
    }

    private void setProgressNull() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Counters are zeroed inside the posted block, so when this is called off the UI
                // thread the reset happens only when the block runs.
                UploadState.ECG_TOTAL = 0L;
                UploadState.ECG_PACKAGE_INDEX = 0L;
                tv_progress.setText("0%");
            }
        });
    }

    private void showDelDataDialog() {
        final CommonDialog dialog = new CommonDialog(getActivity(),
                getString(R.string.delete_history_offline_ecgdata),
                getString(R.string.sure_delete_device_ecgdata),
                getString(R.string.yes),
                getString(R.string.no));
        dialog.show();
        dialog.setClicklistener(new CommonDialog.ClickListenerInterface() {
            @Override
            public void doConfirm() {

                // Without a connection the confirm tap only shows a toast, and the dialog stays
                // open.
                if (!BleManager2.getInstance().isConnected()) {
                    ToastHelper.showToast(getActivity(), getString(R.string.please_connect_ble));
                    return;
                }

                dialog.confirmBtn.setText("正在清除……");
                TestManager.getInstance().deleteOfflineData(new TestManager.DeleteOfflineCallback() {
                    @Override
                    public void onResult(boolean stateResult) {
                        // On success the start layout returns. If this fragment holds a test with
                        // a record id, a DelReportEvent with that id is posted so subscribers
                        // elsewhere can act on the deleted report. The dialog is dismissed on both
                        // outcomes.
                        if (stateResult) {
                            Log.d(TAG, "离线数据清除成功 " + stateResult);
                            showInitLayout();

                            EcgTestBase ecgTest = offlineEcgTest;
                            if (ecgTest != null) {
                                EcgDataModel ecgModel = ecgTest.ecgModel;
                                if (ecgModel != null && ecgModel.id != null) {
                                    EventBus.getDefault().post(new DelReportEvent(ecgModel.id));
                                }
                            }

                        } else {
                            Log.d(TAG, "离线数据清除失败 " + stateResult);
                            ToastHelper.showToast(getContext(), "离线数据清除失败");
                        }

                        dialog.dismiss();
                    }
                });
            }

            @Override
            public void doCancel() {
                dialog.dismiss();
            }
        });
    }

    private void showUploadDataDialog() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Built inside the posted block, so the dialog is created on the UI thread even
                // when called from a callback thread. Both buttons only dismiss it.
                final CommonDialog dialog = new CommonDialog(activity,
                        getString(R.string.notice),
                        getString(R.string.please_updata_rightnow),
                        getString(R.string.updata_offline_ecgdata_rightnow),
                        getString(R.string.not_updata_offline_ecgdata));

                dialog.show();
                dialog.setClicklistener(new CommonDialog.ClickListenerInterface() {
                    @Override
                    public void doConfirm() {
                        dialog.dismiss();
                    }

                    @Override
                    public void doCancel() {
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    private void updateDialog(String title, String content) {
        mHandler.sendEmptyMessage(100001);
    }

    private void haveOfflineDataHint() {
        showUploadLayout();
    }

    private void setBaseWiFi() {
        final CommonDialog dialog = new CommonDialog(getActivity(),
                getString(R.string.wifi_need_setting),
                getString(R.string.sure_need_setwifi),
                getString(R.string.yes),
                getString(R.string.no));
        dialog.show();
        dialog.setClicklistener(new CommonDialog.ClickListenerInterface() {
            @Override
            public void doConfirm() {
                // With permission and Wi-Fi connected, the Wi-Fi setup screen opens. Without
                // permission, the tips dialog is shown. With permission but no Wi-Fi, the GPS
                // state is checked. The dialog is dismissed after any branch.
                if (NetworkStateUtils.hasPermission(getActivity()) && NetworkStateUtils.isWifiConnected(LienBaseApplication.getApplicationContext())) {
                    Intent service = new Intent(getActivity(), WifiSetting1Activity.class);
                    startActivity(service);
                } else if (!NetworkStateUtils.hasPermission(getActivity())) {
                    showTipsDialog();
                } else {
                    checkGPSState();
                }
                dialog.dismiss();
            }

            @Override
            public void doCancel() {
                dialog.dismiss();
            }
        });
    }

    private void uploadEcgDataService() {

        // misUpload lets only one OSS upload run at a time. It is set before the thread starts and
        // cleared in both callbacks.
        if (misUpload)
            return;

        misUpload = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                EcgDataUploader uploader = new EcgDataUploader(getActivity());
                // The upload is keyed by UploadState.ECG_ID, and the callbacks read it again, so
                // it has to stay unchanged until the upload finishes. On success
                // updateServiceInterface closes the server record, which resets ECG_ID to 0.
                uploader.uploadLocalFile(UploadState.ECG_ID.longValue(), new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                    @Override
                    public void onFailure(PutObjectRequest request, ClientException clientError, ServiceException serviceError) {
                        LogUtil.saveLog(BleUploadDialog.class, String.valueOf(UploadState.ECG_ID), "ECG Record End", "Post data fail");
                        Log.e(TAG, "Upload quickly  onFailure ! " + (serviceError != null ? serviceError.getRawMessage() : String.valueOf(clientError)));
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
                    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                        LogUtil.saveLog(BleUploadDialog.class, String.valueOf(UploadState.ECG_ID), "ECG Record End", "Post data success");
                        Log.d(TAG, "Upload quickly data  Success ! ");
                        updateServiceInterface(UploadState.ECG_ID.intValue());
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

    private void uploadEcgEventDataService(final byte[] data) {

        // A null payload starts no upload.
        if (data == null) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                EcgDataUploader uploader = new EcgDataUploader(getActivity());
                uploader.uploadEventInput(UploadState.ECG_ID.longValue(), data,
                        new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                            @Override
                            public void onFailure(PutObjectRequest request, ClientException clientError, ServiceException serviceError) {
                                LogUtil.saveLog(BleUploadDialog.class, String.valueOf(UploadState.ECG_ID), "ECG Record End", "Post Event data fail");
                                Log.e(TAG, "Upload quickly Event Data onFailure ! " + (serviceError != null ? serviceError.getRawMessage() : String.valueOf(clientError)));
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastHelper.showToast(getActivity(), "Ecg事件数据上传服务器失败------");
                                    }
                                });
                            }

                            @Override
                            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                                LogUtil.saveLog(BleUploadDialog.class, String.valueOf(UploadState.ECG_ID), "ECG Record End", "Post Event data success");
                                Log.d(TAG, "Upload quickly Event data  Success ! ");
                                // ECG_ID is cleared once the event data is stored, and the
                                // delete-data prompt follows on the UI thread.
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


    final void cleanDeviceData() {
        final CommonDialog dialog = new CommonDialog(getActivity(),
                getString(R.string.delete_history_offline_ecgdata),
                getString(R.string.sure_delete_device_ecgdata),
                getString(R.string.yes),
                getString(R.string.no));
        dialog.show();
        dialog.setClicklistener(new CommonDialog.ClickListenerInterface() {
            @Override
            public void doConfirm() {
                dialog.confirmBtn.setText("正在清除……");
                // Sends the delete request straight to the current device rather than through
                // TestManager. Success returns to the start layout; failure is logged and shown as
                // a toast. Both dismiss the dialog.
                BleManager2.getInstance().currentDevice.sendCommand(new DeleteOfflineDataOp.DeleteOfflineDataRequest(), new AsyncCallback<Packet>() {
                    @Override
                    public void onSuccess(Packet result) {
                        showInitLayout();
                        dialog.dismiss();
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        LogUtil.saveLog(getClass(), null, "showDelDataDialog and DelOfflineData", "fail");
                        ToastHelper.showToast(getContext(), "离线数据清除失败");
                        dialog.dismiss();
                    }
                });
            }

            @Override
            public void doCancel() {
                dialog.dismiss();
            }
        });
    }

    /**
     * Order: status text, progress reset, background OSS upload of the local file for ECG_ID, then
     * a query of the patch's recording state.
     */
    final void showMessage() {
        updateStatusContent("————————开始将数据上传到OSS服务器");
        setProgressNull();
        uploadEcgDataService();
        BleManager2.getInstance().queryRecordState();
    }

    /**
     * Read and written only by uploadEcgDataService and its callbacks.
     */
    boolean misUpload = false;

}
