/*
 * Records the outcome of the power command sent to resume a measurement. Success and failure are
 * both logged and saved through LogUtil, under the session manager's device class and test id. The
 * reply packet's content is never inspected.
 */
package com.obvifen.ble;

import android.util.Log;

import com.obvifen.utils.LogUtil;

/**
 * 继续测量时发送Power指令的回调.
 */
class PowerContinueCallback implements AsyncCallback {

    final BleSession owner;

    PowerContinueCallback(BleSession owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(Object pkt) {
        onPowerAck((Packet) pkt);
    }

    @Override
    public void onFailure(Throwable e) {
        Log.d("BleManagement", "\u7ee7\u7eed\u6d4b\u91cf\u53d1\u9001Power\u6307\u4ee4\u5931\u8d25");
        // The test id is saved as text through String.valueOf.
        LogUtil.saveLog(owner.manager.device.managerClass, String.valueOf(owner.manager.testId),
                "ECG Record Begin", "Send Power Cmd To Continue Test fail");
    }

    public void onPowerAck(Packet pkt) {
        Log.d("BleManagement", "\u7ee7\u7eed\u6d4b\u91cf\u53d1\u9001Power\u6307\u4ee4\u6210\u529f");
        LogUtil.saveLog(owner.manager.device.managerClass, String.valueOf(owner.manager.testId),
                "ECG Record Begin", "Send Power Cmd To Continue Test success");
    }
}
