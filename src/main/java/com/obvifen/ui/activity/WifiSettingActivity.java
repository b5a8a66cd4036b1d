/*
 * Lets the user enter a home Wi-Fi name and password and runs the setup through the charging
 * stand's own access point. onCreate starts a scan and registers a receiver. The receiver adds
 * each scan's SSIDs to a de-duplicated drop-down under the name field and rescans every 3 s. Save
 * first needs checkNetWorkPermission to pass, then either configures at once when already on the
 * stand's SSID, or runs scanWiFi on a worker thread, which hands off to SetWiFiRunnable to join
 * it. Worker threads never touch dialogs; they post message codes to a main-looper handler through
 * openDialog and hideDialog.
 */
package com.obvifen.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;

import com.obvifen.R;
import com.obvifen.utils.TitleBarUtils;
import com.obvifen.utils.ToastHelper;
import com.obvifen.utils.WiFiHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class WifiSettingActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "WifiSettingActivity";

    /**
     * Message codes read by handler. openDialog, hideDialog and openTipDialog send them, so every
     * dialog change runs on the main thread.
     */
    public static final int DISMISS_DIALOG = 0;
    public static final int SHOW_SCANNING_DIALOG = 1;
    public static final int SHOW_SCANNING_FAIL_DIALOG = 2;
    public static final int SHOW_SETTING_DIALOG = 3;
    public static final int SHOW_SETTING_SUCCESS_DIALOG = 4;
    public static final int SHOW_SETTING_FAIL_DIALOG = 5;
    public static final int DISMISS_SCANNING_DIALOG = 6;
    public static final int DISMISS_SETTING_DIALOG = 7;

    private WiFiStateReceiver wiFiStateReceiver;
    private TextView tv_old_model;
    private TextView tv_setting;
    private ImageView iv_arrow;

    /**
     * Replaced as a whole by each scan-result broadcast, so it holds only the latest scan.
     */
    List<ScanResult> scanResultList = new ArrayList<>();
    private EditText wifiPassword;
    String wifiNameMsg;
    String wifiPasswordMsg;
    private ImageView iv_left;

    /**
     * title
     */
    private TextView tv_title_name;

    private ImageView iv_right;
    /**
     * right
     */
    private TextView tv_right;
    EditText wifiName;
    private WiFiHelper wiFiHelper;
    /**
     * Keeps wifiNameList free of duplicates: a name is appended only when add() here returns true,
     * so the list keeps first-seen order.
     */
    private HashSet<String> wifiNameSet = new HashSet<>();
    /**
     * Backs wifiAdapter directly, so appending here and calling notifyDataSetChanged() refreshes
     * the drop-down.
     */
    List<String> wifiNameList = new ArrayList<>();
    WifiManager wifiManager;

    /**
     * Returns true only when Wi-Fi is enabled, isGPSEnable() is true and, from Android M up, all
     * five runtime permissions are granted; in that case it also starts a scan. Otherwise it takes
     * one corrective step and returns false: it turns Wi-Fi on, calls checkGPSState(), or requests
     * the permissions with code 2. A grant of code 2 re-runs this check through permissionSuccess.
     * Callers must retry their own action after the step completes.
     */
    private boolean checkNetWorkPermission() {
        if (wiFiHelper.isWifiEnabled()) {
            if (!isGPSEnable()) {
                checkGPSState();
                return false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED
                        || checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED
                        || checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED
                        || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.CHANGE_WIFI_STATE,
                                    Manifest.permission.ACCESS_NETWORK_STATE,
                                    Manifest.permission.ACCESS_WIFI_STATE,
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION},
                            2);
                } else {
                    wifiManager.startScan();
                    return true;
                }
            } else {
                wifiManager.startScan();
                return true;
            }
        } else {
            wiFiHelper.setWifiEnabled(true);
        }
        return false;
    }

    /**
     * The right-hand text is labelled save and routes through onClick to doSave; the back icon
     * finishes the screen.
     */
    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);

        tv_title_name.setText(R.string.fitpatch_charging_stand_wifi_setting);
        iv_left.setOnClickListener(this);

        iv_right.setVisibility(View.GONE);
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText(R.string.save);
        tv_right.setOnClickListener(this);

        TitleBarUtils.setupTitleBar(findViewById(R.id.fg_title_layout), iv_left, tv_title_name, tv_right);
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.iv_left) {
            finish();
        } else if (i == R.id.tv_old_model) {
            startActivity(new Intent(this, WifiSetting2Activity.class));
        } else if (i == R.id.tv_setting) {
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        } else if (i == R.id.wifi_name) {
        } else if (i == R.id.tv_right) {
            doSave();
        } else if (i == R.id.iv_arrow) {
            // Starts a fresh scan if allowed and hides the keyboard so it does not cover the
            // drop-down. The list then shows only if at least one SSID is known.
            checkNetWorkPermission();
            hideSoftKeyboard(wifiName);
            showListPopup();
        }
    }

    /**
     * Does anything only after checkNetWorkPermission passes, so a first tap may only fix Wi-Fi,
     * GPS or permissions and the user must tap save again. An empty name is reported before an
     * empty password. With both filled, it skips scanning when the phone is already on the stand's
     * SSID; otherwise scanWiFi searches for the stand first.
     */
    private void doSave() {
        if (checkNetWorkPermission()) {
            wifiNameMsg = wifiName.getText().toString();
            wifiPasswordMsg = wifiPassword.getText().toString();

            if (TextUtils.isEmpty(wifiNameMsg)) {
                ToastHelper.showToast(WifiSettingActivity.this, "请填写WiFi名称");
            } else if (TextUtils.isEmpty(wifiPasswordMsg)) {
                ToastHelper.showToast(WifiSettingActivity.this, "请填写WiFi密码");
            } else {
                if (wiFiHelper.isWifiConnected() && wiFiHelper.isConnectedTo("FitPatch-H1")) {
                    Log.i(TAG, "已连接底座");
                    openDialog(SHOW_SETTING_DIALOG);
                    setWiFiInfo();
                } else {
                    Log.i(TAG, "扫描底座WiFi ");
                    scanWiFi();
                }
            }
        }
    }

    /**
     * Posts the code to the main-thread handler rather than touching the dialog, so worker threads
     * may call it. Nothing is posted once the activity is finishing; openDialog follows the same
     * rule.
     */
    final void hideDialog(int hideDialog) {
        if (!isFinishing()) {
            handler.sendEmptyMessage(hideDialog);
        }
    }

    ListPopupWindow listPopupWindow;
    private ArrayAdapter wifiAdapter;

    /**
     * Must run before the receiver is registered in onCreate, because every scan-result broadcast
     * calls wifiAdapter.notifyDataSetChanged().
     */
    private void initListPopup() {
        listPopupWindow = new ListPopupWindow(this);
        listPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.wifi_drop_dow_list_bg));
        wifiAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, wifiNameList);
        listPopupWindow.setAdapter(wifiAdapter);
        // popup height from R.dimen.wifi_pop_height
        listPopupWindow.setHeight((int) getResources().getDimension(R.dimen.wifi_pop_height));
        listPopupWindow.setAnchorView(wifiName);
        listPopupWindow.setModal(true);
        // negative offset from R.dimen.wifi_popup_list_margin_top
        listPopupWindow.setVerticalOffset((int) -getResources().getDimension(R.dimen.wifi_popup_list_margin_top));
        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking an SSID fills the name field, clears any password typed for another
                // network and moves focus to the password field.
                String wifiSSID = ((TextView) view).getText().toString();
                wifiName.setText(wifiSSID);
                wifiPassword.setText("");
                wifiPassword.requestFocus();
                listPopupWindow.dismiss();
            }
        });
    }

    final void openDialog(int showDialog) {
        if (!isFinishing()) {
            handler.sendEmptyMessage(showDialog);
        }
    }

    /**
     * Shows the chosen dialog and also schedules DISMISS_DIALOG 3000 ms later, so tip dialogs
     * close on their own.
     */
    final void openTipDialog(int showDialog) {
        if (!isFinishing()) {
            handler.sendEmptyMessage(showDialog);
            Message msg = new Message();
            msg.what = DISMISS_DIALOG;
            handler.sendMessageDelayed(msg, 3000);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_setting_layout);
        initTitleBar();
        wifiName = findViewById(R.id.wifi_name);
        wifiPassword = findViewById(R.id.wifi_password);
        tv_old_model = findViewById(R.id.tv_old_model);
        tv_setting = findViewById(R.id.tv_setting);
        iv_arrow = findViewById(R.id.iv_arrow);
        wifiName.setOnClickListener(this);
        tv_old_model.setOnClickListener(this);
        tv_setting.setOnClickListener(this);
        iv_arrow.setOnClickListener(this);
        initListPopup();
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.startScan();
        // wiFiHelper must be assigned before the check on the next line, which calls it.
        wiFiHelper = WiFiHelper.getInstance(this);
        checkNetWorkPermission();
        wiFiStateReceiver = new WiFiStateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(wiFiStateReceiver, intentFilter);
    }

    private void showListPopup() {
        // With an empty list the arrow shows nothing; names appear only after a scan-result
        // broadcast arrives.
        if (wifiNameList != null && wifiNameList.size() > 0) {
            listPopupWindow.show();
        }
    }

    public void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Bound to the main looper, so each dialog call below runs on the UI thread whichever thread
     * sent the code.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case DISMISS_DIALOG:
                    BaseActivity.dissMissDialog();
                case DISMISS_SCANNING_DIALOG:
                    dissMissDialog();
                    break;
                case DISMISS_SETTING_DIALOG:
                    BaseActivity.dissMissDialog();
                    // clear all input
                    wifiName.setText("");
                    wifiPassword.setText("");
                    break;
                case SHOW_SCANNING_DIALOG:
                    BaseActivity.showDialog(WifiSettingActivity.this, getString(R.string.scanning_fitpatch_charging_stand_tip));
                    break;
                case SHOW_SCANNING_FAIL_DIALOG:
                    BaseActivity.showFailDialog(WifiSettingActivity.this, getString(R.string.fitpatch_charging_stand_scanning_fail_tips));
                    break;
                case SHOW_SETTING_DIALOG:
                    BaseActivity.showDialog(WifiSettingActivity.this, "正在配置…");
                    break;
                case SHOW_SETTING_SUCCESS_DIALOG:
                    BaseActivity.showSuccessDialog(WifiSettingActivity.this, "配置成功");
                    break;
                case SHOW_SETTING_FAIL_DIALOG:
                    BaseActivity.showFailDialog(WifiSettingActivity.this, getString(R.string.fitpatch_charging_stand_setting_fail_tips));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 扫描底座
     */
    private void scanWiFi() {
        // The scanning dialog stays up until SetWiFiRunnable or the not-found branch below
        // dismisses it.
        openDialog(SHOW_SCANNING_DIALOG);
        new Thread() {
            @Override
            public void run() {
                WifiInfo info = wifiManager.getConnectionInfo();
                // Inside run(), this local manager, taken from the activity context, shadows the
                // field used on the line above.
                WifiManager wifiManager = (WifiManager) WifiSettingActivity.this.getSystemService(WIFI_SERVICE);
                // Make sure we have the latest information.
                if (wifiManager != null)
                    wifiManager.startScan();
                ScanResult scanResult = null;
                List<ScanResult> scanResults = null;
                // startScan() only requests a new scan, so getScanResults() returns the last
                // completed one.
                if (wifiManager != null)
                    scanResults = wifiManager.getScanResults();
                boolean existTargetWiFi = false;
                if (scanResults != null) {
                    for (ScanResult scanRe : scanResults) {
                        // Accepts the target SSID both bare and wrapped in double quotes;
                        // scanResult keeps the first match.
                        if (scanRe.SSID.equals("FitPatch-H1") || scanRe.SSID.equals("\"" + "FitPatch-H1" + "\"")) {
                            //目标配置wifi是否存在
                            existTargetWiFi = true;
                            scanResult = scanRe;
                            break;
                        }
                    }
                }
                if (existTargetWiFi) {
                    // run() is called directly, so all connect retries execute on this worker
                    // thread and block it until they finish.
                    new SetWiFiRunnable(scanResult).run();
                }
                // This second pass only logs when the current connection's SSID appears in the
                // scan; it changes no state.
                if (info != null)
                    for (ScanResult scanRe : scanResults) {
                        if (TextUtils.equals(info.getSSID(), scanRe.SSID)) {
                            Log.d(TAG, "netType=" + info.getNetworkId());
                            Log.d(TAG, "netSSID=" + info.getNetworkId());
                            if (scanResult != null)
                                Log.d(TAG, "" + scanResult.SSID.replace("\"", ""));
                            break;
                        }
                    }
                // scanResult is null here only when no target was found. When one was found,
                // SetWiFiRunnable has already shown its own dialogs.
                if (scanResult == null) {
                    Log.i(TAG, "未扫描到目标配置wifi");
                    hideDialog(DISMISS_SCANNING_DIALOG);
                    openDialog(SHOW_SCANNING_FAIL_DIALOG);
                }
            }
        }.start();
    }

    /**
     * 配置wifi
     */
    class SetWiFiRunnable implements Runnable {

        ScanResult scanResult;

        public SetWiFiRunnable(ScanResult scanResult) {
            this.scanResult = scanResult;
        }

        /**
         * Tries up to 10 times to join the stand's access point with a fixed key. It sleeps 2000
         * ms after every failed try, including the last, so total failure waits about 20 s plus
         * connect time. An interrupt is only logged and the loop goes on. Success replaces the
         * scanning dialog with the setting dialog and calls setWiFiInfo; failure shows the
         * scanning-fail dialog.
         */
        @Override
        public void run() {
            Log.i(TAG, "连接底座WiFi");
            boolean connectSuccess = false;
            for (int i = 0; i < 10; i++) {
                connectSuccess = wiFiHelper.connectToScanResult(scanResult, "012345678");
                if (connectSuccess) {
                    break;
                }
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            Log.i(TAG, "隐藏搜索底座WiFi对话框");
            hideDialog(DISMISS_SCANNING_DIALOG);
            if (connectSuccess) {
                Log.i(TAG, "显示正在配置i对话框");
                openDialog(WifiSettingActivity.SHOW_SETTING_DIALOG);
                setWiFiInfo();
            } else {
                Log.i(TAG, "连接底座WiFi失败");
                openDialog(WifiSettingActivity.SHOW_SCANNING_FAIL_DIALOG);
            }
        }
    }

    /**
     * 设置wifi广播监听器
     */
    class WiFiStateReceiver extends BroadcastReceiver {

        /**
         * Only scan-result broadcasts are handled; network-state broadcasts fall to default.
         * Quotes are stripped and empty SSIDs are dropped, so results "Home" (quoted) and Home add
         * a single Home entry.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
                    scanResultList = wifiManager.getScanResults();
                    for (ScanResult scanResult : scanResultList) {
                        String wifiName = scanResult.SSID.replace("\"", "");
                        if (!TextUtils.isEmpty(wifiName)) {
                            if (wifiNameSet.add(wifiName))
                                wifiNameList.add(wifiName);
                        }
                    }
                    wifiAdapter.notifyDataSetChanged();
                    // Schedules the next scan 3000 ms later, so scanning repeats for as long as
                    // this receiver keeps getting results.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            wifiManager.startScan();
                        }
                    }, 3000);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 4 re-runs the readiness check when a started screen returns, whatever
            // its result code.
            case 4:
                checkNetWorkPermission();
                break;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (wiFiStateReceiver != null) {
            unregisterReceiver(wiFiStateReceiver);
        }
    }

    @Override
    public void permissionSuccess(int requestCode) {
        super.permissionSuccess(requestCode);
        switch (requestCode) {
            // Code 2 matches the request in checkNetWorkPermission, so a grant re-runs that check
            // and starts a scan.
            case 2:
                Log.i(TAG, " request permission permissionSuccess ");
                checkNetWorkPermission();
                break;
        }
    }

    /**
     * Polls isNetworkConnected() every 2000 ms on the main handler until it reports true,
     * re-posting itself on each miss. Once the network is connected, it shows the success tip,
     * which closes itself after 3000 ms, and finishes the activity.
     */
    public void setWiFiInfo() {
        Log.i(TAG, "WiFi连接了？ " + wiFiHelper.isNetworkConnected());
        if (!wiFiHelper.isNetworkConnected()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    setWiFiInfo();
                }
            }, 2000);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The tip is sent before finish(), while isFinishing() is still false, so
                // openTipDialog does not drop it.
                openTipDialog(SHOW_SETTING_SUCCESS_DIALOG);
                finish();
            }
        }).start();
    }

}
