/*
 * Drives the home screen of the ECG patch app. It shows the signed-in user, the bound patch's
 * name, its Bluetooth and battery state, and a pager of three measurement pages that the tab text
 * views select. Receivers for network, patch connection and battery broadcasts, plus EventBus
 * events, turn conditions into delayed messages on one Handler; that Handler keeps a set of alarm
 * strings and switches between the title bar and a scrolling alarm banner. On resume the fragment
 * asks the server for an unfinished record. When the patch reconnects, a type 1 or 2 record is
 * closed by uploading any local bytes past the stored offset and then closing it on the server,
 * while a running offline test moves the pager to the offline page or prompts the user.
 */
package com.obvifen.ui.fragment;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.obvifen.R;
import com.obvifen.common.UploadState;
import com.obvifen.ble.BleManager2;
import com.obvifen.ecg.measure.EcgTestBase;
import com.obvifen.ecg.measure.TestManager;
import com.obvifen.event.CloseTestEvent;
import com.obvifen.event.LeadOffEvent;
import com.obvifen.event.ModeChangeEvent;
import com.obvifen.localdb.action.EcgRecordOp;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.localdb.model.EcgRecord;
import com.obvifen.model.EcgDataModel;
import com.obvifen.model.FitpatchModel;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.service.ws.BasicService;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.ui.activity.BindDeviceActivity;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.activity.ShopActivity;
import com.obvifen.ui.activity.StepStoneActivity;
import com.obvifen.ui.activity.TutorialsImagesActivity;
import com.obvifen.ui.adapter.ViewPagerAdapter;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.ui.component.ViewPagerFixed;
import com.obvifen.ui.dialog.PaceMakerDialog;
import com.obvifen.utils.EcgFileUtils;
import com.obvifen.utils.FirmwareUpdateUtil;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.NetworkUtils;
import com.obvifen.utils.PrefsHelper;
import com.obvifen.utils.PushDataUploader;
import com.obvifen.utils.TimeUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the click listener for every tab, device, shop, connect and tutorial view wired in
 * initView; onClick dispatches on the view id.
 */
