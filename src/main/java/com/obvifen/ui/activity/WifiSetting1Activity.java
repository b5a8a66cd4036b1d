/*
 * Guides the user through Wi-Fi setup for a charging stand and sends them on to either the
 * old-stand page or the new-stand page. On start it learns the stand version, either from a server
 * request or fixed at 2 when the demo flag is off. It also asks for Bluetooth and location access
 * and builds the BLE and Wi-Fi scan runnables. updateView then shows either the "next" button or
 * the two manual choice buttons. Device and network callbacks post message codes to mHandler,
 * which runs the flow on the UI thread: scan polling, connection, a two-part handshake, then
 * WifiSetting3Activity. Scan results come from the static UploadState flags, which onDestroy
 * resets.
 */
package com.obvifen.ui.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.fingerth.supdialogutils.b;
import com.norvotix.sdk.constants.NorvoTixConstant;
import com.obvifen.R;
import com.obvifen.device.ConnectCallback;
import com.obvifen.device.DeviceCommand;
import com.obvifen.device.DeviceCommander;
import com.obvifen.device.DeviceCommander.CommandCallback;
import com.obvifen.device.DeviceResponse;
import com.obvifen.device.ResponseCallback;
import com.obvifen.common.UploadState;
import com.obvifen.event.BluetoothStateEvent;
import com.obvifen.event.MeasureEvent;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.service.ws.GetRechargeStandVersionService;
import com.obvifen.thread.ScanDestinationBleThread;
import com.obvifen.thread.WifiListInfoThread;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.utils.EcgTextUtils;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.NetworkUtils;
import com.obvifen.utils.PrefsHelper;
import com.obvifen.utils.TitleBarUtils;
import com.obvifen.utils.ToastHelper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WifiSetting1Activity extends BaseActivity implements View.OnClickListener {

    private ImageView iv_left, iv_right;
    private TextView tv_right, tv_title_name;
    private Button newWifiSet, oldWifiSet;
    TextView tv_step1;
    TextView tv_step2;

    public RelativeLayout rl_tutorials;
    public ImageView iv_tutorials;
    public ImageView iv_tutorials_delete;

    WifiListInfoThread getWIFIListInfoThread;
    ScanDestinationBleThread scanDestinationBleThread;

    Context mContext;

    /**
     * Message codes that mHandler switches on, together with GET_WIFI_BLE_INFO below; each value
     * is distinct, so removeMessages in onDestroy can drop each kind separately.
     */
    public final int CONNECT_SUCCESS = 1;
    public final int CONNECT_FAIL = 2;
    public final int INIT_SUCCESS = 3;
    public final int INIT_FAIL = 4;
    public final int GET_WIFI_LIST_SUCCESS = 5;
    public final int GET_WIFI_LIST_FAIL = 6;
    public final int GET_BLE_INFO = 7;
    public final int GET_WIFI_INFO = 8;

    /**
     * isConnect becomes true only after scanAndConnect succeeds; isReturn becomes true once any
     * Wi-Fi list response arrives.
     */
    boolean isConnect;
    boolean isReturn;

    /**
     * packNum counts the response packets received for the current Wi-Fi list. It goes back to 0
     * once it reaches the packet total that the device reports.
     */
    int packNum = 0;
    boolean flag = true;
    /**
     * nameList is cleared and refilled from each complete list, then passed to
     * WifiSetting3Activity under the "nameList" extra.
     */
    ArrayList<String> nameList = new ArrayList<>();

    /**
     * bos collects raw payload bytes across packets until the whole list is in, and is reset after
     * parsing.
     */
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    public final int GET_WIFI_BLE_INFO = 9;
    final String TAG = WifiSetting1Activity.class.getSimpleName();
    /**
     * A Handler built with no Looper binds to the thread that constructs the activity, which is
     * the main thread. Work posted here from BLE or HTTP callbacks therefore touches views on the
     * UI thread.
     */
    Handler mHandler = new Handler() {
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                // Each message wraps the same runnable instance in a new Thread, so sending
                // GET_BLE_INFO twice runs that runnable twice at once.
                case GET_BLE_INFO:
                    new Thread(scanDestinationBleThread).start();
                    break;
                case GET_WIFI_INFO:
                    new Thread(getWIFIListInfoThread).start();
                    break;
                // Polls once a second until either stand flag is set. mNum starts at 1, and each
                // miss below 10 reschedules the poll and increments it. The check at mNum 10 is
                // the tenth, about nine seconds after the first, and it gives up and resets mNum
                // to 1 for the next attempt.
                case GET_WIFI_BLE_INFO:
                    if (UploadState.oldStandFound || UploadState.newStandFound) {
                        startConfigWIFI();
                        // Both scans are cancelled even when startConfigWIFI returns early because
                        // both stands were found.
                        scanDestinationBleThread.cancel();
                        getWIFIListInfoThread.cancel();
                    } else if(mNum<10){
                        mHandler.sendEmptyMessageDelayed(GET_WIFI_BLE_INFO,1000);
                        mNum ++;
                    }else{
                        mNum = 1;
                        endLoad();
                        ToastHelper.showToast(mContext, "未扫描到设备，请检查设备是否开启");
                        scanDestinationBleThread.cancel();
                        getWIFIListInfoThread.cancel();
                    }
                    break;
                case INIT_SUCCESS:
                    endLoad();
                    Intent intent = new Intent(WifiSetting1Activity.this, WifiSetting3Activity.class);
                    intent.putExtra("new_wifi_set", 1);
                    startActivity(intent);
                    break;
                case INIT_FAIL:
                    // init leaves a 10-second INIT_FAIL queued after the first half of the
                    // handshake. This gate ignores that message once the handshake has completed
                    // (mIsJustWrite false) or the activity has stopped.
                    if (mIsJustWrite) {
                        endLoad();
                        DeviceCommander.getInstance().disconnect();
                        Toast.makeText(WifiSetting1Activity.this, "握手失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case CONNECT_SUCCESS:
                    // Waits one second after connecting before starting the handshake. Because
                    // handleMessage runs on the main thread, this new Handler also posts to it.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            init();
                        }
                    }, 1000);
                    break;
                case CONNECT_FAIL:
                    endLoad();
                    // error is the code passed to ConnectCallback.fail. Code 1 gets the "no device
                    // found" message, and any other code gets the generic connection-failure
                    // message.
                    if (message.getData().getInt("error") == 1) {
                        Toast.makeText(WifiSetting1Activity.this, "未扫描到设备，请检查设备是否开启", Toast.LENGTH_SHORT).show();

                    } else {
                        Toast.makeText(WifiSetting1Activity.this, "设备连接失败", Toast.LENGTH_SHORT).show();

                    }
                    break;
                case GET_WIFI_LIST_SUCCESS:
                    endLoad();
                    Toast.makeText(WifiSetting1Activity.this, "获取wifi列表成功", Toast.LENGTH_SHORT).show();
                    // Same target and flag as INIT_SUCCESS, but this one also carries the parsed
                    // SSID list.
                    Intent getWifiListSuccessIntent = new Intent(WifiSetting1Activity.this, WifiSetting3Activity.class);
                    getWifiListSuccessIntent.putExtra("new_wifi_set", 1);
                    getWifiListSuccessIntent.putStringArrayListExtra("nameList", nameList);
                    startActivity(getWifiListSuccessIntent);
                    break;
                case GET_WIFI_LIST_FAIL:
                    endLoad();
                    Toast.makeText(WifiSetting1Activity.this, "获取wifi列表失败", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    private final int REQUEST_ENBLE_BT = 1;

    /**
     * Opens the system prompt to turn Bluetooth on, tagged with REQUEST_ENBLE_BT, only when the
     * commander reports the adapter as off.
     */
    private void checkBleIsOpen() {
        if (!DeviceCommander.getInstance().isBluetoothEnabled()) {
            Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enabler, REQUEST_ENBLE_BT);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_setting1_layout);
        initTitleBar();
        mContext = this;
        // Must run after initTitleBar and after mContext is set. getRechargeStandVersion and
        // updateView change views found in initTitleBar, and the version service and
        // WifiListInfoThread take mContext.
        initDevice();

    }

    private void initDevice() {
        // The version request starts first so that its answer can arrive while the user handles
        // the Bluetooth and permission prompts.
        getRechargeStandVersion();
        checkBleIsOpen();
        registerPermission();
        getWIFIListInfoThread = new WifiListInfoThread(mContext);
        scanDestinationBleThread = new ScanDestinationBleThread();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void scanAndConnect() {
        Log.e(TAG, "scanAndConnect  ");
        // The callbacks only set a flag or build a message and hand it to mHandler, so no UI work
        // happens on the callback's thread.
        DeviceCommander.getInstance().scanAndConnect(new ConnectCallback() {
            @Override
            public void success() {
                Log.e(TAG, "scanAndConnect  success");
                isConnect = true;
                mHandler.sendEmptyMessage(CONNECT_SUCCESS);
            }

            @Override
            public void fail(int error) {
                Log.e(TAG, "scanAndConnect  fail");
                // The error code travels in the message Bundle under "error", which the
                // CONNECT_FAIL case reads back.
                Message message = new Message();
                message.what = CONNECT_FAIL;
                Bundle bundle = new Bundle();
                bundle.putInt("error", error);
                message.setData(bundle);

                mHandler.sendMessage(message);
            }
        });
    }

    /**
     * Sends the setup command and waits for two confirmations: the write callback and the device's
     * response. Success is declared only when both have arrived, in either order, and a failure
     * from either side posts INIT_FAIL at once. mIsJustWrite marks a handshake in progress and
     * decides whether INIT_FAIL is acted on.
     */
    final void init() {
        mIsJustWrite = true;
        Log.e(TAG, "init   ");
        DeviceCommand deviceCommand = new DeviceCommand();
        deviceCommand.setupInit();
        DeviceCommander.getInstance().send(deviceCommand, new CommandCallback() {
            @Override
            public void success() {
                Log.e(TAG, "write data success");

                // Whichever confirmation arrives first sees only its own flag set and schedules
                // the 10-second INIT_FAIL. The second sees both flags, posts INIT_SUCCESS and
                // clears mIsJustWrite, so the queued failure is then ignored. Both flags reset for
                // the next handshake.
                mJustWrite = true;
                if (mJustWrite && mJustSend) {
                    mIsJustWrite = false;
                    mHandler.sendEmptyMessage(INIT_SUCCESS);
                    mJustSend = false;
                    mJustWrite = false;
                } else {
                    mIsJustWrite = true;
                    mHandler.sendEmptyMessageDelayed(INIT_FAIL, 10000);
                }
            }

            @Override
            public void fail() {
                Log.e(TAG, "write data fail");

                // Setting mIsJustWrite true here ensures the handler acts on this failure even if
                // onStop cleared it.
                mIsJustWrite = true;
                mHandler.sendEmptyMessage(INIT_FAIL);
            }
        }, new ResponseCallback() {
            @Override
            public void success(DeviceResponse deviceResponse) {
                Log.e(TAG, "init   success");

                // Mirror of the write-success branch; the response may arrive before or after the
                // write confirmation.
                mJustSend = true;

                if (mJustWrite && mJustSend) {
                    mIsJustWrite = false;
                    mHandler.sendEmptyMessage(INIT_SUCCESS);
                    mJustSend = false;
                    mJustWrite = false;
                } else {
                    mIsJustWrite = true;
                    mHandler.sendEmptyMessageDelayed(INIT_FAIL, 10000);
                }
                Log.e("wifi init--", "success");
            }

            @Override
            public void fail(DeviceResponse deviceResponse) {
                Log.e(TAG, "init   fail");

                mIsJustWrite = true;
                mHandler.sendEmptyMessage(INIT_FAIL);
                Log.e("wifi init--", "fail");
            }
        });
    }

    /**
     * Asks the device for its Wi-Fi list and rebuilds it from one or more response packets,
     * posting success or failure to mHandler.
     */
    private void getWifiList() {
        // report failure if the wifi list has not arrived within 5 seconds
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(GET_WIFI_LIST_FAIL);
            }
        }, 5000);
        DeviceCommand wifiCmd = new DeviceCommand();
        wifiCmd.setWifiListRequest();
        // No write callback is passed; only the device's responses drive this request.
        DeviceCommander.getInstance().send(wifiCmd, null, new ResponseCallback() {
            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public void success(DeviceResponse receiveData) {
                isReturn = true;
                byte[] bytes = receiveData.getData();
                bos.write(bytes, 0, bytes.length);

                byte[] datas = bos.toByteArray();
                packNum++;
                Log.e("wifi wifiCmd--", "packNum==" + packNum + "---receiveData.getDatapackLen()==" + (int) receiveData.getDataPackLen());
                // getDataPackLen gives the total packet count. With a value of 3, the first two
                // responses only append to bos, and the third triggers parsing of everything
                // collected.
                if (packNum >= receiveData.getDataPackLen()) {
                    packNum = 0;
                    flag = false;
                    // the names arrive separated by 0x00 bytes
                    List<byte[]> split = new ArrayList<>();
                    // k marks where the current name starts. For the bytes "A",0,"B","C",0, the
                    // zero at index 1 yields "A" and sets k to 2. The zero at index 4 yields "BC"
                    // and sets k to 5. Bytes after the last zero are not turned into a name.
                    int k = 0;
                    for (int i = 0; i < datas.length; i++) {
                        if (datas[i] == 0x00) {
                            int length = i - k;
                            byte[] ssid = new byte[length];
                            System.arraycopy(datas, k, ssid, 0, length);
                            split.add(ssid);
                            k = i + 1;
                            EcgTextUtils.bytesToHex(ssid);
                        }
                    }


                    nameList.clear();
                    for (byte[] ssid : split) {
                        DeviceCommander.getInstance().parseSsid(ssid);
                        boolean isAdd = true;
                        // new String(byte[]) decodes with the platform's default charset.
                        String ssid_str = new String(ssid);
                        for (String name : nameList) {
                            if (name.equals(ssid_str) && " ".equals(ssid_str)) {
                                isAdd = false;
                            }
                        }
                        if (isAdd) {
                            nameList.add(ssid_str);
                        }
                    }
                    // Clearing the buffer means the next list request starts from empty instead of
                    // appending to old bytes.
                    bos.reset();
                    Log.e("wifi wifiCmd--", "success--" + Arrays.toString(nameList.toArray()));
                    mHandler.sendEmptyMessage(GET_WIFI_LIST_SUCCESS);
                }
            }

            @Override
            public void fail(DeviceResponse deviceResponse) {
                mHandler.sendEmptyMessage(GET_WIFI_LIST_FAIL);
                Log.e("wifi wifiCmd--", "fail");
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Leaving by the back arrow also drops the BLE connection, as the back key and the
            // loading dialog's back handler do.
            case R.id.iv_left:
                finish();
                if (DeviceCommander.getInstance() != null) {
                    DeviceCommander.getInstance().disconnect();
                }
                break;
            case R.id.tv_right:
                startLoading();
                // If the version is already known, the flow goes straight on. Otherwise the tap is
                // remembered in mIsClickNext, and the version callback finishes it.
                if (mRequestRechargeStandVersionStatus) {
                    toNextPage();
                } else {
                    mIsClickNext = true;
                    getRechargeStandVersion();
                }
                break;
            case R.id.new_wifi_set:
                // mNewType must be 2 before connecting, because the Bluetooth-disconnect handler
                // only ends the loading state for this type.
                mNewType = 2;
                startLoading();
                goNewVersion();
                break;
            case R.id.old_wifi_set:
                mNewType = 1;
                // The old-stand path needs no device connection, so no loading is started.
                goOldVersion();
                break;
            case R.id.iv_tutorials:
                Intent intent = new Intent(WifiSetting1Activity.this, TutorialsImagesActivity.class);
                // A known version (1 or 2) opens tutorial type 2; a failed or empty lookup (status
                // 0) opens type 1.
                intent.putExtra("type", mRechargeStandVersionStatus != 0 ? 2 : 1);
                startActivity(intent);
                break;
            case R.id.iv_tutorials_delete:
                // Stores false for the tutorials-shown preference and hides the tutorial banner
                // immediately.
                PrefsHelper.setTutorialsShown(LienBaseApplication.getApplicationContext(), false);
                rl_tutorials.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);

        tv_title_name.setText(R.string.fitpatch_charging_stand_wifi_setting);
        iv_left.setOnClickListener(this);
        iv_right.setOnClickListener(this);
        iv_right.setVisibility(View.GONE);
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText(R.string.next_step);
        tv_right.setOnClickListener(this);

        tv_step1 = (TextView) findViewById(R.id.tv_step1);
        tv_step2 = (TextView) findViewById(R.id.tv_step2);
        newWifiSet = (Button) findViewById(R.id.new_wifi_set);
        oldWifiSet = (Button) findViewById(R.id.old_wifi_set);
        newWifiSet.setOnClickListener(this);
        oldWifiSet.setOnClickListener(this);

        rl_tutorials = (RelativeLayout) findViewById(R.id.rl_tutorials);
        iv_tutorials = (ImageView) findViewById(R.id.iv_tutorials);
        iv_tutorials_delete = (ImageView) findViewById(R.id.iv_tutorials_delete);
        iv_tutorials.setOnClickListener(this);
        iv_tutorials_delete.setOnClickListener(this);

        // Applies the shared title-bar setup after all listeners and texts are set.
        TitleBarUtils.setupTitleBar(findViewById(R.id.fg_title_layout), iv_left, tv_title_name, tv_right);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Logs the back press, closes the page and disconnects. The method returns false for every
        // key, this one included.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            LogUtil.saveLog(WifiSetting1Activity.class, null, "PressKeyBack", "click");
            finish();
            if (DeviceCommander.getInstance() != null) {
                DeviceCommander.getInstance().disconnect();
            }
        }

        return false;
    }

    private void registerPermission() {
        // Android 6.0 need request coarse location permission
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 100. The result only goes to the superclass, so a refusal is not
            // handled by this class.
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 100);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing mIsJustWrite makes any queued INIT_FAIL a no-op while the page is stopped. A
        // later handshake failure sets it again.
        mIsJustWrite = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventMain(BluetoothStateEvent event) {
        // State 1 is treated as a disconnection. In the new-stand flow, loading ends and the
        // commander's isConnected is cleared, so goNewVersion will rescan rather than reuse a dead
        // link.
        if (event.state == 1) {
            if (mNewType == 2) {
                endLoad();
                DeviceCommander.getInstance().isConnected = false;
            }
            ToastHelper.showToast(WifiSetting1Activity.this, "蓝牙已断开");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventMain(MeasureEvent event) {
        Log.i(WifiSetting1Activity.class.getSimpleName(), "PageEvent " + event.page);
        switch (event.page) {
            // Page events 1 and 3 close this page; any other page value is ignored.
            case 3:
            case 1:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // UploadState is static, so without this reset a later visit would see this visit's scan
        // results and skip polling.
        UploadState.oldStandFound = false;
        UploadState.newStandFound = false;
        UploadState.deviceList = new ArrayList<>();
        // Drops every queued message code so that no delayed poll, failure or navigation runs
        // after the page is gone.
        mHandler.removeMessages(CONNECT_SUCCESS);
        mHandler.removeMessages(CONNECT_FAIL);
        mHandler.removeMessages(INIT_SUCCESS);
        mHandler.removeMessages(INIT_FAIL);
        mHandler.removeMessages(GET_WIFI_LIST_SUCCESS);
        mHandler.removeMessages(GET_WIFI_LIST_FAIL);
        mHandler.removeMessages(GET_BLE_INFO);
        mHandler.removeMessages(GET_WIFI_INFO);
        mHandler.removeMessages(GET_WIFI_BLE_INFO);
    }

    /**
     * Delegates to b.c(); every path that ends a loading phase, whether success, failure or back
     * press, goes through here.
     */
    final void endLoad() {
        b.c();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void goNewVersion() {
        // Reuses an existing connection by going straight to the handshake. Otherwise it scans
        // only when Bluetooth is on, and ends loading with a prompt when it is off.
        if (DeviceCommander.getInstance().isConnected) {
            init();
        } else {
            if (DeviceCommander.getInstance().isBluetoothEnabled()) {
                scanAndConnect();
            } else {
                endLoad();
                Toast.makeText(this, "请打开手机蓝牙", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Ends loading first because toNextPage and startConfigWIFI can reach this while the loading
     * dialog is up.
     */
    private void goOldVersion() {
        endLoad();
        Intent intent = new Intent(this, WifiSetting2Activity.class);
        startActivity(intent);
    }

    private void getRechargeStandVersion() {
        // When the demo flag is false, no request is made. The version is fixed at 2, the first
        // step text is hidden, and the button state is set at once.
        if (!NorvoTixConstant.LIEN_SELF_DEMO) {
            mRequestRechargeStandVersionStatus = true;
            mRechargeStandVersionStatus = 2;
            tv_step1.setVisibility(View.GONE);
            tv_step2.setText(R.string.wifi_setting2_1);
            updateView(mRechargeStandVersionStatus);
            return;
        }
        // Without a network, a message is shown and the page is closed; the request call still
        // follows.
        if (!NetworkUtils.isNetworkAvailable()) {
            ToastHelper.showToast(mContext, getString(R.string.neterror_check_appversion_fail));
            finish();
        }
        GetRechargeStandVersionService getRechargeStandVersionService =
                new GetRechargeStandVersionService(mContext);
        getRechargeStandVersionService.getRechargeStandVersion(PrefsHelper.getAccountId(mContext),
                new com.obvifen.sdk.http.ResponseCallback<AsynClient.HttpResponse>() {
                    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void onFailure(String value, Throwable e) {
                        // A failed request counts as settled with version 0, which shows the two
                        // manual choice buttons.
                        mRequestRechargeStandVersionStatus = true;
                        mRechargeStandVersionStatus = 0;
                        Log.e(TAG, "get recharge stand version failure " +
                                "value : " + value + "\n" + " e : " + e.getMessage());
                        updateView(mRechargeStandVersionStatus);
                        if (mIsClickNext) {
                            endLoad();
                            mIsClickNext = false;
                        }
                    }

                    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void onSuccess(AsynClient.HttpResponse result) {
                        mRequestRechargeStandVersionStatus = true;
                        Log.e(TAG, "get recharge stand version success " +
                                "data : " + result.data.toString());
                        // An empty body is also treated as version 0.
                        if (TextUtils.isEmpty(result.data.toString())) {
                            mRechargeStandVersionStatus = 0;
                            if (mIsClickNext) {
                                endLoad();
                                mIsClickNext = false;
                            }
                        } else {
                            // A body that is not an integer makes Integer.parseInt throw
                            // NumberFormatException inside this callback. Version 2 hides the
                            // first step, and any other number shows both steps.
                            mRechargeStandVersionStatus = Integer.parseInt(result.data.toString());
                            if (mRechargeStandVersionStatus == 2) {
                                tv_step1.setVisibility(View.GONE);
                                tv_step2.setText(R.string.wifi_setting2_1);
                            } else {
                                tv_step1.setVisibility(View.VISIBLE);
                                tv_step2.setText(R.string.wifi_setting2);
                            }

                            Log.e(TAG, "get recharge stand version success " +
                                    "data : " + mRechargeStandVersionStatus);
                            // Carries on with a "next" tap that was made before the version was
                            // known. This only happens in the non-empty branch; with an empty
                            // body the tap only closes the loading dialog.
                            if (mIsClickNext) {
                                toNextPage();
                                mIsClickNext = false;
                            }
                        }
                        updateView(mRechargeStandVersionStatus);
                    }
                });
    }

    /**
     * Poll counter for GET_WIFI_BLE_INFO; it starts at 1 and is set back to 1 when polling gives
     * up.
     */
    int mNum = 1;
    private final int mMaxNum = 10;

    /**
     * mIsClickNext is true while a "next" tap waits for the version request to finish.
     */
    boolean mIsClickNext = false;
    /**
     * mRechargeStandVersionStatus is 0 when unknown or failed, 1 for the old stand and 2 for the
     * new stand. updateView and the tutorial type read it.
     */
    int mRechargeStandVersionStatus = 0;
    /**
     * mRequestRechargeStandVersionStatus becomes true once either request callback, or the fixed
     * demo branch, has settled the version.
     */
    boolean mRequestRechargeStandVersionStatus = false;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    final void toNextPage() {
        // Version 1 leads to the old-stand page. Version 2 starts the BLE and Wi-Fi scans and the
        // polling loop. Any other value does nothing.
        if (mRechargeStandVersionStatus == 1) {
            mNewType = 1;
            goOldVersion();
        } else if (mRechargeStandVersionStatus == 2) {
            mNewType = 2;
            // The three messages start the BLE scan, the Wi-Fi scan and the one-second poll that
            // waits for their results.
            mHandler.sendEmptyMessage(GET_BLE_INFO);
            mHandler.sendEmptyMessage(GET_WIFI_INFO);
            mHandler.sendEmptyMessage(GET_WIFI_BLE_INFO);
        }
    }

    /**
     * Any positive status shows only "next" and hides the manual buttons, and status 0 does the
     * reverse. The tutorial banner is hidden only for status 1. For example, status 2 shows "next"
     * and the banner, and status 0 shows both buttons and the banner.
     */
    final void updateView(int status) {
        if (status > 0) {
            tv_right.setVisibility(View.VISIBLE);
            newWifiSet.setVisibility(View.INVISIBLE);
            oldWifiSet.setVisibility(View.INVISIBLE);
        } else {
            tv_right.setVisibility(View.INVISIBLE);
            newWifiSet.setVisibility(View.VISIBLE);
            oldWifiSet.setVisibility(View.VISIBLE);
        }
        if (status == 1) {
            rl_tutorials.setVisibility(View.GONE);
        } else {
            rl_tutorials.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 1:老充电支架  2:新充电支架
     */
    private int mNewType = 0;

    boolean mIsJustWrite = true;               //是否握手中
    /**
     * mJustSend is set by the handshake's response callback and mJustWrite by its write callback;
     * both are cleared once INIT_SUCCESS is posted.
     */
    boolean mJustSend = false;
    boolean mJustWrite = false;

    /**
     * Starts loading through b.a(...). The key listener's back handling ends loading, closes the
     * page and disconnects, and returns false.
     */
    private void startLoading() {
        b.a(this, b.g_2.IosType, "加载中...", false, new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                if (i == KeyEvent.KEYCODE_BACK) {
                    endLoad();
                    finish();
                    if (DeviceCommander.getInstance() != null) {
                        DeviceCommander.getInstance().disconnect();
                    }
                }
                return false;
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    final void startConfigWIFI() {
        // When both stand types were found, neither path is taken and the page stays as it is.
        if (UploadState.newStandFound && UploadState.oldStandFound) return;

        if (UploadState.oldStandFound) {
            goOldVersion();
        } else if (UploadState.newStandFound) {
            goNewVersion();
        }
    }
}
