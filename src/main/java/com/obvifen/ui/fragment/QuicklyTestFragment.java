/*
 * Drives a 30-second quick ECG measurement screen. One button starts a device test through
 * TestManager after a chain of connection, device-info, network, firmware and offline-test checks,
 * and stops the test while one is running. A successful start switches the layout, feeds the
 * returned test object to the wave view and runs a one-second timer. That timer updates heart
 * rate, countdown text and the circular progress until it calls stopTest. A stop failure may open
 * SleepQualityActivity with request code 1, and onActivityResult then closes the current test;
 * quickEcgTest, time and progress are shared between these callbacks and the timer.
 */
package com.obvifen.ui.fragment;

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

import com.mivatia.ecg.Ecg;
import com.obvifen.R;
import com.obvifen.ble.BleManager2;
import com.obvifen.ecg.measure.EcgCallback;
import com.obvifen.ecg.measure.OfflineEcgTest2;
import com.obvifen.ecg.measure.TestManager;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.ui.activity.SleepQualityActivity;
import com.obvifen.ui.component.FastMeasureCircleView;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.ui.component.RealWaveView;
import com.obvifen.utils.AnimationUtil;
import com.obvifen.utils.FirmwareUpdateUtil;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.NetworkUtils;
import com.obvifen.utils.PrefsHelper;

import java.util.Timer;
import java.util.TimerTask;

public class QuicklyTestFragment extends BaseTestFragment {


    public static final String TAG = "QuicklyTestFragment";
    Class mClass = QuicklyTestFragment.class;
    /**
     * Written on the timer thread from the current Ecg's average and read in the UI runnable
     * queued right after it; -1 and 0 are both shown as "--".
     */
    int heartRate;
    /**
     * Seconds left in the countdown: set to 30 by startTimer, decremented once per tick after
     * being displayed, zeroed by stopTimer, and logged when the button stops a test.
     */
    long time = 0;
    /**
     * Replaced by a fresh Timer in each startTimer because a cancelled java.util.Timer cannot
     * schedule again; stopTimer cancels and nulls it.
     */
    Timer timer = new Timer();
    TimerTask task;
    private View mView;
    FastMeasureCircleView cv;
    TextView tv_time;
    LinearLayout ll_start;
    ImageView iv_op;
    TextView tv_record;
    TextView tv_heart;
    RealWaveView realWaveView;
    /**
     * Handle returned by startDeviceTest; it is handed to realWaveView.startWork when the testing
     * layout appears, and its ecgModel id is written into every saved log.
     */
    OfflineEcgTest2 quickEcgTest;
    /**
     * Number of timer ticks since startTimer, drawn on the circle against a maximum of 30 and
     * stored as the TestManager timestamp.
     */
    int progress = 0;
    /**
     * 显示贴片未连接、未开始测量的布局
     */
    void showInitView(){
        // Also used to restore the start button after a failed start: re-enabling the click and
        // stopping the spinner undo what showStartingView set.
        tv_heart.setText("--");
        tv_time.setVisibility(View.VISIBLE);
        tv_time.setText(R.string.countdown_time);
        ll_start.setBackgroundResource(R.drawable.bt_login_selector);
        iv_op.setVisibility(View.VISIBLE);
        iv_op.setImageResource(R.drawable.begin_record);
        tv_record.setText(R.string.record_begin);
        ll_start.setClickable(true);
        AnimationUtil.stopRotateAnimation(iv_op);
    }

    /**
     * Shown between the start request and its callback; disabling the click keeps the button from
     * firing again while the device test is being opened.
     */
    private void showStartingView(){
        ll_start.setBackgroundResource(R.drawable.bt_normal);
        iv_op.setImageResource(R.drawable.icon_loading);
        tv_record.setText(R.string.record_begin);
        ll_start.setClickable(false);
        AnimationUtil.startRotateAnimation(iv_op);
    }

