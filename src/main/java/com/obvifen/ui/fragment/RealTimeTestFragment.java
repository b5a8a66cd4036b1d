/*
 * Runs the home screen's continuous ECG recording: the ll_start button starts or stops a test
 * through TestManager, and a CloseTestEvent resumes an unfinished real-time record. When a start
 * or resume succeeds, detectHandler is attached to the RealTimeEcgTest, the wave view starts, and
 * a one-second Timer refreshes heart rate and elapsed time. detectHandler turns detected events
 * into alarm sounds and messages on the parent HomeFragment's handler. It also tracks lead-off
 * through the static is_lead_off flag and the fall_off times, and the timer reads these to end the
 * test after off_time milliseconds of lead-off. Stopping detaches the handler and asks TestManager
 * to stop, which can lead through SleepQualityActivity before onActivityResult closes the record.
 */
package com.obvifen.ui.fragment;

import android.app.Activity;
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

import com.mivatia.ecg.DetectHandler;
import com.mivatia.ecg.Ecg;
import com.mivatia.ecg.EventInfo;
import com.mivatia.ecg.QrsInfo;
import com.mivatia.ecg.StatisticElement;
import com.mivatia.ecg.TrendElement;
import com.obvifen.R;
import com.obvifen.ble.BleManager2;
import com.obvifen.event.CloseMeasureEvent;
import com.obvifen.event.CloseTestEvent;
import com.obvifen.ecg.measure.EcgCallback;
import com.obvifen.ecg.measure.EcgTestBase;
import com.obvifen.ecg.measure.RealTimeEcgTest;
import com.obvifen.ecg.measure.TestManager;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.model.EcgDataModel;
import com.obvifen.ui.activity.SleepQualityActivity;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.ui.component.RealWaveView;
import com.obvifen.ui.component.RealtimeMeasureCircleView;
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

public class RealTimeTestFragment extends BaseTestFragment {
    public static final String TAG = "RealTimeTestFragment";

    private View mView;
    /**
     * Passed as the class argument to every LogUtil.saveLog call in this fragment except the
     * close-failure path, which uses getClass().
     */
    public Class mClass = RealTimeTestFragment.class;

    /**
     * Only stored by setHandler; the event and stop paths post their messages to
     * homeFragment.handler instead.
     */
    private Handler mHandler;
    private RealtimeMeasureCircleView cv;
    private SoundPool soundPool;
    /**
     * Sound id returned by SoundPool.load in initSoundPool; playSound plays this id.
     */
    private int loadId;

    TextView tv_time, tv_record, tv_heart;
    LinearLayout ll_start;
    RealWaveView realWaveView;
    ImageView iv_op;

    /**
     * Set by startTest and continueTest from TestManager's return value; the callbacks, timer and
     * stopTest all read ecgModel from it, so it must be assigned before any of them run.
     */
    RealTimeEcgTest realTimeEcgTest;
    TimerTask task;
    Timer timer;


    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    long time = 0;
    /**
     * True when the current test resumed an unfinished record through continueTest, and reset to
     * false by startTest.
     */
    private boolean isContinueTest = false;
    //导联是否脱落
    protected static volatile boolean is_lead_off = false;
    long fall_off_begin;//导联脱落开始时记录时间
    long fall_off_end;//导联脱落期间每次计时更新
    /**
     * Written on the Timer thread and read in the runnable it posts to the UI thread.
     */
    int heartRate;

    @Override
    public View initView(LayoutInflater inflater, @Nullable ViewGroup container) {
        // Inflated without attaching to container; the returned view is also kept in mView.
        mView = inflater.inflate(R.layout.fragment_measure_real_time, container, false);
        cv = mView.findViewById(R.id.cv);
        tv_time = mView.findViewById(R.id.tv_time);
        tv_record = mView.findViewById(R.id.tv_record);
        ll_start = mView.findViewById(R.id.ll_start);
        iv_op = mView.findViewById(R.id.iv_op);
        tv_heart = mView.findViewById(R.id.tv_heart);
        realWaveView = mView.findViewById(R.id.realWaveView);
        return mView;
    }

