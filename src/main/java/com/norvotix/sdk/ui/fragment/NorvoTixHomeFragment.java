/*
 * Drives a home screen that hosts three measurement pages in a pager with swiping turned off. It
 * mirrors the bound Bluetooth device, its battery and the phone's network in a header and in a
 * scrolling alarm banner. Broadcast receivers, event-bus subscribers and delayed posts all send
 * alarm text into one Handler, which owns the alarm set and decides whether the banner or the
 * title bar is visible. On resume the fragment asks the server for an unfinished measurement and
 * keeps it in unFinishEcgDataModel. A later device-connected broadcast reads that field and may
 * close the record, first uploading any local data past the stored offset. Registrations follow
 * the lifecycle: the connection receiver and EventBus go from onCreate to onDestroy, the network
 * and device receivers from onCreateView to onDestroyView, and the host activity reference is set
 * only in onResume.
 */
package com.norvotix.sdk.ui.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.norvotix.sdk.eventbus.NorvoTixBackStatus;
import com.norvotix.sdk.ui.activity.NorvoTixLienBindBleDeviceActivity;
import com.norvotix.sdk.ui.activity.NorvoTixLienMainActivity;
import com.obvifen.R;
import com.obvifen.common.UploadState;
import com.obvifen.ble.BleManager2;
import com.obvifen.event.CloseTestEvent;
import com.obvifen.event.LeadOffEvent;
import com.obvifen.event.ModeChangeEvent;
import com.obvifen.ecg.measure.EcgTestBase;
import com.obvifen.ecg.measure.TestManager;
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
import com.obvifen.ui.activity.ShopActivity;
import com.obvifen.ui.activity.StepStoneActivity;
import com.obvifen.ui.activity.TutorialsImagesActivity;
import com.obvifen.ui.adapter.ViewPagerAdapter;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.ui.component.ViewPagerFixed;
import com.obvifen.ui.dialog.PaceMakerDialog;
import com.obvifen.ui.fragment.HomeFragment;
import com.obvifen.utils.EcgFileUtils;
import com.obvifen.utils.FirmwareUpdateUtil;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.NetworkUtils;
import com.obvifen.utils.PrefsHelper;
import com.obvifen.utils.PushDataUploader;
import com.obvifen.utils.TimeUtils;
import com.obvifen.utils.TitleBarUtils;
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