    void showTestingLayout() {
        // Called from the start success callback, which may arrive off the main thread, so every
        // view change is posted to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AnimationUtil.stopRotateAnimation(iv_op);
                iv_op.setVisibility(View.GONE);
                tv_time.setVisibility(View.INVISIBLE);
                ll_start.setClickable(false);
                realWaveView.startWork(quickEcgTest);
            }
        });

    }

    @Override
    public void initEvent() {
        ll_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button toggles, and TestManager's testing flag, not the local layout,
                // decides whether this press starts or stops.
                if(!TestManager.getInstance().isTesting()){
                    startTest();
                }else {
                    Log.i(TAG, "Stop test test time="+time);
                    stopTest();
                }
            }
        });
    }

    @Override
    public View initView(LayoutInflater inflater, @Nullable ViewGroup container) {
        mView = inflater.inflate(R.layout.fragment_measure_fast,container,false);
        cv =  mView.findViewById(R.id.cv);
        tv_time =  mView.findViewById(R.id.tv_time);
        tv_record =  mView.findViewById(R.id.tv_record);
        ll_start =  mView.findViewById(R.id.ll_start);
        iv_op =  mView.findViewById(R.id.iv_op);
        tv_heart =  mView.findViewById(R.id.tv_heart);
        realWaveView= (RealWaveView) mView.findViewById(R.id.realWaveView);
        // The circle starts empty; onResume repeats this reset each time the page comes back.
        cv.setProgress(0,300);
        return mView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes only from the SleepQualityActivity launch in stopTest's failure
        // branch; the result code and data are not checked, and both close outcomes are only
        // logged.
        switch (requestCode){
            case 1:
                LogUtil.saveLog(mClass, String.valueOf(quickEcgTest.ecgModel.id), "ECG Record End", "Select Sleep quality finish");
                TestManager.getInstance().current.closeTest(new EcgCallback() {
                    @Override
                    public void onFailure(EcgRecordResult result) {
                        LogUtil.saveLog(mClass, String.valueOf(quickEcgTest.ecgModel.id), "ECG Record End", "CloseEcgRecord fail");
                        Log.i(TAG,"\u7ed3\u675f\u5931\u8d25");
                    }

                    @Override
                    public void onSuccess(EcgRecordResult result) {
                        LogUtil.saveLog(mClass, String.valueOf(quickEcgTest.ecgModel.id), "ECG Record End", "CloseEcgRecord success");
                        Log.i(TAG,"\u7ed3\u675f\u6210\u529f");
                    }
                });
                break;
        }
    }

    @Override
    public void onLazyLoad() {
        Log.i(TAG,"onLazyLoad");
    }

    @Override
    public void onResume() {
        super.onResume();
        cv.setProgress(0,300);
    }

    @Override
    public void resetUI() {
        // Returns early when initView has not run yet and the views are still null.
        if(cv==null){
            return;
        }
        showInitView();
        realWaveView.release();
        if(cv!=null){
            cv.reset();
        }
    }

    @Override
    public void startTest() {
        //检验蓝牙是否已连接
        if(!BleManager2.getInstance().isBluetoothEnabled()){
            Toast.makeText(getActivity(), R.string.ble_disconnect, Toast.LENGTH_SHORT).show();
            return;
        }

        // A connected patch is not enough on its own: the battery must be above zero, and the
        // stored patch record for the saved address must have name, serial, firmware and model
        // filled in. Each failure shows the same disconnect toast.
        if(!BleManager2.getInstance().isConnected() || LienBaseApplication.getInstance().getBattery()<=0){
            Toast.makeText(getActivity(), R.string.ble_disconnect, Toast.LENGTH_SHORT).show();
            Log.d(TAG, "\u65e0\u6cd5\u5f00\u59cb\u6d4b\u91cf\uff0c\u5f53\u524d\u5fc3\u8d34\u5df2\u8fde\u63a5  "+BleManager2.getInstance().isConnected() + ",\u7535\u91cf = " + LienBaseApplication.getInstance().getBattery());
            return;
        }else{
            DBFitPatch dbFitPatch = FitpatchDaoOpe.queryByMac(PrefsHelper.getBleAddress(LienBaseApplication.getApplicationContext()));
            if(dbFitPatch == null || TextUtils.isEmpty(dbFitPatch.deviceName)
                    || TextUtils.isEmpty(dbFitPatch.serialNumber)
                    || TextUtils.isEmpty(dbFitPatch.firmwareVersion)
                    || TextUtils.isEmpty(dbFitPatch.model)
            ){
                //由于蓝牙连上了之后需要获取SN FW 之类的信息，此时就算蓝牙连上并且待机电量大于0 也是无法开始测量的
                Toast.makeText(getActivity(), R.string.ble_disconnect, Toast.LENGTH_SHORT).show();
                Log.d(TAG, "\u65e0\u6cd5\u5f00\u59cb\u6d4b\u91cf\uff0c\u5fc3\u8d34\u4fe1\u606f\u672a\u83b7\u53d6  ");
                return;
            }
        }

        //判断网络是否可用以及心贴是否有新的固件可更新
        if(!NetworkUtils.isNetworkAvailable()){
            Toast.makeText(getActivity(), R.string.neterror_check_appversion_fail, Toast.LENGTH_SHORT).show();
            return;
        }else if(LienBaseApplication.getInstance().isNeedUpdateFirmWave()){
            FirmwareUpdateUtil.getInstance().showDialog(activity, new FirmwareUpdateUtil.UpdateCallback() {
                @Override
                public void onSuccess(){

                }
                @Override
                public void onFail(){

                }
            });
            return;
        }

        if(TestManager.getInstance().isTesting()) {
            Toast.makeText(getActivity(), R.string.change_page_forbid, Toast.LENGTH_SHORT).show();
            return;
        }

        //如果有正在进行的Offline测量， 离线测量结束以前不能开始Device测量
        if(homeFragment.offlineTestRunning){
            homeFragment.showOfflineTestingDialog();
            return;
        }

        // The application lock is set before the request and cleared in the failure callback; this
        // class's success path does not clear it.
        LienBaseApplication.getInstance().setLock(true);
        showStartingView();
        // The result is assigned only after startDeviceTest returns, so the callbacks read
        // quickEcgTest.ecgModel.id and rely on that assignment having happened first.
        quickEcgTest = TestManager.getInstance().startDeviceTest(getActivity(), new EcgCallback() {
            @Override
            public void onFailure(EcgRecordResult result) {
                LogUtil.saveLog(mClass, String.valueOf(quickEcgTest.ecgModel.id), "ECG Record Begin", "Success");
                LienBaseApplication.getInstance().setLock(false);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only states 2 and 7 get a specific toast, but every failure state
                        // restores the start layout.
                        if (result.state == 2) {
                            Toast.makeText(getActivity(), R.string.ble_connected_fail, Toast.LENGTH_SHORT).show();
                        } else if (result.state == 7) {
                            Toast.makeText(getActivity(), R.string.net_error_mesure_fail, Toast.LENGTH_SHORT).show();
                        }
                        showInitView();
                    }
                });
                Log.i(TAG, "\u5f00\u59cb\u5feb\u901f\u6d4b\u91cf\u5931\u8d25");
            }

            @Override
            public void onSuccess(EcgRecordResult result) {
                Log.i(TAG, "\u5f00\u59cb\u5feb\u901f\u6d4b\u91cf\u6210\u529f");
                // The layout switch is posted to the UI thread while the timer starts at once, so
                // the first tick may run before the testing layout is shown.
                showTestingLayout();
                startTimer();
                LogUtil.saveLog(mClass, String.valueOf(quickEcgTest.ecgModel.id), "ECG Record Begin", "Success");
            }
        });
    }

    /**
     * Timer 30 seconds
     */
    @Override
    public void startTimer(){
        time = 30L;
        progress = 0;
        timer = new Timer();
        task = new TimerTask() {
            @Override
            public void run() {

                // Runs on the Timer thread; with no Ecg yet, the heart rate is taken as 0 and
                // shown as "--".
                Ecg ecg = TestManager.getInstance().current.ecg;
                heartRate = ecg != null ? ecg.getAverageHR() : 0;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(heartRate == -1|| heartRate==0){
                            tv_heart.setText("--");
                        }else{
                            tv_heart.setText(String.valueOf(heartRate));
                        }
                        tv_record.setText(getString(R.string.measure_fast_time,time));
                        progress++;
                        cv.setProgress(progress,30);
                        TestManager.getInstance().setTimestamp(progress);
                        // The time is displayed before it is decremented. The first tick shows 30
                        // with progress 1, and the tick about 30 s later shows 0 with progress 31
                        // and calls stopTest.
                        if(time<=0){
                            Log.e(TAG,"\u6d4b\u91cf\u7ed3\u675f\uff0cgetTestTime()="+progress);
                            stopTest();
                        }
                        time--;
                    }
                });

            }
        };
        // The first run comes after 1 ms, then each next run 1000 ms after the previous one (fixed
        // delay).
        timer.schedule(task, 1, 1000);
    }

    @Override
    public void stopTest() {
        // The parent's stop runs first, and only then is the device test stopped through
        // TestManager.
        super.stopTest();
        TestManager.getInstance().stopDeviceTest(new EcgCallback(){
            @Override
            public void onFailure(EcgRecordResult result) {
                Log.i(TAG,"\u7ed3\u675f\u5feb\u901f\u6d4b\u91cf\u5931\u8d25");
                LogUtil.saveLog(mClass, String.valueOf(quickEcgTest.ecgModel.id), "ECG Record End","Close fail");
                // State 5 asks for sleep quality through SleepQualityActivity with request code 1,
                // handled in onActivityResult. State 4 disconnects the BLE link on the UI thread,
                // and other failure states are only logged.
                if(result.state == 5){
                    LogUtil.saveLog(mClass, String.valueOf(quickEcgTest.ecgModel.id), "ECG Record End", "Select Sleep quality");
                    Intent intent = new Intent(LienBaseApplication.getApplicationContext(),SleepQualityActivity.class);
                    startActivityForResult(intent,1);
                } else if (result.state == 4){
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BleManager2.getInstance().disconnectBle();
                        }
                    });
                }
            }
            @Override
            public void onSuccess(EcgRecordResult result) {
                Log.i(TAG,"\u7ed3\u675f\u5feb\u901f\u6d4b\u91cf\u6210\u529f");
                LogUtil.saveLog(mClass, String.valueOf(quickEcgTest.ecgModel.id), "ECG Record Begin","Success");
            }
        });
    }

    /**
     * 结束定时器，恢复参数
     */
    @Override
    public void stopTimer(){

        // Resets both counters and drops the timer and task so the next startTimer builds new
        // ones; a second call does nothing more because of the null checks.
        time = 0L;
        progress = 0;
        if(timer != null){
            timer.cancel();
            timer = null;
        }
        if(task!=null){
            task.cancel();
            task = null;
        }

    }

}
