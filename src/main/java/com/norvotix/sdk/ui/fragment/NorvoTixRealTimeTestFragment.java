/*
 * Runs a real-time ECG recording screen: one button starts a test through the test manager or,
 * while a test runs, asks to stop it, and a once-per-second timer then refreshes heart rate and
 * elapsed time. ECG events reach detectHandler, which checks the user's alarm switches, may play
 * an alarm sound, and forwards the event text to the parent home fragment's handler. Lead-off
 * begin and end events set a shared static flag and timestamps that the timer reads, and it stops
 * the test once the lead has been off for off_time. Starting and resuming share reset steps before
 * calling the test manager: clear the lead-off state, reset the base test flags, take the
 * application lock and load the alarm switches. Stopping may go through a sleep-quality screen
 * whose result closes the test, and EventBus events can resume an unfinished record or force a
 * stop while the fragment is resumed.
 */
package com.norvotix.sdk.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.norvotix.sdk.eventbus.NorvoTixTestEndStatus;
import com.norvotix.sdk.ui.view.NorvoTixRealtimeMeasureCircleView;
import com.mivatia.ecg.DetectHandler;
import com.mivatia.ecg.Ecg;
import com.mivatia.ecg.EventInfo;
import com.mivatia.ecg.QrsInfo;
import com.mivatia.ecg.StatisticElement;
import com.mivatia.ecg.TrendElement;
import com.obvifen.R;
import com.obvifen.common.UploadState;
import com.obvifen.ble.BleManager2;
import com.obvifen.ecg.measure.EcgCallback;
import com.obvifen.ecg.measure.EcgCallback.EcgRecordResult;
import com.obvifen.ecg.measure.EcgTestBase;
import com.obvifen.ecg.measure.RealTimeEcgTest;
import com.obvifen.ecg.measure.TestManager;
import com.obvifen.event.CloseMeasureEvent;
import com.obvifen.event.CloseTestEvent;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.model.EcgDataModel;
import com.obvifen.ui.activity.SleepQualityActivity;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.ui.component.RealWaveView;
import com.obvifen.utils.AlarmUtils;
import com.obvifen.utils.AnimationUtil;
import com.obvifen.utils.EcgTextUtils;
import com.obvifen.utils.FirmwareUpdateUtil;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.NetworkUtils;
import com.obvifen.utils.PrefsHelper;
import com.obvifen.utils.TimeUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

//测量
public class NorvoTixRealTimeTestFragment extends NorvoTixBaseTestFragment {

    public static final String TAG = "RealTimeTestFragment";
    /**
     * Passed to LogUtil.saveLog as the class that each saved log entry belongs to.
     */
    public Class mClass = NorvoTixRealTimeTestFragment.class;
    /**
     * Assigned from the return value of the test manager's start calls. The callbacks, the timer
     * and stopTest read its ecgModel, so they depend on this assignment having happened.
     */
    RealTimeEcgTest realTimeEcgTest;
    private View mView;
    RealWaveView realWaveView;
    TextView tv_heart, tv_time, tv_record;
    LinearLayout ll_start;
    ImageView iv_op;
    /**
     * Wall-clock milliseconds. begin marks when the lead came off and end is refreshed on each
     * timer tick while it stays off, so end minus begin is how long the lead has been off.
     */
    long fall_off_begin, fall_off_end;
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, thirty minutes of continuous lead-off before the timer ends
     * the test.
     */
    public static int off_time = 30 * 60 * 1000;
    /**
     * Written by the detect callbacks and read inside the timer's UI-thread runnable. volatile
     * makes a write on one thread visible to the other, and static makes the flag shared by every
     * instance of this fragment.
     */
    protected static volatile boolean is_lead_off;
    /**
     * Alarm switches loaded by startTest or continueTest and indexed by switch number in
     * onDetectEventBegin. The VIP mapping reads indices up to 22, so the array needs at least 23
     * entries for those events. It is null until one of the start paths has run.
     */
    boolean[] isOff;
    /**
     * Elapsed seconds of the current record, recomputed on every tick and reset to 0 by stopTimer.
     */
    long time = 0;
    /**
     * Set false by a fresh start and true by a resumed one.
     */
    private boolean isContinueTest = false;
    private Handler mHandler;
    private SoundPool soundPool;

