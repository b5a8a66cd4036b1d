/*
 * Connects to the ECG device handed over by the plugin and draws its live waveform. start packs
 * the call's parameters into the intent, and onCreate reads them back. onCreate then sets up the
 * ECGView from the device's sampling rate, AD unit and channel count, routes each incoming point
 * to the view, and connects. In this class only a successful connection calls startMeasure, which
 * subclasses override to record differently. showTime displays the elapsed time, and onDestroy
 * closes the device.
 */
package com.soltenor.daishu;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.torvovik.ble.callback.TorvovikBleDataCallback;
import com.torvovik.ble.callback.TorvovikBleGattCallback;
import com.torvovik.blecore.exception.BleException;
import com.torvovik.device.TorvovikDevice;
import com.torvovik.device.callback.OnAddPointListener;
import com.torvovik.widget.ECGView;

import java.util.Locale;
import java.util.Map;

/**
 * 心电测量界面：连接扫描到的心电设备，实时显示心电波形
 */
public class EcgViewActivity extends Activity {
    private static final String TAG = "EcgViewActivity";

    /**
     * Read from the intent in onCreate; when it is absent, the screen finishes before anything
     * else uses it.
     */
    protected TorvovikDevice torvovikDevice;
    protected ECGView ecgView;
    protected TextView tvTime;
    protected String ecgType;
    protected String stepOrder;
    /**
     * EcgHolterViewActivity uses this flag to resume its time count.
     */
    protected boolean isContinue;

    /**
     * @param params ecgType, stepOrder, isContinue and the scanned torvovikDevice
     */
    public static void start(Context context, Map params) {
        start(context, params, EcgViewActivity.class);
    }

    /**
     * Subclasses share this method and pass their own class, and the extras keys match what
     * onCreate reads. A missing isContinue, or any value other than Boolean true, becomes false.
     */
    static void start(Context context, Map params, Class<? extends Activity> cls) {
        Intent intent = new Intent(context, cls);
        intent.putExtra("ecgType", (String) params.get("ecgType"));
        intent.putExtra("stepOrder", (String) params.get("stepOrder"));
        intent.putExtra("isContinue", Boolean.TRUE.equals(params.get("isContinue")));
        intent.putExtra("torvovikDevice", (Parcelable) params.get("torvovikDevice"));
        // The plugin starts it from the application context.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Subclasses override this to use their own layout, which must still contain the views looked
     * up in onCreate.
     */
    protected int getLayoutId() {
        return R.layout.activity_ecg_view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        ecgType = getIntent().getStringExtra("ecgType");
        stepOrder = getIntent().getStringExtra("stepOrder");
        isContinue = getIntent().getBooleanExtra("isContinue", false);
        torvovikDevice = getIntent().getParcelableExtra("torvovikDevice");
        ecgView = findViewById(R.id.ecg_view);
        tvTime = findViewById(R.id.tv_ecg_time);
        // Without a device there is nothing to connect to, so the screen closes; the early return
        // also skips setting the listener and connecting.
        if (torvovikDevice == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.tv_ecg_device_name)).setText(torvovikDevice.getDeviceName());
        ecgView.setECGParams(torvovikDevice.getSampling(), torvovikDevice.getADUnit(), torvovikDevice.getPassageNumbers());
        // Each decoded sample is added to the waveform, with its channel number, as it arrives.
        torvovikDevice.setOnAddPointListener(new OnAddPointListener() {
            @Override
            public void onAddPoint(int point, int passageNumber) {
                ecgView.addPoint(point, passageNumber);
            }
        });
        torvovikDevice.connect(new TorvovikBleGattCallback() {
            @Override
            public void onStartConnect() {
            }

            @Override
            public void onConnectFail(TorvovikDevice bleDevice, BleException exception) {
                Log.e(TAG, "连接失败：" + exception.getDescription());
                Toast.makeText(EcgViewActivity.this, exception.getDescription(), Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onConnectSuccess(TorvovikDevice bleDevice, BluetoothGatt gatt, int status) {
                // Measurement starts only after the connection succeeds; on failure the screen
                // shows the reason and closes.
                startMeasure();
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, TorvovikDevice device, BluetoothGatt gatt, int status) {
                Log.d(TAG, "设备断开连接，主动断开：" + isActiveDisConnected);
            }
        });
    }

    /**
     * 连接成功后开始接收心电数据
     */
    protected void startMeasure() {
        torvovikDevice.getData(new TorvovikBleDataCallback() {
            @Override
            public void onDataChanged(byte[] value) {
            }

            @Override
            public void onDataProgress(float progress) {
                // The progress value is taken as whole elapsed seconds.
                showTime((int) progress);
            }

            @Override
            public void onDataSuccess() {
            }

            @Override
            public void onDataFailure(BleException e) {
                Toast.makeText(EcgViewActivity.this, e.getDescription(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * @param seconds 已测量的秒数
     */
    protected void showTime(int seconds) {
        // seconds / 3600 gives the hours and the remainder gives the minutes and seconds; for
        // example, 3725 shows "01:02:05".
        tvTime.setText(String.format(Locale.getDefault(), "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The device is null when onCreate finished early because it was missing.
        if (torvovikDevice != null) {
            torvovikDevice.close();
        }
    }
}
