/*
 * Receives the device's reply to the stop-test command and only logs the outcome under the test's
 * record id. Nothing is reported to a caller and no state changes. onSuccess expects the reply to
 * be a Packet.
 */
package com.obvifen.ecg.measure;

import android.util.Log;

import com.obvifen.ble.AsyncCallback;
import com.obvifen.ble.Packet;
import com.obvifen.utils.LogUtil;

class StopTestCallback implements AsyncCallback {
    final EcgTestBase test;

    StopTestCallback(EcgTestBase base) {
        test = base;
    }

    public void onStopSent(Packet packet) {
        LogUtil.saveLog(StopTestCallback.class, String.valueOf(test.ecgModel.id), "ECG Record End", "send cmd to stop test success");
        Log.i(test.logTag, "心贴关闭测量成功");
    }

    @Override
    public void onFailure(Throwable throwable) {
        LogUtil.saveLog(StopTestCallback.class, String.valueOf(test.ecgModel.id), "ECG Record End", "send cmd to stop test fail");
        Log.i(test.logTag, "心贴关闭测量失败");
    }

    @Override
    public void onSuccess(Object obj) {
        onStopSent((Packet) obj);
    }
}