    /**
     * Sound id returned by SoundPool.load, used by playSound.
     */
    private int loadId;

    /**
     * Registered on the test only after a start succeeds and removed in stopTest, so events arrive
     * only while a test is active. Only event begin and end do real work.
     */
    DetectHandler detectHandler = new DetectHandler() {
        @Override
        public void onDetectQRS(QrsInfo info) {

        }

        @Override
        public void onDetectEventBegin(EventInfo info) {
            // Readable text for the event type. It is used in logs and sent as the message payload
            // to the home fragment.
            String content = EcgTextUtils.getAbnormalText(getContext(),
                    (short) info.eventType);
            Log.d("Alarm", "Receive event " + content + ",type=" + info.eventType);
            // notify decides whether the event has any effect. index picks the alarm setting whose
            // voice switch is checked, and it stays -1 for events that notify without a switch.
            boolean notify = false;
            boolean vip = PrefsHelper.isVip(LienBaseApplication.getApplicationContext());
            int index = -1;
            // VIP and non-VIP users use different tables from event type to switch index, so the
            // same type can land on different switches: type 18 checks switch 13 for VIP but
            // switch 4 otherwise.
            if (vip) {
                switch (info.eventType) {
                    case 1:
                        index = 0;
                        notify = true;
                        break;
                    case 2:
                        index = 1;
                        notify = true;
                        break;
                    case 3:
                        // Pattern for most cases: the event notifies only when its switch is on.
                        // With VIP, type 3 and isOff[4] true, index becomes 4 and notify becomes
                        // true. If isOff[4] is false, the event is dropped silently.
                        if (isOff[4]) {
                            index = 4;
                            notify = true;
                        }
                        break;
                    case 4:
                        if (isOff[5]) {
                            index = 5;
                            notify = true;
                        }
                        break;
                    case 7:
                        if (isOff[6]) {
                            index = 6;
                            notify = true;
                        }
                        break;
                    case 8:
                        if (isOff[7]) {
                            index = 7;
                            notify = true;
                        }
                        break;
                    case 9:
                    // Types 9 and 10 share switch 8, and types 11 to 13 below share switch 9.
                    case 10:
                        if (isOff[8]) {
                            index = 8;
                            notify = true;
                        }
                        break;
                    case 11:
                    case 12:
                    case 13:
                        if (isOff[9]) {
                            index = 9;
                            notify = true;
                        }
                        break;
                    case 14:
                        if (isOff[10]) {
                            index = 10;
                            notify = true;
                        }
                        break;
                    case 16:
                        if (isOff[11]) {
                            index = 11;
                            notify = true;
                        }
                        break;
                    case 17:
                        if (isOff[12]) {
                            index = 12;
                            notify = true;
                        }
                        break;
                    case 18:
                        if (isOff[13]) {
                            index = 13;
                            notify = true;
                        }
                        break;
                    case 19:
                        // From here the indices no longer follow the type order (19 uses 16, 20
                        // uses 20, 21 uses 19, 22 uses 17), so each case must be read on its own
                        // when the table changes.
                        if (isOff[16]) {
                            index = 16;
                            notify = true;
                        }
                        break;
                    case 20:
                        if (isOff[20]) {
                            index = 20;
                            notify = true;
                        }
                        break;
                    case 21:
                        if (isOff[19]) {
                            index = 19;
                            notify = true;
                        }
                        break;
                    case 22:
                        if (isOff[17]) {
                            index = 17;
                            notify = true;
                        }
                        break;
                    case 23:
                        if (isOff[2]) {
                            index = 2;
                            notify = true;
                        }
                        break;
                    case 24:
                        if (isOff[3]) {
                            index = 3;
                            notify = true;
                        }
                        break;
                    case 25:
                        if (isOff[14]) {
                            index = 14;
                            notify = true;
                        }
                        break;
                    case 26:
                        if (isOff[15]) {
                            index = 15;
                            notify = true;
                        }
                        break;
                    case 32:
                        if (isOff[18]) {
                            index = 18;
                            notify = true;
                        }
                        break;
                    case 33:
                        if (isOff[21]) {
                            index = 21;
                            notify = true;
                        }
                        break;
                    case 34:
                        if (isOff[22]) {
                            index = 22;
                            notify = true;
                        }
                        break;
                    // Type 50 is dropped for VIP users; notify stays false.
                    case 50:
                        break;
                    default:
                        //导联脱落等其它事件，不区分开关直接提示
                        notify = true;
                        break;
                }
            } else {
                // For non-VIP users only the listed types can notify, and everything else falls to
                // the empty default.
                switch (info.eventType) {
                    case 18:
                        if (isOff[4]) {
                            index = 4;
                            notify = true;
                        }
                        break;
                    case 19:
                        if (isOff[5]) {
                            index = 5;
                            notify = true;
                        }
                        break;
                    case 22:
                        if (isOff[6]) {
                            index = 6;
                            notify = true;
                        }
                        break;
                    case 23:
                        if (isOff[0]) {
                            index = 0;
                            notify = true;
                        }
                        break;
                    case 24:
                        if (isOff[1]) {
                            index = 1;
                            notify = true;
                        }
                        break;
                    case 25:
                        if (isOff[2]) {
                            index = 2;
                            notify = true;
                        }
                        break;
                    case 26:
                        if (isOff[3]) {
                            index = 3;
                            notify = true;
                        }
                        break;
                    case 48:
                    case 51:
                        // 48 and 51 notify without a switch, so index is still -1 when the voice
                        // setting is checked.
                        notify = true;
                        break;
                    default:
                        break;
                }
            }
            if (notify) {
                // The voice check receives index, which can be -1 here. How that value is treated
                // is decided inside AlarmUtils.
                boolean isOpen = AlarmUtils.isVoiceEnabled(LienBaseApplication.getInstance().getAlarmSettingModel(), index);
                Log.d("Alarm", "Broadcast event begin " + info.eventType + content + ",isOpen=" + isOpen);
                // A sound needs both a type of 34 or less and an open voice setting. Types 48 and
                // 51 therefore never beep, while an unlisted VIP type such as 5 beeps if its
                // setting allows.
                if (info.eventType <= 34 && isOpen) {  //提示音
                    Log.i(TAG, "Play sound " + info.eventType + " -- " + content);
                    playSound();
                }
                // Type 48 is not forwarded to the home handler. Instead it starts the lead-off
                // window that the timer watches.
                if (info.eventType == 48) {//导联脱落，特殊处理
                    Log.i("Alarm", "发送 导联脱落begin");
                    // The flag and start time change only while BLE is connected. A second 48
                    // begin restarts the window from the new time.
                    if (BleManager2.getInstance().isConnected()) {
                        is_lead_off = true;
                        fall_off_begin = System.currentTimeMillis();
                    }
                    Log.e(TAG, "Ble fall off begin fall_off_begin=" + fall_off_begin + "Current Thread is "
                            + Thread.currentThread().getName() + ",is_lead_off=" + is_lead_off);
                    LogUtil.saveLog(mClass, null, "fall off begin is_lead_off=" + is_lead_off, "fall_off_begin=" + TimeUtils.formatTime(fall_off_begin));
                } else {
                    // Any other notifying event is posted to the home fragment's handler as
                    // message 100, carrying the text and delayed 100 ms. homeFragment is set in
                    // onLazyLoad, which must have run first.
                    Message message = homeFragment.handler.obtainMessage();
                    message.what = 100;
                    message.obj = content;
                    homeFragment.handler.sendMessageDelayed(message, 100);
                }
            }
        }

        @Override
        public void onDetectEventEnd(EventInfo info) {
            try {
                String content = EcgTextUtils.getAbnormalText(getContext(),
                        (short) info.eventType);
                Log.d("Alarm", "Broadcast event end " + content);
                // Every event end is posted as message 101 after 3000 ms, including events whose
                // begin did not notify.
                Message message = homeFragment.handler.obtainMessage();
                message.what = 101;
                message.obj = content;
                homeFragment.handler.sendMessageDelayed(message, 3000);
                // For these types the delivering thread sleeps one second after posting, which
                // blocks any further callbacks on that thread. An interrupt only prints the trace
                // and execution continues to the lead-off check.
                if (info.eventType == 1 || info.eventType == 18 || info.eventType == 19 || info.eventType == 7
                        || info.eventType == 11
                        || info.eventType == 22 || info.eventType == 13 || info.eventType == 20) {
                    Thread.sleep(1000);
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Clearing the flag stops the timer's countdown, and its else branch resets
            // EcgTestBase.stopped on the next tick. Both timestamps are set to now, so their
            // difference reads 0 until a new begin.
            if (info.eventType == 48) {
                is_lead_off = false;
                fall_off_begin = System.currentTimeMillis();
                fall_off_end = fall_off_begin;
                Log.e(TAG, "Ble fall off end,Current Thread is " + Thread.currentThread().getName() + ",is_lead_off=" + is_lead_off);
                LogUtil.saveLog(mClass, null, "fall off end,is_lead_off=" + is_lead_off, "fall_off_begin=" + TimeUtils.formatTime(fall_off_begin));
            }
        }

        @Override
        public void onGetTotalStatistic(StatisticElement element) {
            // Writes the whole-record statistic to the log under a blank tag. The trend and
            // histogram callbacks below do nothing.
            Log.e("   ", element.toString());
        }

        @Override
        public void onGetTotalHRHist(TrendElement.StrHRhist histogram) {
        }

        @Override
        public void onGetTrend(TrendElement data) {
        }

        @Override
        public void onGetIntervalStatistic(StatisticElement element) {

        }
    };
    /**
     * timer and task are non-null only while the once-per-second refresh runs. startTimer creates
     * them only when timer is null, so calling it twice does not start a second timer.
     */
    Timer timer;
    TimerTask task;
    /**
     * Written on the timer thread, then read by the UI runnable that the same tick posts.
     */
    int heartRate;
    /**
     * Progress ring. stopTest's code-4 failure sets its value to 0.
     */
    private NorvoTixRealtimeMeasureCircleView cv;

    public void setHandler(Handler handler) {
        this.mHandler = handler;
    }

    /**
     * Throws ClassCastException if the parent is not the home fragment. It must run before any
     * detect callback, stopTest or event handler, because those all dereference homeFragment.
     */
    @Override
    public void onLazyLoad() {
        Log.i(TAG, "onLazyLoad");
        homeFragment = (NorvoTixHomeFragment) getParentFragment();
        initSoundPool();
    }

    private void initSoundPool() {
        // Allows up to 10 streams on the music stream. load returns an id at once while decoding
        // continues in the background, so a playSound right after it may stay silent.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
        loadId = soundPool.load(getContext(), R.raw.event_alarm, 1);
    }

    @Override
    public View initView(LayoutInflater inflater, @Nullable ViewGroup container) {
        // Inflates the layout and caches every view that later methods update. The methods that
        // change these views assume initView has already run.
        mView = inflater.inflate(R.layout.fragment_kangaroo_health_real_time_test, container, false);
        cv = (NorvoTixRealtimeMeasureCircleView) mView.findViewById(R.id.cv);
        tv_time = (TextView) mView.findViewById(R.id.tv_time);
        tv_record = (TextView) mView.findViewById(R.id.tv_record);
        ll_start = (LinearLayout) mView.findViewById(R.id.ll_start);
        iv_op = (ImageView) mView.findViewById(R.id.iv_op);
        tv_heart = (TextView) mView.findViewById(R.id.tv_heart);
        realWaveView = (RealWaveView) mView.findViewById(R.id.realWaveView);
        return mView;
    }

    @Override
    public void initEvent() {
        // With no network the click only shows a toast. Otherwise it starts a test when none is
        // running, or asks for confirmation before stopping.
        ll_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "Click button isMeasuring=" + TestManager.getInstance().isTesting());
                if (!NetworkUtils.isNetworkAvailable()) {
                    Toast.makeText(getActivity(), R.string.neterror_check_appversion_fail, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!TestManager.getInstance().isTesting()) {
                    startTest();
                } else {
                    endTestDialog();
                }
            }
        });
    }

    /**
     * Builds the dialog on the UI thread. Confirm calls stopTest and cancel leaves the test
     * running.
     */
    final void endTestDialog() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                android.app.AlertDialog.Builder builder = null;
                builder = new android.app.AlertDialog.Builder(getActivity()); //提示窗
                builder.setMessage(R.string.stopping_recording).setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        stopTest();
                    }
                }).setNegativeButton(R.string.dialog_cancle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
            }
        });
    }

    @Override
    public void startTest() {
        // The start checks run in this order, and each one shows a toast and returns on failure:
        // Bluetooth on, device connected with battery above 0, stored device record complete, no
        // firmware update pending, no test running, no offline test in the home fragment.
        if (!BleManager2.getInstance().isBluetoothEnabled()) {
            //这个轻提示可以单独做一个，要简洁美观
            Toast.makeText(getActivity(), R.string.norvotix_ble_disconnect, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!BleManager2.getInstance().isConnected() || LienBaseApplication.getInstance().getBattery() <= 0) {
            Toast.makeText(getActivity(), R.string.norvotix_ble_disconnect, Toast.LENGTH_SHORT).show();
            Log.d(TAG, "无法开始测量，当前心贴已连接  " + BleManager2.getInstance().isConnected() + ",电量 = " + LienBaseApplication.getInstance().getBattery());
            return;
        }
        // The device record is looked up by the saved BLE address. Name, serial number, firmware
        // version and model must all be non-empty.
        DBFitPatch bleDevice = FitpatchDaoOpe.queryByMac(PrefsHelper.getBleAddress(LienBaseApplication.getApplicationContext()));
        if (bleDevice == null ||
                TextUtils.isEmpty(bleDevice.deviceName) ||
                TextUtils.isEmpty(bleDevice.serialNumber) ||
                TextUtils.isEmpty(bleDevice.firmwareVersion) ||
                TextUtils.isEmpty(bleDevice.model)) {
            Toast.makeText(getActivity(), R.string.norvotix_ble_disconnect, Toast.LENGTH_SHORT).show();
            Log.d(TAG, "无法开始测量，心贴信息未获取  ");
            return;
        }
        if (LienBaseApplication.getInstance().isNeedUpdateFirmWave()) {
            // Both update callbacks are empty, so after an update the user has to press start
            // again.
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
        if (TestManager.getInstance().isTesting()) {
            Toast.makeText(getActivity(), R.string.change_page_forbid, Toast.LENGTH_SHORT).show();
            return;
        }
        if (homeFragment.offlineTestRunning) {
            homeFragment.showOfflineTestingDialog();
            return;
        }
        // Clears any lead-off state and timestamps left by an earlier test and resets the shared
        // EcgTestBase flags, so the new test's first tick does not act on stale values.
        isContinueTest = false;
        fall_off_begin = 0;
        fall_off_end = 0;
        EcgTestBase.running = false;
        is_lead_off = false;
        EcgTestBase.stopped = false;
        // The application lock is taken here and released on start failure, or in onDestroyView
        // unless skipLockReset is set.
        LienBaseApplication.getInstance().setLock(true);
        isOff = LienBaseApplication.getInstance().getAlarmState();
        // Disables the button and spins the loading icon until a callback restores the layout.
        showStartingView();
        realTimeEcgTest = TestManager.getInstance().startRealTimePaceTest(getActivity(), new EcgCallback() {
            @Override
            public void onFailure(EcgRecordResult result) {
                LienBaseApplication.getInstance().setLock(false);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result.code == 2) {
                            Toast.makeText(getActivity(), R.string.ble_connected_fail, Toast.LENGTH_SHORT).show();
                        } else if (result.code == 7) {
                            Toast.makeText(getActivity(), R.string.net_error_mesure_fail, Toast.LENGTH_SHORT).show();
                        }
                        showInitView();
                    }
                });
                LogUtil.saveLog(mClass, String.valueOf(realTimeEcgTest.ecgModel.id), "ECG Record Begin", "fail");
                Log.i(TAG, "开始连续测量失败");
            }

            @Override
            public void onSuccess(EcgRecordResult result) {
                Log.i(TAG, "开始连续测量成功");
                realTimeEcgTest.addDetectHandler(detectHandler);
                showTestingLayout();
                startTimer();
                LogUtil.saveLog(mClass, String.valueOf(realTimeEcgTest.ecgModel.id), "ECG Record Begin", "Success");
            }
        });
    }

    /**
     * Resumes the unfinished record passed in through startRealTimeTest. Compared with startTest
     * it also checks the network, but skips the battery, device-record, running-test and offline
     * checks and does not show the starting view.
     */
    private void continueTest(EcgDataModel model) {
        if (!BleManager2.getInstance().isBluetoothEnabled()) {
            //这个轻提示可以单独做一个，要简洁美观
            Toast.makeText(getActivity(), R.string.norvotix_ble_disconnect, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!BleManager2.getInstance().isConnected()) {
            Toast.makeText(getActivity(), R.string.norvotix_ble_disconnect, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!NetworkUtils.isNetworkAvailable()) {
            Toast.makeText(getActivity(), R.string.neterror_check_appversion_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        if (LienBaseApplication.getInstance().isNeedUpdateFirmWave()) {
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
        // Marks this test as resumed. The reset steps that follow match those in startTest.
        isContinueTest = true;
        // A lead-off flag left from the last test would end the resumed one on its first tick.
        is_lead_off = false;
        fall_off_begin = 0;
        fall_off_end = 0;
        EcgTestBase.running = false;
        EcgTestBase.stopped = false;
        LienBaseApplication.getInstance().setLock(true);
        isOff = LienBaseApplication.getInstance().getAlarmState();
        Log.d(TAG, "Continue test id=" + model.id);
        LogUtil.saveLog(mClass, String.valueOf(model.id), "ECG Record Begin", "Continue unFinish test " + model.id);
        realTimeEcgTest = TestManager.getInstance().startRealTimeTest(getActivity(), new EcgCallback() {
            @Override
            public void onFailure(EcgRecordResult result) {
                LienBaseApplication.getInstance().setLock(false);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result.code == 2) {
                            Toast.makeText(getActivity(), R.string.ble_connected_fail, Toast.LENGTH_SHORT).show();
                        }
                        showInitView();
                    }
                });
                LogUtil.saveLog(mClass, String.valueOf(realTimeEcgTest.ecgModel.id), "ECG Record Begin", "Continue unFinish test fail" + realTimeEcgTest.ecgModel.id);
                Log.i(TAG, "继续连续测量失败");
            }

            @Override
            public void onSuccess(EcgRecordResult result) {
                Log.d(TAG, "继续连续测量成功 id=" + realTimeEcgTest.ecgModel.id);
                LogUtil.saveLog(mClass, String.valueOf(realTimeEcgTest.ecgModel.id), "ECG Record Begin", "Continue unFinish test success" + realTimeEcgTest.ecgModel.id);
                realTimeEcgTest.addDetectHandler(detectHandler);
                showTestingLayout();
                startTimer();
            }
        }, model);
    }

    final void showTestingLayout() {
        // Switches the button to its stop state and starts the wave view drawing from the current
        // test. It runs on the UI thread because callbacks may arrive on other threads.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ll_start.setBackgroundResource(R.drawable.norvotix_bt_login_selector);
                ll_start.setClickable(true);
                iv_op.setImageResource(R.drawable.norvotix_stop_test);
                tv_record.setText(R.string.record_stop);
                realWaveView.startWork(realTimeEcgTest);
                AnimationUtil.stopRotateAnimation(iv_op);
            }
        });
    }

    /**
     * 开始计时
     */
    @Override
    public void startTimer() {
        // Each tick reads the current ECG on the timer thread, then posts the view update, the
        // elapsed time and the lead-off check to the UI thread.
        if (timer == null) {
            timer = new Timer();
            task = new TimerTask() {
                @Override
                public void run() {
                    Ecg ecg = TestManager.getInstance().current.ecg;
                    // A missing ECG gives a heart rate of 0, which is shown as "--".
                    heartRate = ecg != null ? ecg.getAverageHR() : 0;
                    Activity activity = getActivity();
                    // After the fragment is detached the tick is skipped, but the timer keeps
                    // running until stopTimer.
                    if (activity == null) return;
                    //及时给main线程发送消息
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ecg != null) {
                                // While the ECG's cost time is above 8000, the home fragment's
                                // alarm is raised on every tick.
                                if (ecg.getCostTime() > 8000) {
                                    homeFragment.showAlarm();
                                }
                            }
                            // The values -1 and 0 are both shown as "--".
                            if (heartRate == -1 || heartRate == 0) {
                                tv_heart.setText("--");
                            } else {
                                tv_heart.setText(String.valueOf(heartRate));
                            }
                            // Elapsed seconds are measured from the record's begin time: a begin
                            // parsed 90,500 ms ago gives 90. The same value is passed to the test
                            // manager.
                            time = (System.currentTimeMillis() - TimeUtils.parseTime(realTimeEcgTest.ecgModel.timebegin)) / 1000;
                            tv_time.setText(TimeUtils.formatDuration(time));
                            TestManager.getInstance().setTimestamp(time);
                            // If the lead came off at T, the tick at T + 1,800,000 ms or later
                            // clears the flag, marks the base test as stopped and calls stopTest.
                            // The return then ends this runnable.
                            if (is_lead_off == true) {
                                fall_off_end = System.currentTimeMillis();
                                if ((fall_off_end - fall_off_begin) >= off_time) {
                                    Log.e(TAG, "#Ble fall off 30min,finish ecg,fall_off_begin=" + TimeUtils.formatTime(fall_off_begin) +
                                            ",fall_off_end=" + TimeUtils.formatTime(fall_off_end) + ",div=" + (fall_off_end - fall_off_begin) + ",autoClose=" + EcgTestBase.stopped + ",is_lead_off=" + is_lead_off);
                                    LogUtil.saveLog(mClass, String.valueOf(ecg.ecgId), "Ble fall off 30min",
                                            "fall_off_begin=" + TimeUtils.formatTime(fall_off_begin) + ",fall_off_end=" + TimeUtils.formatTime(fall_off_end) + ",div=" + (fall_off_end - fall_off_begin));
                                    is_lead_off = false;
                                    EcgTestBase.stopped = true;
                                    stopTest();
                                    return;
                                }
                            } else {
                                // While the lead is on, each tick resets the stopped flag set by
                                // an earlier lead-off stop.
                                EcgTestBase.stopped = false;
                            }
                        }
                    });
                }
            };
            // The first run is after 1 ms, then once a second. This is fixed-delay scheduling, so
            // a slow tick shifts the ticks after it.
            timer.schedule(task, 1, 1000);
        }
    }

    @Override
    public void stopTimer() {
        // Both the timer and the task are cancelled and set to null so that startTimer can create
        // them again for the next test.
        time = 0;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private void showStartingView() {
        // Changes views directly without posting to the UI thread, so it must be called there, as
        // the click path does.
        ll_start.setBackgroundResource(R.drawable.norvotix_blue_btn_bg_grag);
        iv_op.setImageResource(R.drawable.icon_loading);
        tv_record.setText(R.string.record_begin);
        ll_start.setClickable(false);
        AnimationUtil.startRotateAnimation(iv_op);
    }

    /**
     * 显示
     */
    final void showInitView() {
        // Also runs without posting to the UI thread, which is why the callbacks wrap it in
        // runOnUiThread.
        tv_heart.setText("--");
        tv_time.setText(R.string.init_time);
        ll_start.setBackgroundResource(R.drawable.norvotix_bt_login_selector);
        iv_op.setImageResource(R.drawable.norvotix_start_test);
        tv_record.setText(R.string.record_begin);
        ll_start.setClickable(true);
        AnimationUtil.stopRotateAnimation(iv_op);
    }

    @Override
    public void resetUI() {
        // Also releases the wave view, which showInitView alone leaves untouched.
        showInitView();
        realWaveView.release();
    }

    /**
     * Callers are the stop dialog, the lead-off timeout and CloseMeasureEvent. realTimeEcgTest
     * must be non-null because it is dereferenced right away.
     */
    @Override
    public void stopTest() {
        super.stopTest();
        // Clearing the unfinished model means a later CloseTestEvent will not resume this record.
        PrefsHelper.setSendPackTime(-1);
        homeFragment.unFinishEcgDataModel = null;
        // The detect handler is removed before the stop request, so no alarms fire while the test
        // is closing. Message 102 then goes to the home handler after 100 ms.
        realTimeEcgTest.removeDetectHandler(detectHandler);
        Message message = homeFragment.handler.obtainMessage();
        message.what = 102;
        homeFragment.handler.sendMessageDelayed(message, 100);
        TestManager.getInstance().stopRealTimeTest(new EcgCallback() {
            @Override
            public void onFailure(EcgRecordResult result) {
                LogUtil.saveLog(getClass(), String.valueOf(realTimeEcgTest.ecgModel.id), "ECG Record End", "Close fail");
                Log.e(TAG, "结束连续测量失败 id=" + realTimeEcgTest.ecgModel.id);
                // Code 5 means a sleep quality answer is needed first; the test is then closed in
                // onActivityResult for request code 1. Code 4 resets the view and sets the ring's
                // value to 0.
                if (result.code == 5) {
                    LogUtil.saveLog(mClass, String.valueOf(realTimeEcgTest.ecgModel.id), "ECG Record End", "Select Sleep quality");
                    Intent intent = new Intent(LienBaseApplication.getApplicationContext(), SleepQualityActivity.class);
                    startActivityForResult(intent, 1);
                } else if (result.code == 4) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showInitView();
                            cv.setText(0);
                        }
                    });
                }
            }

            @Override
            public void onSuccess(EcgRecordResult result) {
                LogUtil.saveLog(mClass, String.valueOf(realTimeEcgTest.ecgModel.id), "ECG Record End", "Success");
                Log.d(TAG, "结束连续测量成功 id=" + realTimeEcgTest.ecgModel.id);
                // 6: the record is closed, the test has ended: back to the host
                if (result.code == 6) {
                    EventBus.getDefault().post(new NorvoTixTestEndStatus(1));
                }
            }
        });
    }

    /**
     * Plays the loaded alarm at full left and right volume with priority 1, no loop and normal
     * rate. Nothing plays if the pool was never created.
     */
    public void playSound() {
        if (soundPool != null)
            soundPool.play(loadId, 1, 1, 1, 0, 1);
    }

    @Override
    public void onDestroyView() {
        // Releases the application lock unless UploadState.skipLockReset is set. That flag is
        // cleared here, so it skips only one release.
        super.onDestroyView();
        stopTimer();
        if (realWaveView != null)
            realWaveView.release();
        if(!UploadState.skipLockReset){
            LienBaseApplication.getInstance().setLock(false);
        }else{
            UploadState.skipLockReset = false;
        }
    }

    @Override
    public void onDestroy() {
        // Frees the sound pool. playSound checks for a null pool but not for a released one.
        super.onDestroy();
        if (soundPool != null) {
            soundPool.release();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            LogUtil.saveLog(mClass, String.valueOf(realTimeEcgTest.ecgModel.id), "ECG Record End", "Select Sleep quality finish");
            TestManager.getInstance().current.closeTest(new EcgCallback() {
                @Override
                public void onFailure(EcgRecordResult result) {
                    Log.i(TAG, "结束失败");
                    LogUtil.saveLog(mClass, String.valueOf(realTimeEcgTest.ecgModel.id), "ECG Record End", "CloseEcgRecord fail");
                }

                @Override
                public void onSuccess(EcgRecordResult result) {
                    Log.i(TAG, "结束成功");
                    LogUtil.saveLog(mClass, String.valueOf(realTimeEcgTest.ecgModel.id), "ECG Record End", "CloseEcgRecord success");
                    if (result.code == 6) {
                        EventBus.getDefault().post(new NorvoTixTestEndStatus(1));
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Registering in onResume and unregistering in onPause means the two subscribers below
        // receive events only while the fragment is resumed.
        super.onResume();
        Log.i(TAG, "Resume");
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventMain(CloseTestEvent event) {
        Log.i(TAG, "Receive EcgEvent " + event.type);
        EcgDataModel model = homeFragment.unFinishEcgDataModel;
        if (model != null && model.type.shortValue() == 1) {
            LogUtil.saveLog(mClass, null, "Receive EcgEvent to continue real time test", "");
            Log.d(TAG, "UnFinish record  " + homeFragment.unFinishEcgDataModel.toString());
            continueTest(homeFragment.unFinishEcgDataModel);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventMain(CloseMeasureEvent event) {
        if (event.type == 1) {
            LogUtil.saveLog(mClass, null, "Receive CloseMeasureEvent", "close ecg");
            Log.e(TAG, "Receive CloseMeasureEvent and close ecg");
            stopTest();
        }

    }
}