    @Override
    public void onLazyLoad() {
        Log.i(TAG, "onLazyLoad");
        // homeFragment must be set here before any click, event or detection callback uses it,
        // since all of them dereference it.
        homeFragment = ((HomeFragment) this.getParentFragment());
        initSoundPool();
    }

    /**
     * 连续测量继续测量
     *
     * @param ecgDataModel
     */
    private void continueTest(EcgDataModel ecgDataModel) {
        // Each failed precondition shows a toast or dialog and returns before any test state
        // changes.
        if (!BleManager2.getInstance().isBluetoothEnabled()) {
            Toast.makeText(getActivity(), R.string.ble_disconnect, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!BleManager2.getInstance().isConnected()) {
            Toast.makeText(getActivity(), R.string.ble_disconnect, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!NetworkUtils.isNetworkAvailable()) {
            Toast.makeText(getActivity(), R.string.neterror_check_appversion_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        // When a firmware update is pending, only the update dialog is shown and the resume is
        // abandoned.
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
        // Resuming resets the lead-off times and static test flags the same way startTest does.
        // is_lead_off is cleared too, so a stale flag cannot end the resumed test early.
        isContinueTest = true;
        is_lead_off = false;
        fall_off_begin = 0;
        fall_off_end = 0;
        EcgTestBase.running = false;
        EcgTestBase.stopped = false;
        LienBaseApplication.getInstance().setLock(true);
        // The alarm settings are captured at resume time; onDetectEventBegin indexes this array
        // for every event during the test.
        isOff = LienBaseApplication.getInstance().getAlarmState();

        Log.d(TAG, "Continue test id=" + ecgDataModel.id);
        LogUtil.saveLog(mClass, String.valueOf(ecgDataModel.id), "ECG Record Begin", "Continue unFinish test " + ecgDataModel.id);

        // Unlike startTest, this path passes the unfinished record to startRealTimeTest so the
        // session continues that record rather than starting a new one.
        realTimeEcgTest = TestManager.getInstance().startRealTimeTest(getActivity(), new EcgCallback() {
            @Override
            public void onSuccess(EcgRecordResult result) {
                Log.d(TAG, "继续连续测量成功 id=" + realTimeEcgTest.ecgModel.id);
                LogUtil.saveLog(mClass, String.valueOf(realTimeEcgTest.ecgModel.id), "ECG Record Begin", "Continue unFinish test success" + realTimeEcgTest.ecgModel.id);
                realTimeEcgTest.addDetectHandler(detectHandler);
                //跳转到测试界面，开始计时
                showTestingLayout();

                startTimer();
            }

            @Override
            public void onFailure(EcgRecordResult result) {
                // The lock set before the resume is released when the resume fails, so a failure
                // leaves it as it was before the attempt.
                LienBaseApplication.getInstance().setLock(false);
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Only result code 2 gets its own toast; every failure returns the button
                        // to its initial state.
                        if (result.code == 2) {
                            Toast.makeText(getActivity(), R.string.ble_connected_fail, Toast.LENGTH_SHORT).show();
                        }
                        showInitView();
                    }
                });
                LogUtil.saveLog(mClass, String.valueOf(realTimeEcgTest.ecgModel.id), "ECG Record Begin",
                        "Continue unFinish test fail" + realTimeEcgTest.ecgModel.id);
                Log.i(TAG, "继续连续测量失败");
            }
        }, ecgDataModel);
    }

    private void initSoundPool() {
        // Allows up to 10 simultaneous streams on the music stream; the last argument is the
        // sample-rate quality hint.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
        loadId = soundPool.load(getContext(), R.raw.event_alarm, 1);
    }

    /**
     * 显示初始状态下的布局
     */
    final void showInitView() {
        // Restores the idle state: placeholder heart rate, initial time text, start icon and
        // label, clickable button, and no spinner.
        tv_heart.setText("--");
        tv_time.setText(R.string.init_time);
        ll_start.setBackgroundResource(R.drawable.bt_login_selector);
        iv_op.setImageResource(R.drawable.begin_record);
        tv_record.setText(R.string.record_begin);
        ll_start.setClickable(true);
        AnimationUtil.stopRotateAnimation(iv_op);//停止动画
    }

    /**
     * 显示正在开始测试时的布局
     */
    private void showStartingView() {
        ll_start.setBackgroundResource(R.drawable.bt_normal);
        iv_op.setImageResource(R.drawable.icon_loading);
        tv_record.setText(R.string.record_begin);
        // The button is unclickable while starting, so a second tap cannot issue a second start
        // before the callback returns.
        ll_start.setClickable(false);
        AnimationUtil.startRotateAnimation(iv_op);
    }

    /**
     * 跳转到测试中界面
     */
    final void showTestingLayout() {
        // Posted to the UI thread because it is called from TestManager callbacks, which may not
        // run on the main thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ll_start.setBackgroundResource(R.drawable.bt_login_selector);
                ll_start.setClickable(true);
                iv_op.setImageResource(R.drawable.icon_pause);
                tv_record.setText(R.string.record_stop);
                // The wave view is bound to the running test here, so it needs realTimeEcgTest to
                // have been assigned by the start call.
                realWaveView.startWork(realTimeEcgTest);
                AnimationUtil.stopRotateAnimation(iv_op);
            }
        });
    }


    @Override
    public void initEvent() {
        ll_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "Click button isMeasuring=" + TestManager.getInstance().isTesting());
                // The network check comes first, so with no network the button neither starts nor
                // stops a test.
                if (!NetworkUtils.isNetworkAvailable()) {
                    Toast.makeText(getActivity(), R.string.neterror_check_appversion_fail, Toast.LENGTH_SHORT).show();
                    return;
                }
                // TestManager's global testing flag decides the action, so the same button toggles
                // between start and stop.
                if (!TestManager.getInstance().isTesting()) {
                    startTest();
                } else {
                    Log.i(TAG, "Stop test test time=" + time);
                    stopTest();
                }
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the SleepQualityActivity launch in stopTest; the record is closed
        // whatever resultCode the activity returned.
        if (requestCode == 1) {
            LogUtil.saveLog(mClass, String.valueOf(realTimeEcgTest.ecgModel.id), "ECG Record End", "Select Sleep quality finish");
            TestManager.getInstance().current.closeTest(new EcgCallback() {
                @Override
                public void onSuccess(EcgRecordResult result) {
                    Log.i(TAG, "结束成功");
                    LogUtil.saveLog(mClass, String.valueOf(realTimeEcgTest.ecgModel.id), "ECG Record End", "CloseEcgRecord success");
                }

                @Override
                public void onFailure(EcgRecordResult result) {
                    Log.i(TAG, "结束失败");
                    LogUtil.saveLog(mClass, String.valueOf(realTimeEcgTest.ecgModel.id), "ECG Record End", "CloseEcgRecord fail");
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (soundPool != null)
            soundPool.release();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "Resume");
        // Registration in onResume is paired with unregistration in onPause; EventBus rejects
        // registering the same subscriber twice, so the two must stay balanced.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventMain(CloseTestEvent event) {
        Log.i(TAG, "Receive EcgEvent " + event.value);
        //如果有未完成的实时测量记录，需要继续测试
        if (homeFragment.unFinishEcgDataModel != null && homeFragment.unFinishEcgDataModel.type == 1) {
            LogUtil.saveLog(mClass, null, "Receive EcgEvent to continue real time test", "");
            Log.d(TAG, "UnFinish record  " + homeFragment.unFinishEcgDataModel.toString());
            continueTest(homeFragment.unFinishEcgDataModel);
        }
    }


    /**
     * 收到关闭测量事件后结束测量
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventMain(CloseMeasureEvent event) {
        // Only type 1 (this test) closes it, as in the SDK's copy; 11/12 answer the patch info save.
        if (event.type != 1) {
            return;
        }
        LogUtil.saveLog(mClass, null, "Receive CloseMeasureEvent", "close ecg");
        Log.e(TAG, "Receive CloseMeasureEvent and close ecg");
        stopTest();
    }

    @Override
    public void startTimer() {
        // A new Timer is built only when none exists; stopTimer nulls both fields so the next
        // start creates a fresh one.
        if (timer == null) {
            timer = new Timer();
            task = new TimerTask() {
                @Override
                public void run() {
                    // Read on the Timer's background thread each tick; the ecg object can be null,
                    // in which case the heart rate shown falls back to 0.
                    Ecg ecg = TestManager.getInstance().current.ecg;
                    heartRate = ecg != null ? ecg.getAverageHR() : 0;
                    // Returns without updating when the fragment is no longer attached to an
                    // activity, since there is no UI thread to post to.
                    Activity activity = getActivity();
                    if (activity == null)
                        return;
                    activity.runOnUiThread(new Runnable() {
                        public void run() {

                            //数据处理耗时超过8秒时提示
                            if (ecg != null) {
                                // Cost time is in milliseconds; a value of 9000 exceeds 8000 and
                                // shows the parent's alarm, and that repeats on every tick while
                                // it stays above.
                                long costTime = ecg.getCostTime();
                                if (costTime > 8000) {
                                    homeFragment.showAlarm();
                                }
                            }


                            // Both -1 and 0 are treated as no reading and display "--".
                            if (heartRate != -1 && heartRate != 0) {
                                tv_heart.setText(String.valueOf(heartRate));
                            } else {
                                tv_heart.setText("--");
                            }
                            // Elapsed seconds since the record's start time, not since the timer
                            // started, so a resumed record continues its count; for a start 90500
                            // ms ago this gives 90.
                            time = (System.currentTimeMillis() - TimeUtils.parseTime(realTimeEcgTest.ecgModel.timebegin)) / 1000;
                            tv_time.setText(TimeUtils.formatDuration(time));
                            // The elapsed seconds are pushed to TestManager on every tick as well
                            // as shown on screen.
                            TestManager.getInstance().setTimestamp(time);
                            if (is_lead_off) {//导联脱落中
                                fall_off_end = System.currentTimeMillis();
                                // fall_off_end is refreshed each tick, so with off_time 1800000
                                // the test ends on the first tick at least 30 minutes after
                                // fall_off_begin.
                                if (fall_off_end - fall_off_begin >= off_time) {
                                    Log.e(TAG, "#Ble fall off 30min,finish ecg" + ",fall_off_begin=" + TimeUtils.formatTime(fall_off_begin) + ",fall_off_end=" + TimeUtils.formatTime(fall_off_end) + ",div=" + (fall_off_end - fall_off_begin) + ",autoClose=" + EcgTestBase.stopped + ",is_lead_off=" + is_lead_off);
                                    LogUtil.saveLog(mClass, String.valueOf(ecg.ecgId), "Ble fall off 30min",
                                            "fall_off_begin=" + TimeUtils.formatTime(fall_off_begin) + ",fall_off_end=" + TimeUtils.formatTime(fall_off_end) + ",div=" + (fall_off_end - fall_off_begin));
                                    // The flag is cleared and stopped is set before stopTest, so
                                    // later ticks do not call stopTest again and the stop is
                                    // marked as automatic.
                                    is_lead_off = false;
                                    EcgTestBase.stopped = true;
                                    //导联脱离超过30min，关闭报告
                                    stopTest();
                                }
                            } else {//导联正常
                                // While leads are attached, stopped is reset to false on each
                                // tick.
                                EcgTestBase.stopped = false;
                            }
                        }
                    });

                }
            };
            // The first run comes after 1 ms, then one run every 1000 ms on the Timer's own
            // thread.
            timer.schedule(task, 1, 1000); //延时1ms，然后每隔1000ms
        }
    }

    @Override
    public void stopTest() {
        // The parent's stop runs first, then local state is cleared before the asynchronous stop
        // request.
        super.stopTest();
        PrefsHelper.setSendPackTime(-1);
        // Clearing the unfinished record means a later CloseTestEvent will not resume this test.
        homeFragment.unFinishEcgDataModel = null;
        //停止测试
        realTimeEcgTest.removeDetectHandler(detectHandler);
        // Message 102 goes to the parent's handler 100 ms after the stop starts, whether or not
        // the stop succeeds.
        Message message = homeFragment.handler.obtainMessage();
        message.what = 102;
        homeFragment.handler.sendMessageDelayed(message, 100);
        TestManager.getInstance().stopRealTimeTest(new EcgCallback() {
            @Override
            public void onSuccess(EcgRecordResult result) {
                LogUtil.saveLog(mClass, String.valueOf(realTimeEcgTest.ecgModel.id), "ECG Record End", "Success");
                Log.d(TAG, "结束连续测量成功 id=" + realTimeEcgTest.ecgModel.id);
            }

            @Override
            public void onFailure(EcgRecordResult result) {
                LogUtil.saveLog(getClass(), String.valueOf(realTimeEcgTest.ecgModel.id), "ECG Record End", "Close fail");
                Log.e(TAG, "结束连续测量失败 id=" + realTimeEcgTest.ecgModel.id);
                // Close result 5 opens SleepQualityActivity with request code 1. onActivityResult
                // then finishes the close. Code 4 resets the view on the UI thread.
                if (result.code == 5) {
                    LogUtil.saveLog(mClass, String.valueOf(realTimeEcgTest.ecgModel.id), "ECG Record End", "Select Sleep quality");
                    Intent intent = new Intent(LienBaseApplication.getApplicationContext(), SleepQualityActivity.class);
                    startActivityForResult(intent, 1);
                } else if (result.code == 4) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showInitView();
                        }
                    });
                }
            }
        });
    }


    @Override
    public void stopTimer() {
        // Resets the elapsed-time counter as well as cancelling both the Timer and its task.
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


    /**
     * Alarm-state array captured at start or resume; in the VIP branch indexes reach 22, so at
     * least 23 entries are needed.
     */
    boolean[] isOff;
    /**
     * 1800000 ms is 30 minutes; it is public static, so every instance reads the same value.
     */
    public static int off_time = 1800000;//导联脱落持续超过此时长（毫秒）则自动结束测量

    //事件检测处理
    DetectHandler detectHandler = new DetectHandler() {
        @Override
        public void onGetTotalStatistic(StatisticElement statistic) {
            // Logs the whole-record statistic; the other trend, histogram, QRS and interval
            // callbacks are left empty.
            Log.e("   ", statistic.toString());
        }

        @Override
        public void onDetectQRS(QrsInfo qrs) {
        }

        // Maps an event type to an alarm-settings slot and decides whether to raise an alarm,
        // using a different table for VIP and non-VIP users; for example a VIP event of type 21
        // uses slot 19 and alarms only if isOff[19] is true, while a non-VIP type 18 uses slot 4.
        @Override
        public void onDetectEventBegin(EventInfo event) {
            String content = EcgTextUtils.getAbnormalText(getContext(), (short) event.eventType);
            Log.d("Alarm", "Receive event " + content + ",type=" + event.eventType);
            // Stays -1 for event types that alarm without a mapped slot, and that -1 is passed
            // unchanged to isVoiceEnabled.
            int index = -1;
            boolean IS_VIP = PrefsHelper.isVip(LienBaseApplication.getApplicationContext());
            boolean hasAlarm = false;
            if (IS_VIP) {
                // For VIP users, types 1 and 2 always alarm regardless of the captured alarm
                // state; every other mapped type alarms only when its isOff entry is true.
                if (event.eventType == 1) {
                    index = 0;
                    hasAlarm = true;
                } else if (event.eventType == 2) {
                    index = 1;
                    hasAlarm = true;
                } else if (event.eventType == 3) {
                    if (isOff[4]) {
                        hasAlarm = true;
                    }
                    index = 4;
                } else if (event.eventType == 4) {
                    if (isOff[5]) {
                        hasAlarm = true;
                    }
                    index = 5;
                } else if (event.eventType == 7) {
                    if (isOff[6]) {
                        hasAlarm = true;
                    }
                    index = 6;
                } else if (event.eventType == 8) {
                    if (isOff[7]) {
                        hasAlarm = true;
                    }
                    index = 7;
                } else if (event.eventType == 9 || event.eventType == 10) {
                    if (isOff[8]) {
                        hasAlarm = true;
                    }
                    index = 8;
                } else if (event.eventType == 11 || event.eventType == 12 || event.eventType == 13) {
                    if (isOff[9]) {
                        hasAlarm = true;
                    }
                    index = 9;
                } else if (event.eventType == 14) {
                    if (isOff[10]) {
                        hasAlarm = true;
                    }
                    index = 10;
                } else if (event.eventType == 16) {
                    if (isOff[11]) {
                        hasAlarm = true;
                    }
                    index = 11;
                } else if (event.eventType == 17) {
                    if (isOff[12]) {
                        hasAlarm = true;
                    }
                    index = 12;
                } else if (event.eventType == 18) {
                    if (isOff[13]) {
                        hasAlarm = true;
                    }
                    index = 13;
                } else if (event.eventType == 19) {
                    if (isOff[16]) {
                        hasAlarm = true;
                    }
                    index = 16;
                } else if (event.eventType == 20) {
                    if (isOff[20]) {
                        hasAlarm = true;
                    }
                    index = 20;
                } else if (event.eventType == 21) {
                    if (isOff[19]) {
                        hasAlarm = true;
                    }
                    index = 19;
                } else if (event.eventType == 22) {
                    if (isOff[17]) {
                        hasAlarm = true;
                    }
                    index = 17;
                } else if (event.eventType == 23) {
                    if (isOff[2]) {
                        hasAlarm = true;
                    }
                    index = 2;
                } else if (event.eventType == 24) {
                    if (isOff[3]) {
                        hasAlarm = true;
                    }
                    index = 3;
                } else if (event.eventType == 25) {
                    if (isOff[14]) {
                        hasAlarm = true;
                    }
                    index = 14;
                } else if (event.eventType == 26) {
                    if (isOff[15]) {
                        hasAlarm = true;
                    }
                    index = 15;
                } else if (event.eventType == 32) {
                    if (isOff[18]) {
                        hasAlarm = true;
                    }
                    index = 18;
                } else if (event.eventType == 33) {
                    if (isOff[21]) {
                        hasAlarm = true;
                    }
                    index = 21;
                } else if (event.eventType == 34) {
                    if (isOff[22]) {
                        hasAlarm = true;
                    }
                    index = 22;
                } else if (event.eventType != 50) {//其他事件（含导联脱落）直接处理，50不处理
                    hasAlarm = true;
                }
            } else {
                // In the non-VIP table only types 48 and 51 alarm without a slot; any type not
                // listed raises no alarm.
                if (event.eventType == 23) {
                    if (isOff[0]) {
                        hasAlarm = true;
                    }
                    index = 0;
                } else if (event.eventType == 24) {
                    if (isOff[1]) {
                        hasAlarm = true;
                    }
                    index = 1;
                } else if (event.eventType == 25) {
                    if (isOff[2]) {
                        hasAlarm = true;
                    }
                    index = 2;
                } else if (event.eventType == 26) {
                    if (isOff[3]) {
                        hasAlarm = true;
                    }
                    index = 3;
                } else if (event.eventType == 48) {//导联脱落
                    hasAlarm = true;
                } else if (event.eventType == 51) {
                    hasAlarm = true;
                } else if (event.eventType == 18) {
                    if (isOff[4]) {
                        hasAlarm = true;
                    }
                    index = 4;
                } else if (event.eventType == 19) {
                    if (isOff[5]) {
                        hasAlarm = true;
                    }
                    index = 5;
                } else if (event.eventType == 22) {
                    if (isOff[6]) {
                        hasAlarm = true;
                    }
                    index = 6;
                }
            }
            if (hasAlarm) {
                // The sound depends on the voice setting for the chosen slot; the visual message
                // below is sent regardless of it.
                boolean isOpen = AlarmUtils.isVoiceEnabled(LienBaseApplication.getInstance().getAlarmSettingModel(), index);
                Log.d("Alarm", "Broadcast event begin " + event.eventType + content + ",isOpen=" + isOpen);
                // Types above 34, such as 48 and 51, never play the sound even when the setting is
                // open.
                if (event.eventType <= 34 && isOpen) {
                    Log.i(TAG, "Play sound " + event.eventType + " -- " + content);
                    playSound();
                }
                //导联脱落事件开始，记录时间
                if (event.eventType == 48) {//导联脱落
                    Log.i("Alarm", "发送 导联脱落begin");
                    // Lead-off is only tracked while the patch is connected; otherwise
                    // fall_off_begin keeps its previous value and the timer never counts the
                    // period.
                    if (BleManager2.getInstance().isConnected()) {
                        is_lead_off = true;
                        fall_off_begin = System.currentTimeMillis();
                    }
                    Log.e(TAG, "Ble fall off begin fall_off_begin=" + fall_off_begin + "Current Thread is " + Thread.currentThread().getName() + ",is_lead_off=" + is_lead_off);
                    LogUtil.saveLog(mClass, null, "fall off begin is_lead_off=" + is_lead_off, "fall_off_begin=" + TimeUtils.formatTime(fall_off_begin));
                } else {
                    // Message 100 carries the event text to the parent's handler after 100 ms;
                    // lead-off events take the other branch and send no message.
                    Message message = homeFragment.handler.obtainMessage();
                    message.what = 100;
                    message.obj = content;
                    homeFragment.handler.sendMessageDelayed(message, 100);
                }
            }
        }

        @Override
        public void onDetectEventEnd(EventInfo event) {
            try {
                String content = EcgTextUtils.getAbnormalText(getContext(), (short) event.eventType);
                Log.d("Alarm", "Broadcast event end " + content);

                // Every end event, lead-off included, posts message 101 with its text after 3000
                // ms, before any sleep below.
                Message message = homeFragment.handler.obtainMessage();
                message.what = 101;
                message.obj = content;
                homeFragment.handler.sendMessageDelayed(message, 3000);

                // For these types the callback thread blocks for one second after posting; an
                // interrupt only prints the stack trace and processing continues.
                if (event.eventType == 1 || event.eventType == 18 || event.eventType == 19 || event.eventType == 7 || event.eventType == 11 || event.eventType == 22 || event.eventType == 13 || event.eventType == 20) {
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Ending lead-off clears the flag and sets both times to now, so the next lead-off
            // period starts counting from zero.
            if (event.eventType == 48) {//导联脱落
                is_lead_off = false;
                fall_off_begin = System.currentTimeMillis();
                fall_off_end = fall_off_begin;
                Log.e(TAG, "Ble fall off end,Current Thread is " + Thread.currentThread().getName() + ",is_lead_off=" + is_lead_off);
                LogUtil.saveLog(mClass, null, "fall off end,is_lead_off=" + is_lead_off, "fall_off_begin=" + TimeUtils.formatTime(fall_off_begin));
            }
        }

        @Override
        public void onGetTrend(TrendElement trend) {
        }

        @Override
        public void onGetTotalHRHist(TrendElement.StrHRhist trend) {
        }

        @Override
        public void onGetIntervalStatistic(StatisticElement statistic) {
        }
    };

    public void playSound() {
        if (soundPool != null) {
            // Plays the loaded sound at full left and right volume, priority 1, no loop, normal
            // rate.
            soundPool.play(loadId, 1, 1, 1, 0, 1);
        }
    }

    @Override
    public void resetUI() {
        // Returns the controls to idle and releases the wave view bound in showTestingLayout.
        showInitView();
        realWaveView.release();
    }

    @Override
    public void startTest() {
        if (!BleManager2.getInstance().isBluetoothEnabled()) {
            //未打开蓝牙，弹出提示 -- 蓝牙已断开
            Toast.makeText(getActivity(), R.string.ble_disconnect, Toast.LENGTH_SHORT).show();
            return;
        }
        // A patch that is connected but reports a battery of 0 is refused with the same disconnect
        // toast as no connection.
        if (BleManager2.getInstance().isConnected() && LienBaseApplication.getInstance().getBattery() > 0) {
            DBFitPatch fitPatch = FitpatchDaoOpe.queryByMac(PrefsHelper.getBleAddress(LienBaseApplication.getApplicationContext()));
            //心贴信息未获取，不允许测量
            if (fitPatch == null || TextUtils.isEmpty(fitPatch.deviceName) || TextUtils.isEmpty(fitPatch.serialNumber) || TextUtils.isEmpty(fitPatch.firmwareVersion) || TextUtils.isEmpty(fitPatch.model)) {
                Toast.makeText(getActivity(), R.string.ble_disconnect, Toast.LENGTH_SHORT).show();
                Log.d(TAG, "无法开始测量，心贴信息未获取  ");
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
            //已有测量进行中，不允许开始
            if (TestManager.getInstance().isTesting()) {
                Toast.makeText(getActivity(), R.string.change_page_forbid, Toast.LENGTH_SHORT).show();
                return;
            }
            //后台普通测量不能开启实时测量
            if (homeFragment.offlineTestRunning) {
                homeFragment.showOfflineTestingDialog();
                return;
            }
            // State is reset only after every precondition passes, so a refused start leaves the
            // previous values untouched.
            isContinueTest = false;
            fall_off_begin = 0;
            fall_off_end = 0;
            EcgTestBase.running = false;
            is_lead_off = false;
            EcgTestBase.stopped = false;
            LienBaseApplication.getInstance().setLock(true);
            isOff = LienBaseApplication.getInstance().getAlarmState();
            showStartingView();
            // This path starts a new record through startRealTimePaceTest, unlike continueTest,
            // which resumes an existing one.
            realTimeEcgTest = TestManager.getInstance().startRealTimePaceTest(getActivity(), new EcgCallback() {
                public void onSuccess(EcgRecordResult result) {
                    Log.i(TAG, "开始连续测量成功");
                    realTimeEcgTest.addDetectHandler(detectHandler);
                    //跳转到测试界面，开始计时
                    showTestingLayout();
                    //读取时间，并计时
                    startTimer();
                    LogUtil.saveLog(mClass, String.valueOf(realTimeEcgTest.ecgModel.id), "ECG Record Begin", "Success");
                }

                public void onFailure(EcgRecordResult result) {
                    LienBaseApplication.getInstance().setLock(false);
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // Code 2 and code 7 each get their own toast; every failure returns
                            // the button to idle and releases the lock taken above.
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
            });

        } else {
            //心贴未连接或电量为0，提示 -- 蓝牙已断开
            Toast.makeText(getActivity(), R.string.ble_disconnect, Toast.LENGTH_SHORT).show();
            Log.d(TAG, "无法开始测量，当前心贴已连接  " + BleManager2.getInstance().isConnected() + ",电量 = " + LienBaseApplication.getInstance().getBattery());
        }
    }
}