public class NorvoTixHomeFragment extends Fragment implements View.OnClickListener {
    /**
     * Log tag used by most log calls here; some calls use literal tags such as "Alarm", "device1",
     * "ecgTest" and "BleManager" instead, so filtering on this tag alone misses them.
     */
    public static final String TAG = "HomeFragment";
    /**
     * 起始状态
     */
    public static final int UPDATE_EVENT_BEGIN = 100;
    /**
     * 结束状态
     */
    public static final int UPDATE_EVENT_END = 101;
    /**
     * Third handler code, next to UPDATE_EVENT_BEGIN (add an alarm text) and UPDATE_EVENT_END
     * (remove one). It empties the alarm set and the banner text and swaps the banner back for the
     * title bar, whatever alarms were pending.
     */
    public static final int TEST_END = 102;
    public UserModel userModel;
    /**
     * Latest unfinished record from the server. Every getUnFinishRecord result replaces it, and it
     * becomes null when the server returns nothing or the request fails. The connection receiver,
     * closeRecord and the dialog handlers read it, and closeRecord and those handlers dereference
     * it directly, so they depend on it having been set first.
     */
    public EcgDataModel unFinishEcgDataModel;
    public FitpatchModel fitpatchModel = null;
    /**
     * Index of the selected page: 0 real-time, 1 quick, 2 offline, following the order in
     * initFragment. The page listener, the tab clicks and toOffline all write it.
     */
    public int posItem = 0;
    /**
     * 当前网络，无-0，wifi-1，手机网络-2
     */
    public int netChanged = 0;
    public boolean isMeasuring = false;
    public ImageView iv_warn, iv_power, iv_user_head, iv_pace;
    public ImageView iv_choose_ble, iv_tutorials, iv_tutorials_delete;
    public RelativeLayout ll_device, title_layout, rl_tutorials;
    public LinearLayout ll_disconnect, ll_measure_module, ll_fall_off;
    public TextView tv_ks, tv_ss, tv_lx, tv_ble_name, tv_warn, tv_autoscroll, username, tv_isbound, tv_buy;
    /**
     * Pager for the three test fragments. initView calls setScrollable(false) on it, so pages
     * change only through setCurrentItem calls from the tabs, hideBindView and toOffline.
     */
    public ViewPagerFixed vp;
    /**
     * Host activity, cast and assigned only in onResume. goBack calls into it, so a back press
     * must come after the first onResume.
     */
    public NorvoTixLienMainActivity activity;
    /**
     * 设备电量是否过低
     */
    public boolean isPowerLow;
    /**
     * 是否支持起搏器
     */
    private boolean isOpenPACE;
    /**
     * 报警事件，通用字符串
     */
    String alarmStr = "";
    /**
     * 报警事件集合
     */
    HashSet<String> alarmSet = new HashSet<>();
    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the fragment. Apart from showAlarm, this is where alarmSet and alarmStr change and where the
     * banner and title bar are swapped. Callers in this class post to it with a 1000 ms delay, and
     * onDestroy clears whatever is still queued.
     */
    public Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_EVENT_BEGIN: {
                    String temp = (String) msg.obj;
                    // The connection-error text is treated apart from the other alarms. It wipes
                    // every pending alarm, shows only itself and is never added to the set. It
                    // also shows the banner without the testing check used below.
                    if (LienBaseApplication.getApplicationContext().getString(R.string.ble_connect_error).equals(temp)) {
                        Log.e("Alarm", "add event 蓝牙连接异常");
                        alarmSet.clear();
                        alarmStr = "";
                        tv_autoscroll.setText(LienBaseApplication.getApplicationContext().getString(R.string.ble_connect_error));
                        if (ll_fall_off.getVisibility() == View.GONE) {
                            ll_fall_off.setVisibility(View.VISIBLE);
                            title_layout.setVisibility(View.GONE);
                        }
                        return;
                    }
                    // A HashSet ignores a repeated alarm: add returns false and the set is
                    // unchanged. The same text posted twice is therefore shown once, while the
                    // banner text is still rebuilt.
                    boolean isAlarmAdd = alarmSet.add(temp);
                    Log.e("Alarm", "add event " + temp + " is " + (isAlarmAdd) + " to alarmSet,alarmSet size is " + alarmSet.size());

                    //移除前缀中括号
                    alarmStr = alarmSet.toString();
                    alarmStr = alarmStr.replace("[", "");
                    alarmStr = alarmStr.replace("]", "");
                    alarmStr = alarmStr.replace(",", " ");
                    Log.i("Alarm", "Show the alarm event=" + alarmStr);

                    boolean testing = TestManager.getInstance().isTesting();
                    long testTime = TestManager.getInstance().getTimestamp();
                    // The banner is shown only while a test runs and TestManager's timestamp is
                    // greater than 8. Otherwise the text is still updated, but the title bar stays
                    // visible; showAlarm can reveal the banner later because the set keeps the
                    // alarm.
                    boolean flag = TestManager.getInstance().getTimestamp() > 8;
                    Log.i("Alarm", "testing" + testing);
                    Log.i("Alarm", "testTime" + testTime);
                    Log.i("Alarm", "flag" + flag);

                    tv_autoscroll.setText(alarmStr);
                    if (testing && flag) {
                        Log.i("Alarm", "show alarm");
                        title_layout.setVisibility(View.GONE);
                        ll_fall_off.setVisibility(View.VISIBLE);
                    } else {
                        Log.i("Alarm", "Hide alarm");
                        ll_fall_off.setVisibility(View.GONE);
                        title_layout.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                case UPDATE_EVENT_END: {
                    String event = (String) msg.obj;
                    // When the last alarm is removed, the banner is hidden and the warning icon is
                    // reset. Otherwise only the text is rebuilt and visibility is left as it was.
                    // An end for the connection-error text removes nothing, because that text
                    // never enters the set, but it still hides the banner when the set is empty.
                    boolean removeResult = alarmSet.remove(event);
                    Log.e("Alarm", "Remove event " + event + " " + removeResult);
                    if (alarmSet.size() == 0) {
                        Log.e("Alarm", "Receive end, alarmSet is empty,Hide event view,alarmSet size=" + alarmSet.size());
                        iv_warn.setBackgroundResource(R.drawable.ic_homepage_notice_red);
                        ll_fall_off.setVisibility(View.GONE);
                        title_layout.setVisibility(View.VISIBLE);
                    } else {
                        //移除前缀中括号
                        alarmStr = alarmSet.toString();
                        alarmStr = alarmStr.replace("[", "");
                        alarmStr = alarmStr.replace("]", "");
                        alarmStr = alarmStr.replace(",", " ");

                        Log.i("Alarm", "Update the alarm text:" + alarmStr);
                        tv_autoscroll.setText(alarmStr);
                    }

                    break;
                }
                case TEST_END: {
                    alarmSet.clear();
                    alarmStr = "";
                    Log.i("Alarm", "Test finish reset alarm alarmStr=" + alarmStr + ",alarmSet=" + alarmSet);
                    ll_fall_off.setVisibility(View.GONE);
                    title_layout.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
    };
    private View mView;
    private ViewPagerAdapter viewPagerAdapter;
    private TextView tv_title_name, tv_right;
    private Button bt_connect;
    private ImageView iv_right, iv_left;
    private FragmentManager fragmentManager;
    /**
     * 存放 FragmentList
     */
    private List<Fragment> fragmentList;
    /**
     * 实时 测试Fragment
     */
    private NorvoTixRealTimeTestFragment realTimeTestFragment;
    /**
     * 快速 测试Fragment
     */
    private NorvoTixQuicklyTestFragment quicklyTestFragment;
    /**
     * 离线 测试Fragment
     */
    private NorvoTixOfflineTestFragment offlineTestFragment;
    private NetChangedReceiver netChangeReciver;
    /**
     * Registered in onCreate behind isRegistered and unregistered in onDestroy, so it lives as
     * long as the fragment rather than its view. It listens to the same connection action as
     * fitPatchBroadcastReciver, and both run for each such broadcast.
     */
    private BleConnectedStateReceiver receiver;
    private FitPatchBroadcastReceiver fitPatchBroadcastReciver;
    private boolean isVIP = false;
    /**
     * Page restored by hideBindView. Only the page listener writes it, and that listener also
     * fires for programmatic page changes.
     */
    int curIndex = 0;
    private boolean isRegistered = false;
    /**
     * Set true only when the device reports work mode 2 after connecting. It is cleared at the
     * start of every connection broadcast and when the offline-testing notice is dismissed.
     */
    public boolean offlineTestRunning = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers on the application context, so the receiver is not tied to any activity and
        // stays until onDestroy removes it. The flag stops a second registration while one is
        // live; onDestroy resets it.
        if (!isRegistered) {
            isRegistered = true;
            this.receiver = new BleConnectedStateReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.sdk.bleDevice.connectedState");
            LienBaseApplication.getApplicationContext().registerReceiver(receiver, intentFilter);
            Log.i(TAG, "Register Broadcast");
        }
        // EventBus delivers ModeChangeEvent, NorvoTixBackStatus and LeadOffEvent on the main
        // thread to the subscriber methods below. This registration is matched by the unregister
        // in onDestroy, not onDestroyView.
        EventBus.getDefault().register(this);

    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The child fragment manager makes the three pages children of this fragment. The call
        // order matters: initFragment sets the adapter on vp, which initView looks up.
        fragmentManager = getChildFragmentManager();
        mView = inflater.inflate(R.layout.fragment_kangaroo_health_home, container, false);
        initView();
        initFragment();
        initTitleBar();
        // 手机网络连接变化
        IntentFilter filter = new IntentFilter();
        filter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        netChangeReciver = new NetChangedReceiver();
        // Like the receiver below, this one is registered each time the view is created and
        // removed in onDestroyView.
        LienBaseApplication.getApplicationContext().registerReceiver(netChangeReciver, filter);
        //蓝牙设备连接变化
        fitPatchBroadcastReciver = new FitPatchBroadcastReceiver();
        IntentFilter filter2 = new IntentFilter();
        // Besides the adapter on/off action, this receiver takes the device connection, battery
        // and test-state actions. Its switch has no case for the test-state action, so that
        // broadcast is only logged.
        filter2.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter2.addAction("com.sdk.bleDevice.connectedState");
        filter2.addAction("com.sdk.bleDevice.battery");
        filter2.addAction("com.sdk.ble.testState");
        LienBaseApplication.getApplicationContext().registerReceiver(fitPatchBroadcastReciver, filter2);
        return mView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            isRegistered = false;
            LienBaseApplication.getApplicationContext().unregisterReceiver(receiver);
        }
        EventBus.getDefault().unregister(this);
        // Alarm posts are delayed by 1000 ms, so some may still be queued at destruction. Removing
        // them keeps them from running against views after the fragment is gone.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registrations in onCreateView. From here until the view is created again,
        // no network, battery or adapter broadcasts reach the fragment.
        if (netChangeReciver != null) {
            LienBaseApplication.getApplicationContext().unregisterReceiver(netChangeReciver);
        }
        if (fitPatchBroadcastReciver != null) {
            LienBaseApplication.getApplicationContext().unregisterReceiver(fitPatchBroadcastReciver);
        }
    }

