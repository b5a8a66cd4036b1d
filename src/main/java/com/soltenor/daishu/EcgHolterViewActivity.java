/*
 * Runs a Holter recording on top of the ECG screen. Once the device connects, it stores the
 * sampling parameters, the device address and the ECG type in the shared preferences. It then asks
 * the device to record into the app's data directory and keeps the elapsed seconds in the
 * preferences, so a continued session resumes its count. The screen closes itself once the count
 * reaches 24 hours.
 */
package com.soltenor.daishu;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.obvifen.R;
import com.soltenor.daishu.utils.SharedPreferencesUtil;
import com.torvovik.ble.callback.TorvovikBleHolterDataCallback;
import com.torvovik.blecore.exception.BleException;

import java.io.File;
import java.util.Map;

/**
 * 动态心电（Holter）监测界面：显示心电波形，并把数据记录到文件。
 * 文件路径和采样参数存入SharedPreferences，供BlePlugin生成PDF报告时读取。
 */
public class EcgHolterViewActivity extends EcgViewActivity {
    /*监测满24小时结束*/
    private static final int HOLTER_SECONDS = 3600 * 24;

    private SharedPreferencesUtil sp;
    private int startSeconds;
    /**
     * Holds the last second count written; it starts at -1 so the first progress report is always
     * saved and shown.
     */
    private int lastSeconds = -1;

    public static void start(Context context, Map params) {
        start(context, params, EcgHolterViewActivity.class);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_ecg_holter_view;
    }

    @Override
    protected void startMeasure() {
        sp = SharedPreferencesUtil.getInstance(this);
        startSeconds = 0;
        // A continued monitoring counts on from the time already recorded.
        if (isContinue && !TextUtils.isEmpty(sp.getSP("holterTime"))) {
            startSeconds = Integer.parseInt(sp.getSP("holterTime"));
        }
        // A new session, or a continued one with no stored start, records the current time as the
        // start of the check.
        if (!isContinue || TextUtils.isEmpty(sp.getSP("checkTime"))) {
            sp.putSP("checkTime", String.valueOf(System.currentTimeMillis()));
        }
        sp.putSP("sampling", String.valueOf(torvovikDevice.getSampling()));
        sp.putSP("ADUnit", String.valueOf(torvovikDevice.getADUnit()));
        sp.putSP("passageNumbers", String.valueOf(torvovikDevice.getPassageNumbers()));
        sp.putSP("mac", torvovikDevice.getAddress());
        sp.putSP("ecgType", ecgType);
        torvovikDevice.getDataHolter(new TorvovikBleHolterDataCallback() {
            @Override
            public void onDataSuccess(String holterPath) {
                // The device hands back the file it records to.
                sp.putSP("mHolterPath", holterPath);
            }

            @Override
            public void onDataProgress(float progress) {
                // Progress counts the seconds of this session, and adding startSeconds gives the
                // total; for example, 3600 stored plus 120 reported gives 3720.
                int seconds = startSeconds + (int) progress;
                // Skips repeated reports within the same second, so the preferences and the label
                // are written once per second.
                if (seconds == lastSeconds) {
                    return;
                }
                lastSeconds = seconds;
                sp.putSP("holterTime", String.valueOf(seconds));
                showTime(seconds);
                if (seconds >= HOLTER_SECONDS) {
                    finish();
                }
            }

            @Override
            public void onDataFailure(BleException e) {
                Toast.makeText(EcgHolterViewActivity.this, e.getDescription(), Toast.LENGTH_SHORT).show();
            }
        }, new File(getFilesDir(), "data").getPath());
    }
}
