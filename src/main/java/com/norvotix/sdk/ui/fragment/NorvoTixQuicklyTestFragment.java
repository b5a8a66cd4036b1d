/*
 * Runs a short timed ECG recording screen, with a button that starts a device test through
 * TestManager or stops the one it reports as running. Before starting, it checks Bluetooth,
 * battery, the stored patch record, the network, pending firmware, existing tests and the home
 * fragment's offline test, then sets the application lock. On a successful start it shows the live
 * waveform and runs a one-second Timer. Each tick reads the current average heart rate, updates
 * the ring and remaining time on the UI thread, and calls stopTest when the countdown runs out.
 * EventBus registration in initView is paired with unregistering and releasing the lock in
 * onDestroyView.
 */
package com.norvotix.sdk.ui.fragment;

import android.content.Intent;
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
import com.norvotix.sdk.ui.view.NorvoTixFastMeasureCircleView;
import com.mivatia.ecg.Ecg;
import com.obvifen.R;
import com.obvifen.ble.BleManager2;
import com.obvifen.event.CloseMeasureEvent;
import com.obvifen.ecg.measure.EcgCallback;
import com.obvifen.ecg.measure.OfflineEcgTest2;
import com.obvifen.ecg.measure.TestManager;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.ui.component.RealWaveView;
import com.obvifen.utils.AnimationUtil;
import com.obvifen.utils.FirmwareUpdateUtil;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.NetworkUtils;
import com.obvifen.utils.PrefsHelper;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NorvoTixQuicklyTestFragment extends NorvoTixBaseTestFragment {
    public static final String TAG = "QuicklyTestFragment";
    NorvoTixFastMeasureCircleView cv;
    /**
     * Set from the return value of startDeviceTest; the logging in every EcgCallback below reads
     * its ecgModel.id.
     */
    OfflineEcgTest2 quickEcgTest;
    TextView tv_heart, tv_time, tv_record;
    LinearLayout ll_start;
    ImageView iv_op;
    RealWaveView realWaveView;
    private View mView;
    Class mClass = NorvoTixQuicklyTestFragment.class;

    long time = 0;//当前进度条上显示的时间
    Timer timer;
    TimerTask task;
    /**
     * Seconds elapsed in the current recording, counted up by the timer; it drives the ring and is
     * handed to TestManager as the timestamp.
     */
    int progress = 0;
    /**
     * Written on the Timer thread and read inside the runnable posted to the UI thread.
     */
    int heartRate;
    public NorvoTixQuicklyTestFragment() {
        time = 0;
        // startTimer replaces this Timer with a new one, so this instance is only used if
        // stopTimer runs first.
        timer = new Timer();
        progress = 0;
    }

    @Override
    public void initEvent() {
        // The branch follows TestManager's global testing flag, not any state kept in this
        // fragment.
        ll_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


//                如果正在测量，点击后结束测量
               if (!TestManager.getInstance().isTesting())
                    startTest();
                else {
                    Log.i(TAG, "Stop test test time=" + time);
                    stopTest();
                }
            }
        });
    }

    @Override
    public View initView(LayoutInflater inflater, @Nullable ViewGroup container) {
        mView = inflater.inflate(R.layout.fragment_kangaroo_health_quickly_test, container, false);
        cv = (NorvoTixFastMeasureCircleView) mView.findViewById(R.id.cv);
        tv_time = (TextView) mView.findViewById(R.id.tv_time);
        tv_record = (TextView) mView.findViewById(R.id.tv_record);
        ll_start = (LinearLayout) mView.findViewById(R.id.ll_start);
        iv_op = (ImageView) mView.findViewById(R.id.iv_op);
        tv_heart = (TextView) mView.findViewById(R.id.tv_heart);
        realWaveView = (RealWaveView) mView.findViewById(R.id.realWaveView);
        // The ring starts empty with a maximum of 300, while the timer later draws it against a
        // maximum of 30.
        cv.setProgress(0, 300);
        // EventBus throws if a subscriber registers twice, so the check matters when the view is
        // inflated again for the same fragment.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        return mView;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 1, the current TestManager test is closed and the outcome is only
        // logged; the UI is not changed here.
        if (requestCode == 1) {
            LogUtil.saveLog(mClass, String.valueOf(quickEcgTest.ecgModel.id), "ECG Record End",
                    "Select Sleep quality finish");
            TestManager.getInstance().current.closeTest(new EcgCallback(){
                @Override
                public void onSuccess(EcgRecordResult result) {
                    LogUtil.saveLog(mClass, String.valueOf(quickEcgTest.ecgModel.id), "ECG Record End", "CloseEcgRecord success");
                    Log.i(TAG, "结束成功");
                }

                @Override
                public void onFailure(EcgRecordResult result) {
                    LogUtil.saveLog(mClass, String.valueOf(quickEcgTest.ecgModel.id), "ECG Record End", "CloseEcgRecord fail");
                    Log.i(TAG, "结束失败");
                }
            });
        }
    }

    @Override
    public void onLazyLoad() {
        Log.i(TAG, "onLazyLoad");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopTimer();
        if (realWaveView != null) {
            realWaveView.release();
        }
        // Clears the lock set when a test starts, so leaving the screen never leaves it held.
        LienBaseApplication.getInstance().setLock(false);
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventMain(CloseMeasureEvent event) {
        // Only type 2 ends the recording; other types are ignored. ThreadMode.MAIN delivers it on
        // the main thread.
        if (event.type == 2) {

            LogUtil.saveLog(mClass, null, "Receive CloseMeasureEvent", "close ecg");
            Log.e(TAG, "Receive CloseMeasureEvent and close ecg");
            stopTest();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume redraws the ring as empty against 300, even mid-test; the next timer tick
        // redraws it against 30.
        cv.setProgress(0, 300);

    }

    /**
     * 重置ui
     */
    final void showInitView() {
        tv_heart.setText("--");
        tv_time.setVisibility(View.VISIBLE);
        tv_time.setText(R.string.countdown_time);
        ll_start.setBackgroundResource(R.drawable.norvotix_bt_login_selector);
        iv_op.setVisibility(View.VISIBLE);
        iv_op.setImageResource(R.drawable.norvotix_start_test);
        tv_record.setText(R.string.record_begin);
        // Re-enables the button that the starting and testing layouts disable.
        ll_start.setClickable(true);
        AnimationUtil.stopRotateAnimation(iv_op);
    }

    /**
     * 开始
     */
    private void showStartingView() {
        ll_start.setBackgroundResource(R.drawable.norvotix_blue_btn_bg_grag);
        iv_op.setImageResource(R.drawable.icon_loading);
        tv_record.setText(R.string.record_begin);
        // Disabled while waiting for the start callback, so a second tap cannot request another
        // test.
        ll_start.setClickable(false);
        AnimationUtil.startRotateAnimation(iv_op);
    }

    @Override
    public void resetUI() {
        showInitView();
        realWaveView.release();
        if (cv != null) {
            cv.reset();
        }
    }

    final void showTestingLayout() {
        // Posted to the UI thread because it is called from the start EcgCallback, which is not
        // assumed to run on the main thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AnimationUtil.stopRotateAnimation(iv_op);
                iv_op.setVisibility(View.GONE);
                tv_time.setVisibility(View.INVISIBLE);
                // With the button unclickable, taps are ignored during recording; the countdown or
                // a CloseMeasureEvent ends the test.
                ll_start.setClickable(false);
                realWaveView.startWork(quickEcgTest);
            }
        });
    }

    @Override
    public void startTest() {
        // Each guard below shows a toast or dialog and returns, so only one reason is reported per
        // tap, in this order.
        if (!BleManager2.getInstance().isBluetoothEnabled()) {
            Toast.makeText(getActivity(), R.string.norvotix_ble_disconnect, Toast.LENGTH_SHORT).show();
            return;
        }
        // A battery level of zero or below is treated like a lost connection and gets the same
        // message.
        if (!BleManager2.getInstance().isConnected()
                || LienBaseApplication.getInstance().getBattery() <= 0) {
            Toast.makeText(getActivity(), R.string.norvotix_ble_disconnect, Toast.LENGTH_SHORT).show();
            Log.d(TAG, "无法开始测量，当前心贴已连接  " + BleManager2.getInstance().isConnected() +
                    ",电量 = " + LienBaseApplication.getInstance().getBattery());
            return;
        }
        // The patch record is looked up by the saved Bluetooth address, and all four of its fields
        // must be non-empty.
        DBFitPatch fitPatch = FitpatchDaoOpe.queryByMac(PrefsHelper.getBleAddress(LienBaseApplication.getApplicationContext()));
        if (fitPatch == null || TextUtils.isEmpty(fitPatch.deviceName) || TextUtils.isEmpty(fitPatch.serialNumber)
                || TextUtils.isEmpty(fitPatch.firmwareVersion) || TextUtils.isEmpty(fitPatch.model)) {
            Toast.makeText(getActivity(), R.string.norvotix_ble_disconnect, Toast.LENGTH_SHORT).show();
            Log.d(TAG, "无法开始测量，心贴信息未获取  ");
            return;
        }

        if (!NetworkUtils.isNetworkAvailable()) {
            Toast.makeText(getActivity(), R.string.neterror_check_appversion_fail, Toast.LENGTH_SHORT).show();
            return;

        }
        // When firmware needs updating, the dialog is shown and no test starts; both callbacks are
        // empty, so the user must tap again afterwards.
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
        if (TestManager.getInstance().isTesting()) {
            Toast.makeText(getActivity(), R.string.change_page_forbid, Toast.LENGTH_SHORT).show();
            return;
        }
        // A running offline test blocks the quick test and shows the home fragment's dialog
        // instead.
        if (homeFragment.offlineTestRunning) {
            homeFragment.showOfflineTestingDialog();
        } else {
            // The lock is taken before the start request; it is cleared in the failure callback
            // and in onDestroyView.
            LienBaseApplication.getInstance().setLock(true);
            showStartingView();

            // quickEcgTest is assigned from the return value, while the callbacks read
            // quickEcgTest.ecgModel.id; this relies on the callback firing only after
            // startDeviceTest has returned.
            quickEcgTest = TestManager.getInstance().startDeviceTest(getActivity(),
                    new EcgCallback() {
                        @Override
                        public void onSuccess(EcgRecordResult result) {
                            Log.i(TAG, "开始快速测量成功");
                            showTestingLayout();
                            startTimer();
                            LogUtil.saveLog(mClass, String.valueOf(quickEcgTest.ecgModel.id), "ECG Record " +
                                    "Begin", "Success");
                        }

                        @Override
                        public void onFailure(EcgRecordResult result) {
                            LogUtil.saveLog(mClass, String.valueOf(quickEcgTest.ecgModel.id), "ECG Record " +
                                    "Begin", "Success");
                            LienBaseApplication.getInstance().setLock(false);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Only codes 2 and 7 get a specific toast; any other code just
                                    // returns the screen to its idle layout.
                                    switch (result.code) {
                                        case 2:
                                            Toast.makeText(getActivity(), R.string.ble_connected_fail, Toast.LENGTH_SHORT).show();
                                            break;
                                        case 7:
                                            Toast.makeText(getActivity(), R.string.net_error_mesure_fail, Toast.LENGTH_SHORT).show();
                                            break;
                                    }
                                    showInitView();
                                }
                            });
                            Log.i(TAG, "开始快速测量失败");
                        }
                    });
        }
    }

    @Override
    public void stopTest() {
        super.stopTest();
        TestManager.getInstance().stopDeviceTest(new EcgCallback() {
            @Override
            public void onSuccess(EcgRecordResult result) {
                Log.i(TAG, "结束快速测量成功");
                LogUtil.saveLog(mClass, String.valueOf(quickEcgTest.ecgModel.id), "ECG Record Begin", "Success");
                // 6: the record is closed, the test has ended: back to the host
                if (result.code == 6) {
                    EventBus.getDefault().post(new NorvoTixTestEndStatus(1));
                }
            }

            @Override
            public void onFailure(EcgRecordResult result) {
                Log.i(TAG, "结束快速测量失败");
                LogUtil.saveLog(mClass, String.valueOf(quickEcgTest.ecgModel.id), "ECG Record End", "Close " +
                        "fail");

                // Code 5 is only logged and code 4 shows an offline toast; other failure codes are
                // only logged.
                if (result.code == 5) {
                    LogUtil.saveLog(mClass, String.valueOf(quickEcgTest.ecgModel.id), "ECG Record End", "Select Sleep quality");
                } else if (result.code == 4) {
                    // A Toast needs a thread with a Looper, so it is posted to the UI thread from
                    // the callback.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), R.string.netwrok_offline, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void startTimer() {
        // Trace: tick k shows 31-k seconds left and sets progress to k. On tick 31 it shows 0,
        // progress is 31 against a maximum of 30, and time 0 triggers stopTest.
        time = 30;
        progress = 0;
        // A cancelled java.util.Timer cannot be scheduled again, so each start creates a fresh
        // one.
        timer = new Timer();
        task = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread; a null Ecg in the current test counts as heart rate 0.
                Ecg ecg = TestManager.getInstance().current.ecg;
                heartRate = ecg == null ? 0 : ecg.getAverageHR();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both -1 and 0 are shown as "--" instead of a number.
                        if (heartRate == -1 || heartRate == 0) {
                            tv_heart.setText("--");
                        } else {
                            tv_heart.setText(String.valueOf(heartRate));
                        }
                        tv_record.setText(getString(R.string.measure_fast_time, time));

                        progress++;
                        cv.setProgress(progress, 30);
                        TestManager.getInstance().setTimestamp(progress);
                        if (time <= 0) {
                            Log.e(TAG, "测量结束，getTestTime()=" + progress);
                            stopTest();
                        }
                        // The decrement comes after the display and the check, so the first tick
                        // shows the full 30.
                        time--;

                    }
                });

            }
        };
        // The first run comes after 1 ms, then repeats with a 1000 ms fixed delay, so ticks can
        // drift later if the timer thread is busy.
        timer.schedule(task, 1, 1000);
    }

    @Override
    public void stopTimer() {
        // Both counters reset so a later startTimer and the stop branch begin from zero.
        time = 0;
        progress = 0;
        // The null checks let this run when no timer was scheduled or after an earlier stop, as
        // onDestroyView does.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
    }
}
