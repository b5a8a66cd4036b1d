/*
 * Checks that the phone has joined the charging stand's own Wi-Fi network before it moves to the
 * next setup screen. The right-hand title text acts as "next". When tapped, it matches the current
 * connection's network id against the saved configurations to find that network's SSID. It opens
 * WifiSetting3Activity only when that SSID contains the expected stand name, and shows a failure
 * toast otherwise. A separate button opens the system Wi-Fi settings so the user can join the
 * network, and onResume refetches the services that the click handler reads.
 */
package com.obvifen.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.utils.TitleBarUtils;

import java.util.Collections;
import java.util.List;

public class WifiSetting2Activity extends BaseActivity implements View.OnClickListener {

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
    private Button setWifiBtn;
    /**
     * Assigned in onResume, which runs before the screen can take a click, so onClick can read it.
     */
    private WifiManager wifiManager;
    private NetworkInfo wifiNetworkInfo;

    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);

        tv_title_name.setText(R.string.fitpatch_charging_stand_wifi_setting);
        iv_left.setOnClickListener(this);

        iv_right.setVisibility(View.GONE);
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText(R.string.next_step);
        tv_right.setOnClickListener(this);

        TitleBarUtils.setupTitleBar(findViewById(R.id.fg_title_layout), iv_left, tv_title_name, tv_right);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.tv_right: {
                // getConnectionInfo() gives the id of the network the phone has joined. Only a
                // saved configuration with the same id supplies that network's SSID.
                int networkId = wifiManager.getConnectionInfo().getNetworkId();
                // This placeholder stays when no saved configuration has the current id, and it
                // then fails the name check below.
                String connectSSID = "UnKnow";
                List<WifiConfiguration> configuredNetworks =
                        wifiManager.getConfiguredNetworks();
                // A null list is replaced by an empty one, so the loop runs zero times and the
                // placeholder SSID is kept.
                if (configuredNetworks == null) {
                    configuredNetworks = Collections.emptyList();
                }
                for (WifiConfiguration configuredNetwork : configuredNetworks) {
                    if (configuredNetwork.networkId == networkId) {
                        connectSSID = configuredNetwork.SSID;
                        Log.i("SetWifi", "ssid=" + connectSSID);
                        break;
                    }
                }
                // contains() is used rather than equals(), so a configured SSID that arrives
                // wrapped in double quotes still matches the bare stand name.
                if (!TextUtils.isEmpty(connectSSID) && connectSSID.contains("FitPatch-H1")) {
                    Log.d("SetWifi", "connectSSID=" + connectSSID);
                    startActivity(new Intent(this, WifiSetting3Activity.class));
                } else {
                    Toast.makeText(this, R.string.wifi_set_fail, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.set_wifi_btn:
                // Lets the user join the stand's network by hand in system settings, then come
                // back and press next.
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_setting2_layout);
        initTitleBar();

        setWifiBtn = findViewById(R.id.set_wifi_btn);
        setWifiBtn.setOnClickListener(this);
        TitleBarUtils.styleButton(setWifiBtn);

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both services are fetched again on every resume, so the network info is taken after any
        // visit to the settings screen.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiNetworkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }
}