public class HomeFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "HomeFragment";
    /**
     * Handler message codes. BEGIN adds the string in msg.obj to the alarm set, END removes it,
     * and TEST_END clears every alarm. Senders in this class post BEGIN and END with a 1000 ms
     * delay.
     */
    public static final int UPDATE_EVENT_BEGIN=100;
    public static final int UPDATE_EVENT_END=101;
    public static final int TEST_END=102;
    /**
     * Cached from getActivity() in onResume. The cancel path of showContinueTestDialog reads its
     * viewPager, so this field is null until the first resume.
     */
    public MainActivity activity;

    public UserModel userModel;
    public FitpatchModel fitpatchModel = null;


    public ImageView iv_user_head, iv_warn, iv_power, iv_pace, iv_choose_ble, iv_tutorials, iv_tutorials_delete;
    public TextView username, tv_ss, tv_ks, tv_lx, tv_activate, tv_ble_name, tv_warn, tv_isbound, tv_autoscroll, tv_buy;
    public RelativeLayout ll_device, rl_tutorials,title_layout;
    public LinearLayout ll_fall_off,ll_disconnect,ll_measure_module;


    /**
     * Pager holding the three measurement pages; its position is mirrored in curIndex and posItem.
     */
    public ViewPagerFixed vp;

    private FragmentManager fragmentManager;
    private RealTimeTestFragment realTimeTestFragment;
    private QuicklyTestFragment quicklyTestFragment;
    private OfflineTestFragment offlineTestFragment;

    /**
     * Page order is fixed in initFragment: 0 real-time, 1 quick, 2 offline. updateView, onClick
     * and toOffline use the same indices.
     */
    private List<Fragment> fragmentList;

    private ViewPagerAdapter viewPagerAdapter;

    /**
     * Selected measurement page index. It is written together with the pager position on every
     * page change, tab click and jump to the offline page.
     */
    public int posItem = 0;


    /**
     * Last network class seen by NetChangedReceiver: 0 none, 1 Wi-Fi, 2 cellular, following that
     * receiver's case comments. A type outside 0 to 4 leaves the value unchanged.
     */
    public int netChanged = 0;

    /**
     * Set by the battery branch of FitPatchBroadcastReceiver, true when batteryNum / 10 is 0 or 1
     * (for example 15 / 10 = 1). It decides whether the low-power alarm is begun or ended.
     */
    public boolean isPowerLow;
    /**
     * Taken from the user's pacemaker flag in bindViewData; a null flag counts as false.
     */
    private boolean isOpenPACE;
    public boolean isMeasuring = false;
    private View mView;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it stays registered while the view
     * is destroyed and recreated.
     */
    private BleConnectedStateReceiver receiver;
    /**
     * Registered in onCreateView and unregistered in onDestroyView, once per view lifetime.
     */
    private FitPatchBroadcastReceiver fitPatchBroadcastReciver;
    private NetChangedReceiver netChangeReciver;
    private boolean isVIP = false;
    private Button bt_connect;

    /**
     * 未完结的测量记录
     */
    public EcgDataModel unFinishEcgDataModel;


    /**
     * 当前显示fragment的下标
     */
    int curIndex = 0;

    //注册广播标记，防止多次注册
    private boolean isRegistered = false;
    //用来标记当前是否在做离线测试，用来判断是否显示提示框
    public boolean offlineTestRunning = false;

    /**
     * Alarm set joined for display. HashSet.toString gives "[A, B]", and removing the brackets and
     * replacing commas with spaces gives "A  B" with two spaces. Order follows the HashSet, not
     * the order alarms arrived.
     */
    String alarmStr = "";
    /**
     * Distinct alarm strings currently active; add ignores duplicates. The Bluetooth connection
     * error is never stored here.
     */
    HashSet<String> alarmSet = new HashSet<>();

    /**
     * Alarm banner state machine, run on the Looper of the thread that creates the fragment.
     * Receivers and event handlers post messages here rather than editing alarmSet themselves.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_EVENT_BEGIN:
                    String event = (String) msg.obj;
                    // The Bluetooth connection error overrides all other alarms: the set and text
                    // are cleared, only that message is shown, and the banner is forced visible
                    // even with no test running. Because the string is not added to the set, a
                    // later END for it finds the set empty (if nothing was added since) and hides
                    // the banner.
                    if(LienBaseApplication.getApplicationContext().getString(R.string.ble_connect_error).equals(event)){
                        Log.e("Alarm","add event 蓝牙连接异常");
                        alarmSet.clear();
                        alarmStr = "";
                        tv_autoscroll.setText(LienBaseApplication.getApplicationContext().getString(R.string.ble_connect_error));
                        if (ll_fall_off.getVisibility() == View.GONE) {
                            ll_fall_off.setVisibility(View.VISIBLE);
                            title_layout.setVisibility(View.GONE);
                        }
                        return;
                    }
                    // add returns false for a string already present, but the text and banner are
                    // refreshed either way.
                    boolean add = alarmSet.add(event);
                    Log.e("Alarm","add event "+event+" is "+ add +" to alarmSet,alarmSet size is "+alarmSet.size());
                    alarmStr = alarmSet.toString();
                    alarmStr = alarmStr.replace("[", "");
                    alarmStr = alarmStr.replace("]", "");
                    alarmStr = alarmStr.replace(",", " ");
                    Log.i("Alarm","Show the alarm event="+alarmStr);

                    // The banner is shown only while TestManager reports a test and its timestamp
                    // is above 8. Otherwise the text still changes but the title bar stays
                    // visible. testTime is read only for logging.
                    boolean testing = TestManager.getInstance().isTesting();
                    long testTime = TestManager.getInstance().getTimestamp();
                    boolean flag = TestManager.getInstance().getTimestamp()>8;
                    Log.i("Alarm","testing"+testing);
                    Log.i("Alarm","testTime"+testTime);
                    Log.i("Alarm","flag"+flag);

                    tv_autoscroll.setText(alarmStr);

                    if (testing&&flag) {
                        Log.i("Alarm","show alarm");
                        title_layout.setVisibility(View.GONE);
                        ll_fall_off.setVisibility(View.VISIBLE);
                    } else {
                        Log.i("Alarm","Hide alarm");
                        ll_fall_off.setVisibility(View.GONE);
                        title_layout.setVisibility(View.VISIBLE);
                    }
                    break;
                case UPDATE_EVENT_END:
                    String event1 = (String) msg.obj;
                    boolean yichu = alarmSet.remove(event1);
                    Log.e("Alarm","Remove event "+event1+" "+yichu);
                    // When the last alarm is removed, the banner is hidden and iv_warn's
                    // background is reset; only this branch resets that background.
                    if(alarmSet.size()==0){
                        Log.e("Alarm","Receive end, alarmSet is empty,Hide event view,alarmSet size="+alarmSet.size());
                        iv_warn.setBackgroundResource(R.drawable.ic_homepage_notice_red);
                        ll_fall_off.setVisibility(View.GONE);
                        title_layout.setVisibility(View.VISIBLE);
                    }else{
                        alarmStr = alarmSet.toString();
                        alarmStr = alarmStr.replace("[", "");
                        alarmStr = alarmStr.replace("]", "");
                        alarmStr = alarmStr.replace(",", " ");
                        Log.i("Alarm","Update the alarm text:"+alarmStr);
                        tv_autoscroll.setText(alarmStr);
                    }
                    break;
                // Clears every alarm at test end, whichever were active, and restores the title
                // bar.
                case TEST_END:
                    alarmSet.clear();
                    alarmStr ="";
                    Log.i("Alarm","Test finish reset alarm alarmStr="+alarmStr+",alarmSet="+alarmSet);
                    ll_fall_off.setVisibility(View.GONE);
                    title_layout.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    public HomeFragment() {

    }

    /**
     * Handles only the patch connected-state broadcast. On a connect (Flag 1 while BleManager2
     * also reports connected) it asks the patch for its power state. When no test is running, it
     * then either closes a leftover server record or warns about an offline test still running on
     * the patch.
     */
    public class BleConnectedStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            // Reset on every broadcast, including disconnects. It is set again below only when the
            // patch reports work mode 2.
            offlineTestRunning = false;
            //判断是否连接上fit_patch
            if ("com.sdk.bleDevice.connectedState".equals(arg1.getAction())) {
                int Flag = arg1.getIntExtra("Flag", 0);
                Log.d(TAG, "Device is connected ,Flag=" + Flag);
                if (BleManager2.getInstance().isConnected() && Flag == 1) {
                    TestManager.getInstance().queryPowerState(new TestManager.PowerStateCallback() {
                        @Override
                        public void onResult(int state) {
                            // Power state 0: a type 1 or 2 unfinished record from
                            // getUnFinishRecord is closed. unFinishEcgDataModel is null if that
                            // request failed or found nothing, and then nothing happens.
                            if (state == 0) {
                                if (!TestManager.getInstance().isTesting()) {
                                    //关闭测量
                                    if (unFinishEcgDataModel != null && (unFinishEcgDataModel.type == 1 || unFinishEcgDataModel.type == 2)) {
                                        boolean localEcgFileExist = EcgFileUtils.isEcgFileExist(unFinishEcgDataModel.id);
                                        Log.d(TAG, "localEcgFileExist " + localEcgFileExist);
                                        long sendPackLastTime = PrefsHelper.getSendPackTime();
                                        Log.d(TAG, "sendPackLastTime= " + sendPackLastTime);
                                        long duration = System.currentTimeMillis() - sendPackLastTime;
                                        // The window is 1000 * 60 * 30 = 1,800,000 ms. closeRecord
                                        // stores -1 as the send time, so after a close the
                                        // duration is the full current time and right is false.
                                        boolean right = duration < 1000 * 60 * 30;
                                        Log.d(TAG, "duration= " + duration + ",right=" + right);
                                        // Both checks only decide whether the two log lines are
                                        // written; closeRecord runs in either case.
                                        if (localEcgFileExist && right) {
                                            Log.d(TAG, "Show dialog to continue test");
                                            LogUtil.saveLog(HomeFragment.class, null, "showContinueTestDialog", "");
                                            LogUtil.saveLog(HomeFragment.class, String.valueOf(unFinishEcgDataModel.id), "ECG Record End", "Close unFinish test " + unFinishEcgDataModel.id);
                                        }
                                        closeRecord(unFinishEcgDataModel.id);
                                    }
                                }
                            } else {
                                // Any non-zero power state leads to a work-mode query. Mode 2
                                // marks offlineTestRunning and shows the offline testing dialog;
                                // other modes do nothing.
                                if (!TestManager.getInstance().isTesting()) {
                                    TestManager.getInstance().queryWorkMode(new TestManager.WorkModeCallback() {
                                        @Override
                                        public void onResult(int mode) {
                                            Log.d(TAG, "Read work mode " + mode);
                                            if (mode == 2) {
                                                offlineTestRunning = true;
                                                Log.d(TAG, "showOfflineTestingDialog");
                                                LogUtil.saveLog(HomeFragment.class, null, "showOfflineTestingDialog", "");
                                                showOfflineTestingDialog();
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
     * Ends the unfinished record with the given id. The app lock and saved send time are cleared
     * first. For types 1 and 2, a worker thread waits 1000 ms and then calls uploadEcgData, which
     * closes the record on the server once its upload ends. Reads unFinishEcgDataModel.type, so
     * that field must be non-null when this is called.
     */
    public void closeRecord(int id){
        LienBaseApplication.getInstance().setLock(false);
        PrefsHelper.setSendPackTime(-1L);
        final EcgDataModel ecgDataModel = new EcgDataModel();
        ecgDataModel.id = id;
        ecgDataModel.closeType = 2;
        switch (unFinishEcgDataModel.type){
            case 1:
            case 2:
                //延时1s后上传本地剩余数据
                new Thread(){
                    @Override
                    public void run() {
                        try {
                            Log.e(TAG,"执行sleep 1s");
                            Thread.sleep(1000);
                            Log.e(TAG,"执行sleep 1s 结束");
                            uploadEcgData(id);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            Log.e(TAG,"执行sleep 异常");
                            uploadEcgData(id);
                        }
                    }
                }.start();
                break;
            default:
                break;

        }
    }

    /**
     * Sends the close request for ecgId. Status 2 also stamps the upload end time from the same
     * clock as timeend. On failure the app lock is released and a failure toast is shown. On
     * success the local record, if any, is rewritten with isClose set to true.
     */
    final void closeServerEcgMeasure(final long ecgId, short status, int closeType) {
        EcgDataModel ecgDataModel = new EcgDataModel();
        // ecgId is narrowed to int here, so only values within int range keep their value.
        ecgDataModel.id = (int) ecgId;
        ecgDataModel.closeType = closeType;
        ecgDataModel.status = status;
        ecgDataModel.timeend = TimeUtils.formatTime(new Date().getTime());
        //状态为2时同时记录上传结束时间
        if (status == 2) {
            ecgDataModel.timeuploadend = TimeUtils.formatTime(new Date().getTime());
        }
        Log.i(TAG, "closeLastRecord " + ecgDataModel.toString());
        new EcgDataService(LienBaseApplication.getApplicationContext()).closeEcgMeasure(ecgDataModel, new ResponseCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String error_msg, Throwable error) {
                LienBaseApplication.getInstance().setLock(false);
                LogUtil.saveLog(EcgTestBase.class, String.valueOf(ecgId), "ECG Record Begin", "close record ecgId=" + ecgId + " fail");
                Log.e(TAG, "结束测量失败，ecgId =" + ecgId);
                Toast.makeText(getActivity(), R.string.end_test_fail, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                Log.d(TAG, "结束测量成功，ecgId =" + ecgId);
                Toast.makeText(getActivity(), R.string.end_test_success, Toast.LENGTH_SHORT).show();
                LogUtil.saveLog(getClass(), String.valueOf(ecgId), "ECG Record Begin", "close last record ecgId=" + ecgId + " success");
                // The stored position is copied into the new object, so the update carries the
                // same upload offset along with the closed flag.
                EcgRecord ecgRecord = EcgRecordOp.queryEcgRecord(ecgId);
                if (ecgRecord != null) {
                    //标记本地记录已关闭
                    EcgRecord closedRecord = new EcgRecord();
                    closedRecord.ecgId = String.valueOf(ecgId);
                    closedRecord.position = ecgRecord.position;
                    closedRecord.isClose = true;
                    EcgRecordOp.updateEcgRecord(closedRecord);
                }
            }
        });
    }

    /**
     * Finishes a measurement by uploading the part of the local ECG file not yet sent, then
     * closing it on the server. The stored record's position is the byte offset already uploaded:
     * with a 5000-byte file and position 3200, the 1800 bytes from offset 3200 are sent. A missing
     * file, a missing record, or a position at or past the end skips the upload and closes with
     * status 2.
     */
    final void uploadEcgData(final long ecgId) {
        byte[] fileData = EcgFileUtils.readEcgFile(ecgId);
        final EcgRecord ecgRecord = EcgRecordOp.queryEcgRecord(ecgId);
        if (fileData != null && ecgRecord != null) {
            int length = fileData.length;
            long position = ecgRecord.position;
            //从上次上传的位置继续上传剩余数据
            if (position < length) {
                // position is below length, which is an int, so the cast keeps its value.
                byte[] remaining = EcgFileUtils.readEcgFileRange(Long.valueOf(ecgId), Long.valueOf(position), length - (int) position);
                Log.d(TAG, ecgId + " 上传数据 " + remaining.length);
                new PushDataUploader(getContext()).uploadData(ecgId, remaining, position).setCallback(new PushDataUploader.UploadCallback() {
                    @Override
                    public void onFail(long id) {
                        Log.e(TAG, "上传数据失败，结束测量" + ecgRecord.getEcgId());
                        LogUtil.saveLog(HomeFragment.class, String.valueOf(ecgId), "ECG Record End", "上传数据失败，结束上次测量,startOffset=" + ecgRecord.position);
                        // Only a failed upload closes with status 11, and the local record is
                        // kept. A successful upload deletes the local record before closing with
                        // status 2.
                        closeServerEcgMeasure(ecgId, (short) 11, 2);
                    }

                    @Override
                    public void onSuccess(long id) {
                        Log.e(TAG, "上传数据成功，结束上次测量" + ecgRecord.getEcgId());
                        LogUtil.saveLog(HomeFragment.class, String.valueOf(ecgId), "ECG Record End", "上传数据成功，结束上次测量 ,startOffset=" + ecgRecord.position);
                        EcgRecordOp.deleteByRecordId(ecgId);
                        closeServerEcgMeasure(ecgId, (short) 2, 2);
                    }

                    @Override
                    public void onTimeOut(long id) {
                        Log.e(TAG, "上传数据超时，结束测量" + ecgRecord.getEcgId());
                        LogUtil.saveLog(HomeFragment.class, String.valueOf(ecgId), "ECG Record End", "上传数据超时，结束上次测量,startOffset=" + ecgRecord.position);
                        // A timeout closes with status 2, like a success, but keeps the local
                        // record.
                        closeServerEcgMeasure(ecgId, (short) 2, 2);
                    }
                });
            } else {
                Log.d(TAG, ecgId + " 数据上传完整，结束测量");
                closeServerEcgMeasure(ecgId, (short) 2, 2);
            }
        } else {
            Log.d(TAG, ecgId + " 本地EcgRecord为null，结束测量");
            closeServerEcgMeasure(ecgId, (short) 2, 2);
        }
    }

    /**
     * Refreshes the header from the application's cached UserModel; with no user, nothing changes.
     */
    private void bindViewData() {
        userModel = LienBaseApplication.getInstance().getUserModel();

        if (userModel != null) {
            // The full name is shown when present; otherwise the phone number is shown as text.
            if(!TextUtils.isEmpty(userModel.fullName)) {
                username.setText(userModel.fullName);
            }else{
                username.setText(String.valueOf(userModel.phone));
            }

            if (!TextUtils.isEmpty(userModel.imagepath)) {
                // Loading, an empty URI and a failed load all show the default head image. The
                // bitmap is cached in memory and on disk and drawn with a 120-pixel corner radius.
                DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.default_head_img)
                        .showImageForEmptyUri(R.mipmap.default_head_img)
                        .showImageOnFail(R.mipmap.default_head_img)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .displayer(new RoundedBitmapDisplayer(120))
                        .build();

                String imageUrl = userModel.imagepath;
                Log.e("imageUrl====", imageUrl);
                // The stored image path is appended to BasicService.URL to form the request
                // address.
                ImageLoader.getInstance().displayImage(BasicService.URL + imageUrl, iv_user_head, options);

            } else {
                iv_user_head.setImageResource(R.mipmap.default_head_img);
            }

            //判断是否起搏器模式
            isOpenPACE = userModel.isPaceMaker != null ? userModel.isPaceMaker : false;
            if (isOpenPACE) {
                iv_pace.setVisibility(View.VISIBLE);
            } else {
                iv_pace.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the child manager, so the pager's page fragments belong to this fragment.
        fragmentManager = getChildFragmentManager();

        mView = inflater.inflate(R.layout.fragment_home, container, false);
        // initView must run before initFragment, because initFragment sets the adapter on vp,
        // which initView looks up.
        initView();
        initFragment();

        /** 动态注册网络变化广播 */
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        netChangeReciver = new NetChangedReceiver();
        // Registered on the application context and removed in onDestroyView. The receiver checks
        // isAdded before it uses fragment resources.
        LienBaseApplication.getApplicationContext().registerReceiver(netChangeReciver, intentFilter);

        /** 动态注册FitPatch广播 */
        fitPatchBroadcastReciver = new FitPatchBroadcastReceiver();
        IntentFilter theFilter = new IntentFilter();
        theFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        // BleConnectedStateReceiver from onCreate also receives this action. Here it only rebuilds
        // the bound-device views.
        theFilter.addAction("com.sdk.bleDevice.connectedState");
        theFilter.addAction("com.sdk.bleDevice.battery");
        theFilter.addAction("com.sdk.ble.testState");
        LienBaseApplication.getApplicationContext().registerReceiver(fitPatchBroadcastReciver, theFilter);

        return mView;
    }


    /**
     * Builds the three page fragments in pager order and attaches them through the adapter; the
     * real-time page also receives this fragment's handler.
     */
    private void initFragment() {

        fragmentList = new ArrayList<Fragment>();
        realTimeTestFragment = new RealTimeTestFragment();
        quicklyTestFragment = new QuicklyTestFragment();
        offlineTestFragment = new OfflineTestFragment();

        fragmentList.add(realTimeTestFragment);
        fragmentList.add(quicklyTestFragment);
        fragmentList.add(offlineTestFragment);
        viewPagerAdapter = new ViewPagerAdapter(fragmentManager, fragmentList);
        vp.setAdapter(viewPagerAdapter);

        //添加handler
        realTimeTestFragment.setHandler(handler);
    }


    /**
     * Looks up every header, alarm, tab and tutorial view and routes their clicks to onClick. It
     * also hides the buy link when no shop URL is stored.
     */
    private void initView() {
        userModel = LienBaseApplication.getInstance().getUserModel();
        //实例化用户信息
        iv_user_head = (ImageView) mView.findViewById(R.id.iv_user_head);
        iv_warn = (ImageView) mView.findViewById(R.id.iv_warn);
        iv_power = (ImageView) mView.findViewById(R.id.iv_power);
        iv_pace = (ImageView) mView.findViewById(R.id.iv_pace);
        username = (TextView) mView.findViewById(R.id.username);
        tv_ble_name = (TextView) mView.findViewById(R.id.tv_ble_name);
        tv_ss = (TextView) mView.findViewById(R.id.tv_ss);
        tv_ks = (TextView) mView.findViewById(R.id.tv_ks);
        tv_lx = (TextView) mView.findViewById(R.id.tv_lx);
        ll_device = (RelativeLayout) mView.findViewById(R.id.ll_device);
        tv_activate = (TextView) mView.findViewById(R.id.tv_activate);

        ll_fall_off = (LinearLayout)mView.findViewById(R.id.ll_fall_off);
        iv_choose_ble = (ImageView) mView.findViewById(R.id.iv_choose_ble);
        tv_autoscroll = (TextView) mView.findViewById(R.id.tv_autoscroll);
        title_layout = (RelativeLayout)mView.findViewById(R.id.title_layout);
        ll_measure_module = (LinearLayout)mView.findViewById(R.id.ll_measure_module);
        ll_disconnect = (LinearLayout)mView.findViewById(R.id.ll_disconnect);
        tv_buy = (TextView)mView.findViewById(R.id.tv_buy);
        bt_connect = (Button)mView.findViewById(R.id.bt_connect);
        rl_tutorials = (RelativeLayout)mView.findViewById(R.id.rl_tutorials);
        iv_tutorials = (ImageView)mView.findViewById(R.id.iv_tutorials);
        iv_tutorials_delete = (ImageView)mView.findViewById(R.id.iv_tutorials_delete);
        tv_ss.setOnClickListener(this);
        tv_ks.setOnClickListener(this);
        tv_lx.setOnClickListener(this);
        ll_device.setOnClickListener(this);
        tv_activate.setOnClickListener(this);
        tv_buy.setOnClickListener(this);
        bt_connect.setOnClickListener(this);
        iv_tutorials.setOnClickListener(this);
        iv_tutorials_delete.setOnClickListener(this);
        vp = (ViewPagerFixed) mView.findViewById(R.id.vp_home);
        // Scrolling is turned off on this pager. Pages change through setCurrentItem from the tab
        // clicks, toOffline and hideBindView.
        vp.setScrollable(false);
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override

            public void onPageSelected(int i) {
                // Highlights the matching tab and records the page in curIndex and posItem;
                // hideBindView uses these to restore the page on resume.
                updateView(i);
                curIndex = i;
                posItem = i;
                Log.i(TAG, "当前页=" + i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        if(TextUtils.isEmpty(PrefsHelper.getShopUrl())){
            tv_buy.setVisibility(View.GONE);
        }else{
            tv_buy.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume----curIndex=" + curIndex);
        activity=(MainActivity) getActivity();
        // Each resume rebuilds the device area and header from stored preferences and the cached
        // user, then starts the firmware check and the unfinished-record request.
        checkBleConnectState();
        bindViewData();
        FirmwareUpdateUtil.getInstance().checkUpdate();
        getUnFinishRecord();
        // A true preference shows the tutorial card; the delete icon in onClick stores false.
        if(PrefsHelper.isTutorialsShown(LienBaseApplication.getApplicationContext())){
            rl_tutorials.setVisibility(View.VISIBLE);
        }else{
            rl_tutorials.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Removes the two receivers registered in onCreateView. BleConnectedStateReceiver stays
     * registered until onDestroy.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (netChangeReciver != null) {
            LienBaseApplication.getApplicationContext().unregisterReceiver(netChangeReciver);
        }
        if (fitPatchBroadcastReciver != null) {
            LienBaseApplication.getApplicationContext().unregisterReceiver(fitPatchBroadcastReciver);
        }
    }

    /**
     * A stored patch address counts as bound; hideBindView then picks the connected or
     * disconnected view.
     */
    private void checkBleConnectState() {
        if (TextUtils.isEmpty(PrefsHelper.getBleAddress(LienBaseApplication.getApplicationContext()))) {
            showBindView();
        } else {
            hideBindView();

        }
    }

    /**
     * Shows the device row and the pager at curIndex. The tabs appear only for VIP users, and then
     * the highlight and posItem are restored to curIndex.
     */
    private void hideBindView() {

        ll_disconnect.setVisibility(View.GONE);
        ll_device.setVisibility(View.VISIBLE);

        vp.setVisibility(View.VISIBLE);
        vp.setCurrentItem(curIndex);
        boolean isVip = PrefsHelper.isVip(LienBaseApplication.getApplicationContext());
        Log.i(TAG,"hideBindView isVip="+isVip);
        //检查用户是否是vip
        if (isVip) {
            ll_measure_module.setVisibility(View.VISIBLE);
            updateView(curIndex);
            posItem = curIndex;
        } else {
            ll_measure_module.setVisibility(View.GONE);
        }

        if (BleManager2.getInstance().isConnected()) {
            showConnectedView();
        } else {
            showDisconnectedView();
        }
    }

    /**
     * Unbound layout: the connect prompt is visible, and the pager, tabs, device row and battery
     * icon are hidden.
     */
    private void showBindView() {
        tv_ble_name.setText(R.string.no_device_connected);
        iv_choose_ble.setBackgroundResource(R.drawable.ic_blueteeth_off);
        iv_power.setVisibility(View.INVISIBLE);
        ll_device.setVisibility(View.INVISIBLE);
        ll_disconnect.setVisibility(View.VISIBLE);

        vp.setVisibility(View.GONE);
        ll_measure_module.setVisibility(View.GONE);

    }

    /**
     * Maps connectivity broadcasts to the network-unstable alarm.
     */
    private class NetChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // NetworkUtils type codes, following the case comments: 2 to 4 are cellular
            // generations, 1 is Wi-Fi, 0 is no network.
            int nettype = NetworkUtils.getNetworkType();
            switch (nettype) {
                case 4:
                case 3:
                case 2://2，3，4g
                    netChanged = 2;
                    System.out.println("---2 3 4G");
                    break;
                case 1://wifi
                    netChanged = 1;
                    System.out.println("---WIFI");
                    break;
                case 0://无网络－－
                    netChanged = 0;
                    System.out.println("---没有网络");
                    break;
            }
            // netChanged is updated even when the fragment is detached; only posting the alarm
            // needs an attached fragment, because it uses getString.
            if(!isAdded()){
                return;
            }
            //没有网络
            if (netChanged == 0) {
                Log.i(TAG, "网络未连接");

                Message msg = handler.obtainMessage();
                msg.what = UPDATE_EVENT_BEGIN;
                msg.obj = getString(R.string.alarm_network_unstable);
                handler.sendMessageDelayed(msg,1000);

            } else {
                Log.i(TAG, "网络已连接");

                Message msg = handler.obtainMessage();
                msg.what = UPDATE_EVENT_END;
                msg.obj = getString(R.string.alarm_network_unstable);
                handler.sendMessageDelayed(msg,1000);
            }
        }

    }

    /**
     * Handles phone adapter state, patch connection and patch battery broadcasts registered in
     * onCreateView.
     */
    public class FitPatchBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                // Phone adapter state changes are only logged.
                case "android.bluetooth.adapter.action.STATE_CHANGED":
                    // 获得蓝牙适配器设备的当前状态
                    int blestate = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (blestate) {
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Log.d("HomeFragment", "STATE_TURNING_OFF 手机蓝牙正在关闭");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            Log.d("HomeFragment", "STATE_ON 手机蓝牙开启");
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            Log.d("BleManager", "STATE_OFF 手机蓝牙关闭");
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            Log.d("HomeFragment", "STATE_TURNING_ON 手机蓝牙正在开启");
                            break;
                    }
                    break;
                case "com.sdk.bleDevice.connectedState":
                    // Rebuilds the bound-device area, which also picks the connected or
                    // disconnected view.
                    checkBleConnectState();
                    break;
                case "com.sdk.bleDevice.battery":
                    // Falls back to the last stored battery value when the extra is absent, and
                    // stores whatever value is read.
                    int batteryNum = intent.getIntExtra("com.sdk.controller.EXTRA_DATA", LienBaseApplication.getInstance().getBattery());
                    //保存电量
                    LienBaseApplication.getInstance().setBattery(batteryNum);
                    // The value -10 sets only the Bluetooth icon for the current connection, hides
                    // the battery icon, clears isPowerLow and posts no message, so a low-power
                    // alarm already in alarmSet stays.
                    if (batteryNum == -10) {
                        if (BleManager2.getInstance().isConnected()) {
                            iv_choose_ble.setBackgroundResource(R.drawable.ic_blueteeth);
                        } else {
                            iv_choose_ble.setBackgroundResource(R.drawable.ic_blueteeth_off);
                        }
                        iv_power.setVisibility(View.INVISIBLE);
                        isPowerLow = false;
                        return;
                    } else {
                        iv_power.setVisibility(View.VISIBLE);
                    }
                    // Integer division groups the reading by tens. 7 gives 0 and 15 gives 1 (low,
                    // alarm begins); 35 gives 3; 100 gives 10 (full icon). A quotient outside -1
                    // to 10 matches no case and leaves the icon and isPowerLow as they were.
                    switch (batteryNum / 10) {
                        case -1:
                            iv_power.setVisibility(View.INVISIBLE);
                            isPowerLow = false;
                            break;
                        case 0:
                        case 1:
                            iv_power.setBackgroundResource(R.drawable.ic_ble_power0);
                            isPowerLow = true;
                            break;
                        case 2:
                        case 3:
                            iv_power.setBackgroundResource(R.drawable.ic_ble_power1);
                            isPowerLow = false;
                            break;
                        case 4:
                        case 5:
                            iv_power.setBackgroundResource(R.drawable.ic_ble_power11);
                            isPowerLow = false;
                            break;
                        case 6:
                        case 7:
                            iv_power.setBackgroundResource(R.drawable.ic_ble_power111);
                            isPowerLow = false;
                            break;
                        case 8:
                        case 9:
                        case 10:
                            iv_power.setBackgroundResource(R.drawable.ic_ble_power1111);
                            isPowerLow = false;
                            break;
                    }
                    // The alarm text comes from getString, which needs the fragment attached.
                    if (!isAdded()) {
                        return;
                    }
                    //通知栏据此显示或隐藏
                    String alarm = getString(R.string.power_low_please_charge);
                    Message msg_battery = handler.obtainMessage();
                    msg_battery.obj = alarm;
                    // isPowerLow picks begin or end for the same low-power string, so a charged
                    // reading clears the alarm.
                    if (isPowerLow) {
                        msg_battery.what = UPDATE_EVENT_BEGIN;
                    } else {
                        msg_battery.what = UPDATE_EVENT_END;
                    }
                    handler.sendMessageDelayed(msg_battery, 1000);
                    break;
            }
        }
    }

    /**
     * Fetches the server's unfinished record into unFinishEcgDataModel and moves to the offline
     * page if an offline test is still inside its duration.
     */
    private void getUnFinishRecord() {
        EcgDataService ecgDataService = new EcgDataService(LienBaseApplication.getApplicationContext());
        ecgDataService.getUnfinishRecord(new ResponseCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String error_msg, Throwable error) {
                unFinishEcgDataModel = null;
                Log.e(TAG, "Get unFinish record fail");
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                Log.i(TAG, "Get unFinish record success");
                // Empty response data means no test is running. Otherwise the data is parsed into
                // unFinishEcgDataModel, which BleConnectedStateReceiver reads later.
                if (!TextUtils.isEmpty(response.data.toString())) {
                    unFinishEcgDataModel = response.toObject(EcgDataModel.class);
                    Log.d(TAG, "UnFinish record  " + unFinishEcgDataModel.toString());
                    //找到离线测试未完成的进行了
                    if (unFinishEcgDataModel.type == 3 && unFinishEcgDataModel.offlineType != null) {
                        long startTime = TimeUtils.parseTime(unFinishEcgDataModel.timebegin);
                        long typeTime = 0L;
                        int type = unFinishEcgDataModel.offlineType;
                        Log.d(TAG, "检查测试状态 type=" + type);
                        switch (type) {
                            case 12:
                                typeTime = 1000 * 60 * 60 * 12L;
                                break;
                            case 24:
                                typeTime = 1000 * 60 * 60 * 24L;
                                break;
                            case 32:
                                typeTime = 1000 * 60 * 60 * 32L;
                                break;
                        }
                        long curTime = new Date().getTime();
                        // The test still counts as running when less than its span has passed
                        // since timebegin. offlineType 24 begun 10 hours ago gives 36,000,000 ms <
                        // 86,400,000 ms, so the pager moves to the offline page. Any other code
                        // leaves typeTime at 0, so a start in the past never qualifies.
                        boolean again = curTime - startTime < typeTime;
                        Log.d(TAG, "curTime=" + curTime + ",startTime=" + startTime + ",typeTime=" + typeTime + ",again=" + again);
                        if (again) {
                            // getActivity() must be non-null when this response arrives. toOffline
                            // posts its own Runnable too, so the page switch runs inside a second
                            // UI-thread post.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    toOffline();
                                }
                            });
                        }
                    }
                } else {
                    Log.d(TAG, "Don't have anny running test  ");
                    unFinishEcgDataModel = null;
                }
            }
        });
    }

    /**
     * Selects page 2 by the same steps as an offline tab click, on the UI thread, but without the
     * lock and testing checks in onClick. It is also reached from a ModeChangeEvent with mode 10.
     */
    private void toOffline() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //模拟点击按钮跳转到离线测试
                updateView(2);
                posItem = 2;
                vp.setCurrentItem(2);
            }
        });
    }

    /**
     * Prefers the serial number stored for the saved address and falls back to the saved name.
     */
    private void showConnectedView() {
        String savedBleName = PrefsHelper.getBleName(LienBaseApplication.getApplicationContext());
        DBFitPatch dbFitPatch = FitpatchDaoOpe.queryByMac(PrefsHelper.getBleAddress(LienBaseApplication.getApplicationContext()));
        String savedSerialNum = dbFitPatch != null ? dbFitPatch.serialNumber : "";
        tv_ble_name.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(savedSerialNum)) {
            tv_ble_name.setText(savedSerialNum);
        } else {
            tv_ble_name.setText(savedBleName);
        }
        iv_choose_ble.setVisibility(View.VISIBLE);
        iv_choose_ble.setBackgroundResource(R.drawable.ic_blueteeth);
        iv_power.setVisibility(View.VISIBLE);

        // Posts an end for the Bluetooth connection error 1000 ms later, skipped while detached.
        if(!isAdded()){
            return;
        }
        //移除蓝牙连接异常提示
        Message msg = handler.obtainMessage();
        msg.what= UPDATE_EVENT_END;
        msg.obj= LienBaseApplication.getApplicationContext().getString(R.string.ble_connect_error);
        handler.sendMessageDelayed(msg,1000);

    }

    /**
     * Offers to resume the unfinished record. Confirming closes it through closeRecord. Cancelling
     * restarts the matching test page when the patch is connected and posts a CloseTestEvent with
     * 1 in every case.
     */
    private void showContinueTestDialog() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final PaceMakerDialog exitDialog = new PaceMakerDialog(getContext(), getResources().getString(R.string.continue_test));
                exitDialog.show();
                TextView tv_tip = exitDialog.findViewById(R.id.tv_tip);
                tv_tip.setText(R.string.continue_test);
                TextView tv_exit = exitDialog.findViewById(R.id.tv_exit);
                tv_exit.setText("确定");
                tv_exit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // unFinishEcgDataModel is read without a null check, so it must still be
                        // set when the user confirms.
                        LogUtil.saveLog(HomeFragment.class, String.valueOf(unFinishEcgDataModel.id), "ECG Record End", "Close unFinish test " + unFinishEcgDataModel.id);
                        closeRecord(unFinishEcgDataModel.id);
                        exitDialog.dismiss();
                    }
                });
                TextView tv_cancel = exitDialog.findViewById(R.id.tv_cancel);
                tv_cancel.setText("取消");
                tv_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Resuming needs a live connection; without one a toast is shown
                                // and nothing restarts, but the CloseTestEvent below is still
                                // posted.
                                if (unFinishEcgDataModel != null) {
                                    if (!BleManager2.getInstance().isConnected()) {
                                        Toast.makeText(getActivity(), "请建立蓝牙连接", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    activity.viewPager.setCurrentItem(0);
                                    // Type 1 resumes the quick test with mode_test 1, and type 2
                                    // resumes the real-time test with mode_test 2. Both rewrite
                                    // type to 1 before handing the model to that page's static
                                    // field and starting it, and showAlarm then redisplays any
                                    // pending alarms.
                                    if (unFinishEcgDataModel.type == 1) {
                                        unFinishEcgDataModel.mode_test = 1;
                                        unFinishEcgDataModel.type = Short.valueOf((short) 1);
                                        QuicklyTestFragment.ecgDataModel = unFinishEcgDataModel;
                                        quicklyTestFragment.start();
                                        showAlarm();
                                    } else if (unFinishEcgDataModel.type == 2) {
                                        unFinishEcgDataModel.mode_test = 2;
                                        unFinishEcgDataModel.type = Short.valueOf((short) 1);
                                        RealTimeTestFragment.ecgDataModel = unFinishEcgDataModel;
                                        realTimeTestFragment.start();
                                        showAlarm();
                                    }
                                }
                            }
                        });
                        EventBus.getDefault().post(new CloseTestEvent(1));
                        exitDialog.dismiss();
                    }
                });

            }
        });
    }


    /**
     * Asks whether to stop the offline test on the patch. Confirming clears offlineTestRunning and
     * calls queryMeasureState on BleManager2; cancel only dismisses. It posts to the UI thread, so
     * receiver callbacks can call it from any thread.
     */
    public void showOfflineTestingDialog() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final PaceMakerDialog dialog = new PaceMakerDialog(getContext(), getResources().getString(R.string.offline_testing_dialog_msg));
                dialog.show();
                TextView tv_tip = dialog.findViewById(R.id.tv_tip);
                tv_tip.setText("手环在离线测试中\n确定后关闭离线测试进行实时测试吗？");
                TextView tv_exit = dialog.findViewById(R.id.tv_exit);
                tv_exit.setText("确定");
                tv_exit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        offlineTestRunning = false;
                        BleManager2.getInstance().queryMeasureState();
                        dialog.dismiss();
                    }
                });
                TextView tv_cancel = dialog.findViewById(R.id.tv_cancel);
                tv_cancel.setText("取消");
                tv_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

            }
        });
    }


    /**
     * Shows the no-device state and sets the BleManager2 MTU value to 3. Only when a test is
     * running does it begin the Bluetooth connection error alarm, which also clears every other
     * alarm in the handler.
     */
    private void showDisconnectedView() {
        iv_choose_ble.setVisibility(View.VISIBLE);
        iv_choose_ble.setBackgroundResource(R.drawable.ic_blueteeth_off);
        iv_power.setVisibility(View.INVISIBLE);
        tv_ble_name.setVisibility(View.VISIBLE);
        tv_ble_name.setText(R.string.no_device_connected);

        Log.e(TAG," mtu change HomeFragment showDisconnectedView");
        BleManager2.getInstance().setMtu(3);

        //测量中断开时显示蓝牙连接异常
        if (TestManager.getInstance().isTesting()) {
            Message msg = handler.obtainMessage();
            msg.what = UPDATE_EVENT_BEGIN;
            msg.obj = LienBaseApplication.getApplicationContext().getString(R.string.ble_connect_error);
            handler.sendMessageDelayed(msg, 1000);
        }
    }

    /**
     * Posts the detection-failed alarm 1000 ms later and queries the patch's measure state, both
     * from the UI thread.
     */
    private void showExceptionEnd() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                msg.what = UPDATE_EVENT_BEGIN;
                msg.obj = getString(R.string.detecting_fail);
                handler.sendMessageDelayed(msg, 1000);
                BleManager2.getInstance().queryMeasureState();
            }
        });
    }

    /**
     * Highlights tab 0, 1 or 2 with the selected background and text color and resets the other
     * two; any other index changes nothing. Returns early when detached, because getResources
     * needs an attached fragment.
     */
    final void updateView(int index) {
        if (!isAdded()) {
            Log.e(TAG, "Fragment is not attached to Activity,can not update view");
            return;
        }
        //高亮当前选中的测量模式
        if (index == 0) {
            tv_ss.setBackgroundResource(R.drawable.measure_module_select_bg);
            tv_ks.setBackground(null);
            tv_lx.setBackground(null);
            tv_ss.setTextColor(getResources().getColor(R.color.measure_module_text_color_select));
            tv_ks.setTextColor(getResources().getColor(R.color.measure_module_text_color_normal));
            tv_lx.setTextColor(getResources().getColor(R.color.measure_module_text_color_normal));
        } else if (index == 1) {
            tv_ss.setBackground(null);
            tv_ks.setBackgroundResource(R.drawable.measure_module_select_bg);
            tv_lx.setBackground(null);
            tv_ss.setTextColor(getResources().getColor(R.color.measure_module_text_color_normal));
            tv_ks.setTextColor(getResources().getColor(R.color.measure_module_text_color_select));
            tv_lx.setTextColor(getResources().getColor(R.color.measure_module_text_color_normal));
        } else if (index == 2) {
            tv_ss.setBackground(null);
            tv_ks.setBackground(null);
            tv_lx.setBackgroundResource(R.drawable.measure_module_select_bg);
            tv_ss.setTextColor(getResources().getColor(R.color.measure_module_text_color_normal));
            tv_ks.setTextColor(getResources().getColor(R.color.measure_module_text_color_normal));
            tv_lx.setTextColor(getResources().getColor(R.color.measure_module_text_color_select));
        }
    }


    @Override
    public void onClick(View v) {
        //正处于测量状态，不能进行任何操作
        if (LienBaseApplication.getInstance().isLock() || TestManager.getInstance().isTesting()) {
            return;
        }
        switch (v.getId()) {
            case R.id.tv_ss:
                // Pages can be switched only when UploadState.testingState is 0.
                if (UploadState.testingState == 0) {
                    vp.setCurrentItem(0);
                    updateView(0);
                    posItem = 0;
                }
                break;
            case R.id.tv_ks:
                if (UploadState.testingState == 0) {
                    //模拟点击按钮
                    vp.setCurrentItem(1);
                    updateView(1);
                    posItem = 1;
                }
                break;
            case R.id.tv_lx:
                if (UploadState.testingState == 0) {
                    //模拟点击按钮
                    vp.setCurrentItem(2);
                    updateView(2);
                    posItem = 2;
                }
                break;

            // With no saved patch name, the bind screen opens. Otherwise a disconnected patch is
            // reconnected by its saved address, and a connected one ignores the click.
            case R.id.ll_device:
                String bleName = PrefsHelper.getBleName(LienBaseApplication.getApplicationContext());
                String bleAddr = PrefsHelper.getBleAddress(LienBaseApplication.getApplicationContext());
                if (TextUtils.isEmpty(bleName)) {
                    startActivity(new Intent(getActivity(), BindDeviceActivity.class));
                } else {
                    if (!BleManager2.getInstance().isConnected()) {
                        Log.e(TAG, "连接设备--address=" + bleAddr);
                        BleManager2.getInstance().connectByAddress(bleAddr);
                    }
                }
                break;
            case R.id.tv_activate:
                startActivity(new Intent(getActivity(), StepStoneActivity.class));
                break;
            case R.id.tv_buy:
                startActivity(new Intent(getContext(), ShopActivity.class));
                break;
            case R.id.bt_connect:
                startActivity(new Intent(getActivity(), BindDeviceActivity.class));
                break;
            case R.id.iv_tutorials:
                Intent intent1 = new Intent(getActivity(),TutorialsImagesActivity.class);
                intent1.putExtra("type",0);
                startActivity(intent1);
                break;
            case R.id.iv_tutorials_delete:
                // Storing false keeps the card hidden on later resumes.
                PrefsHelper.setTutorialsShown(LienBaseApplication.getApplicationContext(),false);
                rl_tutorials.setVisibility(View.GONE);
                break;
            default:
                break;
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //注册广播
        if (!isRegistered) {
            isRegistered = true;
            receiver = new BleConnectedStateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.sdk.bleDevice.connectedState");
            LienBaseApplication.getApplicationContext().registerReceiver(receiver, filter);
            Log.i(TAG, "Register Broadcast");
        }
        // Pairs with unregister in onDestroy; the two subscriber methods below run on the main
        // thread.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            //注销广播
            isRegistered = false;
            LienBaseApplication.getApplicationContext().unregisterReceiver(receiver);
        }
        EventBus.getDefault().unregister(this);
        // Drops delayed alarm messages, so none reach the views after destruction.
        if(handler!=null){
            handler.removeCallbacksAndMessages(null);
        }
    }


    /**
     * A lead-off event begins the lead-off alarm only when that alarm is not already active and
     * RealTimeTestFragment's static flag agrees. The contains check avoids reposting while the
     * alarm stands, and the set ignores any duplicate posted within the 1000 ms delay.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventMain(LeadOffEvent leadOffEvent) {
        if (leadOffEvent.leadOff) {
            String event = getActivity().getResources().getString(R.string.daoliantuoluo);
            boolean contains = alarmSet.contains(event);
            if (!contains && RealTimeTestFragment.is_lead_off) {
                Log.e("ecgTest", "导联脱落***开始");
                Message msg = handler.obtainMessage();
                msg.what = UPDATE_EVENT_BEGIN;
                msg.obj = getActivity().getResources().getString(R.string.daoliantuoluo);
                handler.sendMessageDelayed(msg, 1000);
            }
        }
    }

    /**
     * Mode 10 moves to the offline page through toOffline; other modes are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventMain(ModeChangeEvent modeChangeEvent) {
        if(modeChangeEvent.mode==10){
            toOffline();
        }
    }

    /**
     * Shows the banner again with the last joined alarm text whenever any alarm is active, without
     * checking test state; the continue dialog calls it after restarting a test.
     */
    public void showAlarm(){
        if(alarmSet!=null&&alarmSet.size()>0){
            title_layout.setVisibility(View.GONE);
            ll_fall_off.setVisibility(View.VISIBLE);
            tv_autoscroll.setText(alarmStr);
        }
    }
}