    /**
     * The order in which pages are added fixes the indexes used everywhere else: 0 real-time, 1
     * quick, 2 offline. Only the real-time page receives the handler, so it is the only page given
     * a way to post alarms into the banner.
     */
    private void initFragment() {
        fragmentList = new ArrayList<>();
        realTimeTestFragment = new NorvoTixRealTimeTestFragment();
        quicklyTestFragment = new NorvoTixQuicklyTestFragment();
        offlineTestFragment = new NorvoTixOfflineTestFragment();
        fragmentList.add(realTimeTestFragment);
        fragmentList.add(quicklyTestFragment);
        fragmentList.add(offlineTestFragment);
        viewPagerAdapter = new ViewPagerAdapter(fragmentManager, fragmentList);
        vp.setAdapter(viewPagerAdapter);
        realTimeTestFragment.setHandler(handler);
    }

    /**
     * The left icon acts as back through goBack, and the right icon is hidden. NorvoTixBackStatus
     * events later hide or show the left icon.
     */
    private void initTitleBar() {
        iv_left = (ImageView) mView.findViewById(R.id.iv_left);
        tv_title_name = (TextView) mView.findViewById(R.id.tv_title_name);
        iv_right = (ImageView) mView.findViewById(R.id.iv_right);
        tv_right = (TextView) mView.findViewById(R.id.tv_right);
        tv_title_name.setText(R.string.norvotix_main_title);
        iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });
        iv_right.setVisibility(View.GONE);
        TitleBarUtils.setupTitleBar(mView.findViewById(R.id.fg_title_layout), iv_left, tv_title_name);
    }

    /**
     * Takes the user model, finds every header view and sends their clicks to onClick. vp is found
     * here, and initFragment relies on it afterwards.
     */
    private void initView() {
        userModel = LienBaseApplication.getInstance().getUserModel();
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
        ll_fall_off = (LinearLayout) mView.findViewById(R.id.ll_fall_off);
        iv_choose_ble = (ImageView) mView.findViewById(R.id.iv_choose_ble);
        tv_autoscroll = (TextView) mView.findViewById(R.id.tv_autoscroll);
        title_layout = (RelativeLayout) mView.findViewById(R.id.title_layout);
        ll_measure_module = (LinearLayout) mView.findViewById(R.id.ll_measure_module);
        ll_disconnect = (LinearLayout) mView.findViewById(R.id.ll_disconnect);
        tv_buy = (TextView) mView.findViewById(R.id.tv_buy);
        bt_connect = (Button) mView.findViewById(R.id.bt_connect);
        rl_tutorials = (RelativeLayout) mView.findViewById(R.id.rl_tutorials);
        iv_tutorials = (ImageView) mView.findViewById(R.id.iv_tutorials);
        iv_tutorials_delete = (ImageView) mView.findViewById(R.id.iv_tutorials_delete);
        tv_ss.setOnClickListener(this);
        tv_ks.setOnClickListener(this);
        tv_lx.setOnClickListener(this);
        ll_device.setOnClickListener(this);
        tv_buy.setOnClickListener(this);
        bt_connect.setOnClickListener(this);
        iv_tutorials.setOnClickListener(this);
        iv_tutorials_delete.setOnClickListener(this);
        vp = (ViewPagerFixed) mView.findViewById(R.id.vp_home);
        vp.setScrollable(false);
        //设置监听
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Also fires when setCurrentItem changes the page, so curIndex and posItem follow
                // tab clicks and toOffline as well as this listener's own repaint.
                updateView(i);
                curIndex = i;
                posItem = i;
                Log.i(TAG, "当前页=" + i);
            }
        });

        // 没有购买信息时隐藏购买入口
        if (TextUtils.isEmpty(PrefsHelper.getShopUrl())) {
            // Checked only while the view is built, so a shop URL that appears later shows the buy
            // entry only after the view is created again.
            tv_buy.setVisibility(View.GONE);
        } else {
            tv_buy.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 检查蓝牙连接状态
     */
    private void checkBleConnectState() {
        // A stored device address decides between the bind prompt and the device panel, not a live
        // connection. hideBindView then checks the live connection separately.
        String blueToothBleMac = PrefsHelper.getBleAddress(LienBaseApplication.getApplicationContext());
        if (TextUtils.isEmpty(blueToothBleMac)) {
            showBindView();
        } else {
            hideBindView();
        }
    }

    /**
     * 已绑定设备-显示给设备UI
     */
    private void hideBindView() {
        // Restores the last page with setCurrentItem(curIndex). The measurement tabs appear only
        // for VIP users, and only then is updateView called to highlight the current tab.
        ll_disconnect.setVisibility(View.GONE);
        ll_device.setVisibility(View.VISIBLE);
        vp.setVisibility(View.VISIBLE);
        vp.setCurrentItem(curIndex);
        // VIP,可测量
        boolean isVip = PrefsHelper.isVip(LienBaseApplication.getApplicationContext());
        Log.i(TAG, "hideBindView isVip=" + isVip);
        if (isVip) {
            ll_measure_module.setVisibility(View.VISIBLE);
            updateView(curIndex);
        } else {
            ll_measure_module.setVisibility(View.GONE);
        }

        // Runs on every refresh, including the one from onResume, so the connected or disconnected
        // header is rebuilt each time the screen resumes.
        if (BleManager2.getInstance().isConnected()) {
            showConnectedView();
        } else {
            showDisconnectedView();
        }
    }

    /**
     * 未绑定设备显示UI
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
     * 已连接设备显示UI
     */
    private void showConnectedView() {
        // The label prefers the serial number from the local device table for the stored address.
        // It falls back to the value from getBleName when there is no row or the serial number is
        // empty.
        String blueToothBleMac = PrefsHelper.getBleName(LienBaseApplication.getApplicationContext());

        String serialNumber = "";
        String mac = PrefsHelper.getBleAddress(LienBaseApplication.getApplicationContext());
        DBFitPatch dbFitPatch = FitpatchDaoOpe.queryByMac(mac);
        if (dbFitPatch != null) {
            serialNumber = dbFitPatch.serialNumber;
        }
        tv_ble_name.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(serialNumber)) {
            tv_ble_name.setText(serialNumber);
        } else {
            tv_ble_name.setText(blueToothBleMac);
        }

        iv_choose_ble.setVisibility(View.VISIBLE);
        iv_choose_ble.setBackgroundResource(R.drawable.ic_blueteeth);
        iv_power.setVisibility(View.VISIBLE);

        // The connection-error text is removed 1000 ms later through the handler. If nothing else
        // is pending at that point, UPDATE_EVENT_END also hides the banner.
        if (isAdded()) {
            // 移除蓝牙连接异常的报警
            Message mm = handler.obtainMessage();
            mm.what = UPDATE_EVENT_END;
            mm.obj = LienBaseApplication.getApplicationContext().getString(R.string.ble_connect_error);
            handler.sendMessageDelayed(mm, 1000);
        }
    }

    /**
     * 蓝牙设备断开
     * ①蓝牙断开。
     */
    private void showDisconnectedView() {
        iv_choose_ble.setVisibility(View.VISIBLE);
        iv_choose_ble.setBackgroundResource(R.drawable.ic_blueteeth_off);
        iv_power.setVisibility(View.INVISIBLE);
        tv_ble_name.setVisibility(View.VISIBLE);
        tv_ble_name.setText(R.string.no_device_connected);

        Log.e(TAG, " mtu change HomeFragment showDisconnectedView");
        // Runs on every disconnected refresh, including those triggered from onResume while the
        // device is absent, and not only when a connection drops.
        BleManager2.getInstance().setMtu(3);

        //测量中断开蓝牙时显示蓝牙连接异常报警
        if (TestManager.getInstance().isTesting()) {
            // Goes through UPDATE_EVENT_BEGIN, which clears every other pending alarm before
            // showing the connection error.
            Message mm = handler.obtainMessage();
            mm.what = UPDATE_EVENT_BEGIN;
            mm.obj = LienBaseApplication.getApplicationContext().getString(R.string.ble_connect_error);
            handler.sendMessageDelayed(mm, 1000);
        }
    }

    /**
     * Highlights one of the three tab labels and clears the other two. An index outside 0 to 2
     * changes nothing. The isAdded check skips the update when the fragment is detached.
     */
    final void updateView(int index) {

        if (!isAdded()) {
            Log.e(TAG, "Fragment is not attached to Activity,can not update view");
            return;
        }

        if (index == 0) {
            tv_ss.setBackgroundResource(R.drawable.norvotix_measure_module_select_bg);
            tv_ks.setBackground(null);
            tv_lx.setBackground(null);
        } else if (index == 1) {
            tv_ss.setBackground(null);
            tv_ks.setBackgroundResource(R.drawable.norvotix_measure_module_select_bg);
            tv_lx.setBackground(null);
        } else if (index == 2) {
            tv_ss.setBackground(null);
            tv_ks.setBackground(null);
            tv_lx.setBackgroundResource(R.drawable.norvotix_measure_module_select_bg);
        }
    }

    /**
     * Asks before leaving only when a test is running in mode 1 or 2. Any other mode, or no test,
     * finishes the host activity at once. It relies on activity having been set in onResume.
     */
    final void goBack() {

        LogUtil.saveLog(NorvoTixHomeFragment.class, null, "PressKeyBack", "click");

        //如果正在测量就提示是否退出
        if (TestManager.getInstance().isTesting() &&
                (TestManager.getInstance().current.getTestMode() == 1 || TestManager.getInstance().current.getTestMode() == 2)) {
            activity.showExitDialog();
        } else {
            activity.finish();
        }
    }

    /**
     * Every click is ignored while the application lock is held or a test is running. Tab switches
     * are additionally allowed only while UploadState.testingState is 0.
     */
    @Override
    public void onClick(View v) {
        if (LienBaseApplication.getInstance().isLock()) {
            return;
        }
        if (TestManager.getInstance().isTesting()) {
            return;
        }
        int id = v.getId();
        // With no stored device name, the bind screen opens with type 10. With a name, a tap
        // reconnects to the stored address unless the device is already connected, in which case
        // nothing happens.
        if (id == R.id.ll_device) {
            String bindBle = PrefsHelper.getBleName(LienBaseApplication.getApplicationContext());
            String blueToothBleMac = PrefsHelper.getBleAddress(LienBaseApplication.getApplicationContext());
            if (TextUtils.isEmpty(bindBle)) {
                Intent intent1 = new Intent(getActivity(), NorvoTixLienBindBleDeviceActivity.class);
                intent1.putExtra("type", 10);
                startActivity(intent1);
            } else {
                if (!BleManager2.getInstance().isConnected()) {
                    Log.e(TAG, "连接设备--address=" + blueToothBleMac);
                    BleManager2.getInstance().connectByAddress(blueToothBleMac);
                }
            }
        } else if (id == R.id.tv_activate) {
            startActivity(new Intent(getActivity(), StepStoneActivity.class));
        } else if (id == R.id.tv_buy) {
            startActivity(new Intent(getContext(), ShopActivity.class));
        } else if (id == R.id.bt_connect) {
            Intent intent1 = new Intent(getActivity(), NorvoTixLienBindBleDeviceActivity.class);
            intent1.putExtra("type", 10);
            startActivity(intent1);
        } else if (id == R.id.tv_ks) {
            if (UploadState.testingState == 0) {
                vp.setCurrentItem(1);
                updateView(1);
                posItem = 1;
            }
        } else if (id == R.id.tv_ss) {
            if (UploadState.testingState == 0) {
                vp.setCurrentItem(0);
                updateView(0);
                posItem = 0;
            }
        } else if (id == R.id.tv_lx) {
            if (UploadState.testingState == 0) {
                vp.setCurrentItem(2);
                updateView(2);
                posItem = 2;
            }
        } else if (id == R.id.iv_tutorials) {
            Intent i = new Intent(getActivity(), TutorialsImagesActivity.class);
            i.putExtra("type", 0);
            startActivity(i);
        } else if (id == R.id.iv_tutorials_delete) {
            // Writes false to the tutorials preference and hides the panel until the next onResume
            // makes it visible again.
            PrefsHelper.setTutorialsShown(LienBaseApplication.getApplicationContext(), false);
            rl_tutorials.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the close request for a server record with the current time as its end time. Status 2
     * also fills the upload-end time, while other statuses, such as 11 after a failed upload,
     * leave it empty. closeType is passed through unchanged, and every caller here passes 2.
     */
    final void closeServerEcgMeasure(final long ecgId, short status, int closeType) {

        EcgDataModel model = new EcgDataModel();
        // The cast narrows the long id. Ids that come through closeRecord start out as int, so
        // they keep their value.
        model.id = (int) ecgId;
        model.closeType = closeType;
        model.status = status;
        model.timeend = TimeUtils.formatTime(new Date().getTime());
        if (status == 2) {
            model.timeuploadend = TimeUtils.formatTime(new Date().getTime());
        }
        Log.i(TAG, "closeLastRecord " + model.toString());

        // The success and failure callbacks both show a toast through getActivity, so they expect
        // the fragment to still have a host when the response arrives.
        new EcgDataService(LienBaseApplication.getApplicationContext()).closeEcgMeasure(model, new ResponseCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                Log.d(TAG, "结束测量成功，ecgId =" + ecgId);
                Toast.makeText(getActivity(), R.string.end_test_success, Toast.LENGTH_SHORT).show();
                LogUtil.saveLog(getClass(), String.valueOf(ecgId), "ECG Record Begin", "close last record ecgId=" + ecgId + " success");

                //将ECG数据记录标记为已关闭
                EcgRecord ecgRecord = EcgRecordOp.queryEcgRecord(ecgId);
                if (ecgRecord != null) {
                    EcgRecord record = new EcgRecord();
                    record.ecgId = String.valueOf(ecgId);
                    record.position = ecgRecord.position;
                    record.isClose = true;
                    EcgRecordOp.updateEcgRecord(record);
                }

            }

            @Override
            public void onFailure(String errMsg, Throwable error) {
                // Failure releases the application lock that makes onClick ignore input, and it
                // leaves the local record untouched.
                LienBaseApplication.getInstance().setLock(false);
                LogUtil.saveLog(EcgTestBase.class, String.valueOf(ecgId), "ECG Record Begin", "close record ecgId=" + ecgId + " fail");
                Log.e(TAG, "结束测量失败，ecgId =" + ecgId);
                Toast.makeText(getActivity(), R.string.end_test_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Resets UploadState.unfinishChecked, then asks the server for a running measurement. Every
     * outcome overwrites unFinishEcgDataModel with the parsed model or null, and the connection
     * receiver uses that value later.
     */
    private void getUnFinishRecord() {

        UploadState.unfinishChecked = false;

        new EcgDataService(LienBaseApplication.getApplicationContext()).getUnfinishRecord(new ResponseCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {

                Log.i(TAG, "Get unFinish record success");
                // An empty response body counts as no running measurement and clears the field.
                // Only a non-empty body is parsed.
                if (!TextUtils.isEmpty(response.data.toString())) {
                    unFinishEcgDataModel = (EcgDataModel) response.parseData(EcgDataModel.class);
                    Log.d(TAG, "UnFinish record  " + unFinishEcgDataModel.toString());

                    //离线测量未超过设定时长时提示
                    if (unFinishEcgDataModel.type.shortValue() == 3 && unFinishEcgDataModel.offlineType != null) {
                        long startTime = TimeUtils.parseTime(unFinishEcgDataModel.timebegin);
                        int type = unFinishEcgDataModel.offlineType;
                        // Only reached for a type 3 record that has offlineType set. A value of
                        // 12, 24 or 32 gives that many hours in milliseconds; 24, for example,
                        // gives 86,400,000. Any other value leaves 0, so again is false and no
                        // prompt is shown.
                        long typeTime = 0;
                        Log.d(TAG, "检查测试状态 type=" + type);
                        switch (type) {
                            case 12:
                                typeTime = 12 * 60 * 60 * 1000;
                                break;
                            case 24:
                                typeTime = 24 * 60 * 60 * 1000;
                                break;
                            case 32:
                                typeTime = 32 * 60 * 60 * 1000;
                                break;
                        }
                        long curTime = new Date().getTime();
                        // again is true while less than the selected duration has passed since
                        // timebegin. For example, a start 10 hours ago with type 12 gives
                        // 36,000,000 < 43,200,000, so the prompt is shown.
                        boolean again = (curTime - startTime) < typeTime ? true : false;
                        Log.d(TAG, "curTime=" + curTime + ",startTime=" + startTime + ",typeTime=" + typeTime + ",again=" + again);

                        // The host activity is read once and null-checked, because the response
                        // can arrive after the fragment has lost its host. The dialog is then
                        // built on that activity's UI thread.
                        final Activity hostActivity = getActivity();
                        if (again && hostActivity != null) {
                            hostActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //弹出离线测试的提示框
                                    PaceMakerDialog exitDialog = new PaceMakerDialog(hostActivity, R.style.dialog, getString(R.string.warn_find_alive_offline));
                                    exitDialog.show();
                                    Button cancel = exitDialog.findViewById(R.id.bt_cancel);
                                    // bt_cancel dismisses the dialog and switches to the offline
                                    // page, while bt_confirm only dismisses it.
                                    cancel.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            exitDialog.dismiss();
                                            toOffline();
                                            return;
                                        }
                                    });
                                    Button confirm = exitDialog.findViewById(R.id.bt_confirm);
                                    confirm.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            exitDialog.dismiss();
                                        }
                                    });
                                }
                            });
                        }
                    }
                } else {
                    Log.d(TAG, "Don't have anny running test  ");
                    unFinishEcgDataModel = null;
                }
            }

            @Override
            public void onFailure(String errMsg, Throwable error) {
                unFinishEcgDataModel = null;
                Log.e(TAG, "Get unFinish record fail");
            }
        });
    }

    /**
     * 接收 通知界面改变
     *
     * @param message
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventMain(ModeChangeEvent message) {
        // Mode 10 is the only mode handled; it moves the pager to the offline page. Other modes
        // are ignored.
        if (message.mode == 10) {
            toOffline();
        }
    }

    private void toOffline() {
        // Switches to page 2 through runOnUiThread, so callers on any thread can use it.
        // getActivity must be non-null when it is called.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                vp.setCurrentItem(2);
                updateView(2);
                posItem = 2;
            }
        });

    }

    /**
     * 接收 返回按钮显示状态
     *
     * @param message
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventMain(NorvoTixBackStatus message) {
        // Type 1 hides the back icon and INVISIBLE keeps its space in the title bar. Type 0 shows
        // it again, and other types are ignored.
        if (message.type == 1) {
            iv_left.setVisibility(View.INVISIBLE);
        } else if (message.type == 0) {
            iv_left.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        // Each resume rebuilds the screen from stored state. It sets the host activity, refreshes
        // the device panel and user header, starts a firmware check and sends a fresh
        // unfinished-record request, in that order.
        super.onResume();
        Log.d(TAG, "onResume----curIndex=" + curIndex);
        activity = (NorvoTixLienMainActivity) getActivity();
        checkBleConnectState();
        bindViewData();
        // 检查固件升级
        FirmwareUpdateUtil.getInstance().checkUpdate();
        // 获取未完成测量
        getUnFinishRecord();
        PrefsHelper.isTutorialsShown(LienBaseApplication.getApplicationContext());
        rl_tutorials.setVisibility(View.VISIBLE);
    }

    private void bindViewData() {
        // The user model is read again on each call, so header changes show up after a resume. The
        // name falls back to the phone field when fullName is empty.
        userModel = LienBaseApplication.getInstance().getUserModel();
        if (userModel != null) {
            if (!TextUtils.isEmpty(userModel.fullName)) {
                username.setText(userModel.fullName);
            } else {
                username.setText(String.valueOf(userModel.phone));
            }
            if (!TextUtils.isEmpty(userModel.imagepath)) {
                // Avatar paths are relative and are prefixed with BasicService.URL. The default
                // head image is shown while loading, for an empty URI and on failure.
                // RoundedBitmapDisplayer(120) rounds the corners with a radius of 120.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.mipmap.default_head_img)
                        .showImageForEmptyUri(R.mipmap.default_head_img)
                        .showImageOnFail(R.mipmap.default_head_img)
                        .cacheInMemory(true).cacheOnDisk(true)
                        .displayer(new RoundedBitmapDisplayer(120))
                        .build();
                String imageUrl = userModel.imagepath;
                Log.e("imageUrl====", imageUrl);
                ImageLoader.getInstance().displayImage(BasicService.URL + imageUrl, iv_user_head, options);
            } else {
                iv_user_head.setImageResource(R.mipmap.default_head_img);
            }

            // isPaceMaker is a boxed Boolean. Null counts as false, and only true shows the
            // pacemaker icon.
            isOpenPACE = userModel.isPaceMaker != null ? userModel.isPaceMaker : false;
            if (isOpenPACE)
                iv_pace.setVisibility(View.VISIBLE);
            else
                iv_pace.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the banner again with the last built text when at least one alarm is pending, without
     * the test-running check the handler applies. With an empty set it does nothing.
     */
    public void showAlarm() {
        if (alarmSet != null && alarmSet.size() > 0) {
            title_layout.setVisibility(View.GONE);
            ll_fall_off.setVisibility(View.VISIBLE);
            tv_autoscroll.setText(alarmStr);
        }
    }

    /**
     * 蓝牙设备连接状态广播
     */
    public class BleConnectedStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Cleared on every broadcast, whatever the action or flag. It becomes true again only
            // through the work-mode query below.
            offlineTestRunning = false;
            if ("com.sdk.bleDevice.connectedState".equals(intent.getAction())) {
                int flag = intent.getIntExtra("Flag", 0);
                Log.d(TAG, "Device is connected ,Flag=" + flag);
                // Acts only when the manager reports a connection and the Flag extra is 1; a
                // missing extra reads as 0. The rest runs in callbacks: the power state first, and
                // then the work mode for a non-zero state.
                if (BleManager2.getInstance().isConnected() && flag == 1) {

                    TestManager.getInstance().queryPowerState(new TestManager.PowerStateCallback() {
                        @Override
                        public void onResult(int state) {
                            if (state == 0) {
                                // With state 0, no running test and an unfinished record of type 1
                                // or 2, the record is closed through closeRecord. Other record
                                // types and a null record are left alone.
                                if (!TestManager.getInstance().isTesting() && unFinishEcgDataModel != null) {
                                    if (unFinishEcgDataModel.type == 1 || unFinishEcgDataModel.type == 2) {
                                        boolean localEcgFileExist = EcgFileUtils.isEcgFileExist(unFinishEcgDataModel.id);
                                        Log.d(TAG, "localEcgFileExist " + localEcgFileExist);
                                        long sendPackLastTime = PrefsHelper.getSendPackTime();
                                        Log.d(TAG, "sendPackLastTime= " + sendPackLastTime);
                                        long duration = System.currentTimeMillis() - sendPackLastTime;
                                        // 1,800,000 ms is 30 minutes since the last sent packet. A
                                        // stored time of -1, which closeRecord writes, gives a
                                        // duration larger than that, so the check fails.
                                        boolean right = duration < 1800000;
                                        Log.d(TAG, "duration= " + duration + ",right=" + right);
                                        //本地文件存在且30分钟内有数据时记录日志，随后结束未完成测试
                                        if (localEcgFileExist && right) {
                                            Log.d(TAG, "Show dialog to continue test");
                                            LogUtil.saveLog(NorvoTixHomeFragment.class, null, "showContinueTestDialog", "");
                                            LogUtil.saveLog(HomeFragment.class, String.valueOf(unFinishEcgDataModel.id), "ECG Record End", "Close unFinish test " + unFinishEcgDataModel.id);
                                        }
                                        // Called whether or not the check above passed. That check
                                        // only decides whether the two log lines are saved.
                                        closeRecord(unFinishEcgDataModel.id);
                                    }
                                }
                            } else {
                                // For a non-zero power state with no test running, work mode 2
                                // sets offlineTestRunning and shows the one-button offline notice.
                                // Other modes do nothing.
                                if (!TestManager.getInstance().isTesting()) {
                                    TestManager.getInstance().queryWorkMode(new TestManager.WorkModeCallback() {
                                        @Override
                                        public void onResult(int runMode) {
                                            Log.d(TAG, "Read work mode " + runMode);
                                            if (runMode == 2) {
                                                offlineTestRunning = true;
                                                Log.d(TAG, "showOfflineTestingDialog");
                                                LogUtil.saveLog(NorvoTixHomeFragment.class, null, "showOfflineTestingDialog", "");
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
     * Releases the application lock and stores -1 as the last send time, which makes the 30-minute
     * check in the receiver fail until a new time is stored. It reads unFinishEcgDataModel.type,
     * so that field must be set. Only types 1 and 2 start the worker.
     */
    public void closeRecord(final int ecgId) {
        LienBaseApplication.getInstance().setLock(false);
        PrefsHelper.setSendPackTime(-1L);

        EcgDataModel model = new EcgDataModel();
        model.id = ecgId;
        model.closeType = 2;
        if (unFinishEcgDataModel.type == 1 || unFinishEcgDataModel.type == 2) {
            // The file check, file read and upload start on a new Thread, off the main thread. The
            // worker uploads the remaining local data, or closes the server record directly when
            // no local file exists.
            new Thread() {
                @Override
                public void run() {
                    //如果本地文件存在就上传
                    boolean localEcgFileExist = EcgFileUtils.isEcgFileExist(ecgId);
                    Log.d(TAG, "localEcgFileExist " + localEcgFileExist);
                    if (localEcgFileExist) {
                        //如果本地存在就直接上传
                        uploadEcgData(ecgId);
                    } else {
                        closeServerEcgMeasure(ecgId, (short) 2, 2);
                    }
                }
            }.start();
        }
    }

    /**
     * 显示继续测试对话框
     */
    private void showContinueTestDialog() {
        // bt_cancel logs, closes the unfinished record and dismisses the dialog. bt_confirm moves
        // to the offline page, posts CloseTestEvent(1) and dismisses it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PaceMakerDialog exitDialog = new PaceMakerDialog(LienBaseApplication.getApplicationContext(), R.style.dialog, getString(R.string.warn_find_alive_test));
                exitDialog.show();
                Button cancel = exitDialog.findViewById(R.id.bt_cancel);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        LogUtil.saveLog(NorvoTixHomeFragment.class, String.valueOf(unFinishEcgDataModel.id), "ECG Record End", "Close unFinish test " + unFinishEcgDataModel.id);
                        closeRecord(unFinishEcgDataModel.id);
                        exitDialog.dismiss();
                        return;
                    }
                });
                Button confirm = exitDialog.findViewById(R.id.bt_confirm);
                confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                toOffline();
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
     * A one-button notice: bt_cancel gets a new label and bt_confirm is hidden. Dismissing it
     * clears offlineTestRunning and asks the device for its measurement state.
     */
    public void showOfflineTestingDialog() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PaceMakerDialog exitDialog = new PaceMakerDialog(getActivity(), R.style.dialog, getString(R.string.exit_dialog_title_offline_testing));
                exitDialog.show();
                Button cancel = exitDialog.findViewById(R.id.bt_cancel);
                cancel.setText(R.string.dialog_bt_right_know);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        offlineTestRunning = false;
                        BleManager2.getInstance().queryMeasureState();
                        exitDialog.dismiss();
                    }
                });
                ((Button) exitDialog.findViewById(R.id.bt_confirm)).setVisibility(View.GONE);
            }
        });

    }

    /**
     * 本地离线数据同步。缓冲区关闭
     *
     * @param ecgId
     */
    final void uploadEcgData(final long ecgId) {
        // record.position is the byte offset already sent, and only the bytes from there to the
        // end of the file are uploaded. The whole file is read first to learn its size.
        byte[] files = EcgFileUtils.readEcgFile(ecgId);
        final EcgRecord record = EcgRecordOp.queryEcgRecord(ecgId);
        if (files != null && record != null) {
            int fileSize = files.length;
            long startOffset = record.position;
            // When the offset has reached the file size, nothing is left to send, so the record is
            // closed with status 2 at once. A missing file or missing local record is closed the
            // same way.
            if (startOffset < fileSize) {
                // Narrowing startOffset to int keeps its value because it is below fileSize, an
                // array length. For example, a 10,000-byte file at position 6,000 reads 4,000
                // bytes starting at 6,000.
                byte[] datas = EcgFileUtils.readEcgFileRange(ecgId, startOffset, fileSize - (int) startOffset);
                Log.d(TAG, ecgId + " 上传数据 " + datas.length);
                // Success deletes the local record row and then closes with status 2. A timeout
                // also closes with status 2 but keeps the row. Failure closes with status 11.
                new PushDataUploader(getContext()).uploadData(ecgId, datas, startOffset).setCallback(new PushDataUploader.UploadCallback() {
                    @Override
                    public void onSuccess(long callbackId) {
                        Log.e(TAG, "上传数据成功，结束上次测量" + record.getEcgId());
                        LogUtil.saveLog(NorvoTixHomeFragment.class, String.valueOf(ecgId), "ECG Record End", "上传数据成功，结束上次测量 ,startOffset=" + startOffset);
                        EcgRecordOp.deleteByRecordId(ecgId);
                        closeServerEcgMeasure(ecgId, (short) 2, 2);
                    }

                    @Override
                    public void onTimeOut(long stopTime) {
                        Log.e(TAG, "上传数据超时，结束测量" + record.getEcgId());
                        LogUtil.saveLog(NorvoTixHomeFragment.class, String.valueOf(ecgId), "ECG Record End", "上传数据超时，结束上次测量,startOffset=" + startOffset);
                        closeServerEcgMeasure(ecgId, (short) 2, 2);
                    }

                    @Override
                    public void onFail(long callbackId) {
                        Log.e(TAG, "上传数据失败，结束测量" + record.getEcgId());
                        LogUtil.saveLog(NorvoTixHomeFragment.class, String.valueOf(ecgId), "ECG Record End", "上传数据失败，结束上次测量,startOffset=" + startOffset);
                        closeServerEcgMeasure(ecgId, (short) 11, 2);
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

    //测量结束后强制数据上传完成，或者异常结束测量
    private void showExceptionEnd() {
        // Type 1 selects the test-running message and any other type the offline message. Cancel
        // only logs and dismisses; confirm logs, shows the before_end_upload toast and dismisses.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = unFinishEcgDataModel.type == 1 ? getString(R.string.warn_find_alive_test) : getString(R.string.warn_find_alive_offline);
                PaceMakerDialog exitDialog = new PaceMakerDialog(LienBaseApplication.getApplicationContext(), R.style.dialog, message);
                exitDialog.show();
                Button cancel = exitDialog.findViewById(R.id.bt_cancel);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogUtil.saveLog(NorvoTixHomeFragment.class, String.valueOf(unFinishEcgDataModel.id), "ECG Record Close", "Cancel Close test " + unFinishEcgDataModel.id);
                        exitDialog.dismiss();
                        return;
                    }
                });
                Button confirm = exitDialog.findViewById(R.id.bt_confirm);
                confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        LogUtil.saveLog(NorvoTixHomeFragment.class, String.valueOf(unFinishEcgDataModel.id), "ECG Record Close", "Ok Close test " + unFinishEcgDataModel.id);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), getString(R.string.before_end_upload), Toast.LENGTH_SHORT).show();
                            }
                        });

                        exitDialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * 接收 导联脱落通知
     *
     * @param message
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventMain(LeadOffEvent message) {
        // Only begin events are handled; end events return here without touching the alarm set.
        if (!message.isBegin) {
            return;
        }
        String lead_off_amin = getActivity().getResources().getString(R.string.daoliantuoluo);

        // A begin is queued only when the lead-off text is not already in alarmSet and the
        // real-time fragment's static is_lead_off flag is set. Because the add happens 1000 ms
        // later, two quick events can both be queued; the HashSet then keeps a single copy.
        if (alarmSet.contains(lead_off_amin) || !NorvoTixRealTimeTestFragment.is_lead_off) {
            return;
        }
        Log.e("ecgTest", "导联脱落***开始");
        Message mm = handler.obtainMessage();
        mm.what = UPDATE_EVENT_BEGIN;
        mm.obj = getActivity().getResources().getString(R.string.daoliantuoluo);
        handler.sendMessageDelayed(mm, 1000);
    }


    private class NetChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Maps the type from NetworkUtils to netChanged: 2, 3 and 4 become 2, 1 stays 1 and 0
            // stays 0. Any other value leaves the previous netChanged in place.
            int netType = NetworkUtils.getNetworkType();
            switch (netType) {
                case 2:
                case 3:
                case 4: {
                    netChanged = 2;
                    System.out.println("---2 3 4G");
                    break;
                }
                case 1: {
                    netChanged = 1;
                    System.out.println("---WIFI");
                    break;
                }
                case 0: {
                    netChanged = 0;
                    System.out.println("---没有网络");
                    break;
                }
            }

            // isAdded guards the getString calls, which need an attached fragment. A value of 0
            // raises the network alarm and any other value clears it, both 1000 ms later.
            if (isAdded()) {
                if (netChanged == 0) {
                    Log.i(TAG, "网络未连接");
                    Message mm = handler.obtainMessage();
                    mm.what = UPDATE_EVENT_BEGIN;
                    mm.obj = getString(R.string.alarm_network_unstable);
                    handler.sendMessageDelayed(mm, 1000);
                } else {
                    Log.i(TAG, "网络已连接");
                    Message mm = handler.obtainMessage();
                    mm.what = UPDATE_EVENT_END;
                    mm.obj = getString(R.string.alarm_network_unstable);
                    handler.sendMessageDelayed(mm, 1000);
                }
            }
        }
    }

    /**
     * 接收设备电量、设备连接状态及手机蓝牙状态广播
     */
    public class FitPatchBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The adapter state cases only write log lines. The connection action repaints the
            // device panel through checkBleConnectState, alongside BleConnectedStateReceiver's
            // handling of the same action.
            String action = intent.getAction();
            Log.i("device1", "Receive action =" + action);
            switch (action) {
                //手机蓝牙变化状态
                case BluetoothAdapter.ACTION_STATE_CHANGED: {
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (blueState) {
                        case BluetoothAdapter.STATE_TURNING_ON: {
                            Log.d("HomeFragment", "STATE_TURNING_ON 手机蓝牙正在开启");
                            break;
                        }
                        case BluetoothAdapter.STATE_ON: {
                            Log.d("HomeFragment", "STATE_ON 手机蓝牙开启");
                            break;
                        }
                        case BluetoothAdapter.STATE_TURNING_OFF: {
                            Log.d("HomeFragment", "STATE_TURNING_OFF 手机蓝牙正在关闭");
                            break;
                        }
                        case BluetoothAdapter.STATE_OFF: {
                            Log.d("BleManager", "STATE_OFF 手机蓝牙关闭");
                            break;
                        }
                    }
                    break;
                }
                //设备连接状态变化
                case "com.sdk.bleDevice.connectedState": {
                    checkBleConnectState();
                    break;
                }
                case "com.sdk.bleDevice.battery": {
                    // A missing extra falls back to the stored battery value, which is then
                    // written back unchanged. -10 is handled on its own: it hides the level icon,
                    // clears isPowerLow and returns before any alarm is posted, so a low-battery
                    // alarm already shown stays in the banner.
                    int battery = intent.getIntExtra("com.sdk.controller.EXTRA_DATA", LienBaseApplication.getInstance().getBattery());

                    LienBaseApplication.getInstance().setBattery(battery);
                    Log.e("device1", "Reciver电量---" + battery);
                    if (battery == -10) {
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
                    // Integer division groups the level by tens, truncating toward zero. 15 gives
                    // 1 (lowest icon, isPowerLow true), 37 gives 3 and 100 gives 10. -5 gives 0
                    // and counts as low, while -15 gives -1 and hides the icon. Values of 110 or
                    // more, or -20 or less, match no case, so they keep the last icon and the
                    // previous isPowerLow.
                    switch (battery / 10) {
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
                    //显示电量信息
                    if (isAdded()) {
                        // The low-battery alarm is raised or cleared from isPowerLow 1000 ms after
                        // every battery broadcast except -10. Sending the same begin repeatedly
                        // changes nothing, because the set keeps one copy.
                        String alarmTxt = getString(R.string.power_low_please_charge);
                        Message mm = handler.obtainMessage();
                        mm.obj = alarmTxt;
                        if (isPowerLow) {
                            mm.what = UPDATE_EVENT_BEGIN;
                        } else {
                            mm.what = UPDATE_EVENT_END;
                        }
                        handler.sendMessageDelayed(mm, 1000);
                    }
                    break;
                }
            }
        }
    }


}
