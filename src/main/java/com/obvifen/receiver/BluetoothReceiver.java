/*
 * Reacts to Bluetooth adapter state broadcasts. The settled off and on states are written both to
 * logcat and to the persisted log through LogUtil. The two transitional states go to logcat only.
 */
package com.obvifen.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obvifen.utils.LogUtil;

public class BluetoothReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
       // An intent without the extra yields BluetoothAdapter.ERROR, which matches no case, so that
       // broadcast is ignored.
       int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                BluetoothAdapter.ERROR);
        switch (state) {
            case BluetoothAdapter.STATE_OFF:
                Log.d("BluetoothReceiver", "STATE_OFF 手机蓝牙关闭");
                // Only the settled states are persisted, so one full off cycle leaves one saved
                // entry rather than two.
                LogUtil.saveLog(BluetoothReceiver.class, null, "Bluetooth off", null);
            break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                Log.d("BluetoothReceiver", "STATE_TURNING_OFF 手机蓝牙正在关闭");
            break;
            case BluetoothAdapter.STATE_ON:
                Log.d("BluetoothReceiver", "STATE_ON 手机蓝牙开启");
                LogUtil.saveLog(BluetoothReceiver.class, null, "Bluetooth on", null);
            break;
            case BluetoothAdapter.STATE_TURNING_ON:
                Log.d("BluetoothReceiver", "STATE_TURNING_ON 手机蓝牙正在开启");
            break;
        }
    }
}
