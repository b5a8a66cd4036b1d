/*
 * Guides the user to join the charging stand's WiFi network through the system WiFi settings
 * screen. It checks whether the device is connected to a hard-coded network name on return from
 * settings, on the back arrow and on the next-step text. Only next-step needs a connection to
 * close the screen; without one it shows a toast naming the network.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obvifen.R;
import com.obvifen.utils.TitleBarUtils;
import com.obvifen.utils.ToastHelper;
import com.obvifen.utils.WiFiHelper;

public class ManualConnectWiFiActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = "ManualConnect";

    /**
     * Result of the most recent connection check, refreshed each time the screen returns from
     * settings or the user taps back or next step.
     */
    boolean connected = false;

    private ImageView iv_left;
    private TextView tv_title_name;
    private ImageView iv_right;
    private TextView tv_right;

    private Button bt_connect;

    private void initTitleBar() {
        iv_left = findViewById(R.id.iv_left);
        tv_title_name = findViewById(R.id.tv_title_name);
        iv_right = findViewById(R.id.iv_right);
        tv_right = findViewById(R.id.tv_right);

        tv_title_name.setText(R.string.fitpatch_charging_stand_wifi_setting);
        iv_left.setOnClickListener(this);
        iv_right.setVisibility(View.GONE);
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText(R.string.next_step);
        tv_right.setOnClickListener(this);
        TitleBarUtils.setupTitleBar(findViewById(R.id.fg_title_layout), iv_left, tv_title_name, tv_right);
    }

    /***
     * 回调函数，从WIFI设置界面返回到这个Activity
     *
     * @param requestCode 启动WIFI设置界面时传入的请求码
     * @param resultCode  返回的结果码
     * @param data        返回的数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not inspected; the connection state is read again from the device instead.
        if (requestCode == CONNECT_WIFI_REQUEST_CODE) {
            connected = WiFiHelper.getInstance(this).isConnectedTo("FitPatch-H1");
            Log.d(TAG, "是否已经连接底座WiFi " + connected);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_left) {
            connected = WiFiHelper.getInstance(this).isConnectedTo("FitPatch-H1");
            Log.d(TAG, "是否已经连接底座WiFi " + connected);
            // Back always finishes, connected or not.
            finish();
        } else if (id == R.id.iv_right) {

        } else if (id == R.id.tv_right) {
            connected = WiFiHelper.getInstance(this).isConnectedTo("FitPatch-H1");
            Log.d(TAG, "是否已经连接底座WiFi " + connected);
            if (connected) {
                finish();
            } else {
                ToastHelper.showToast(this, "请设置WiFi为“FitPatch-H1”");
            }
        } else if (id == R.id.bt_connect) {
            //打开系统WiFi设置界面
            Intent intent1 = new Intent(Settings.ACTION_WIFI_SETTINGS);
            // Launched for a result, so onActivityResult re-checks the connection when the user
            // comes back from settings.
            startActivityForResult(intent1, CONNECT_WIFI_REQUEST_CODE);
        }
    }

    /**
     * Request code that ties the settings launch to the check in onActivityResult.
     */
    public static final int CONNECT_WIFI_REQUEST_CODE = 100;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_connect_wi_fi);
        initTitleBar();
        bt_connect = findViewById(R.id.bt_connect);
        bt_connect.setOnClickListener(this);
    }
}
