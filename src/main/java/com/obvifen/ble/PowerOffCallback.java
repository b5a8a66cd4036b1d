/*
 * Logs the result of the power-off command, saving success or failure under EcgTestBase with no
 * test id. It also prints the reply payload as hex when there is one.
 */
package com.obvifen.ble;

import android.util.Log;

import com.obvifen.ecg.measure.EcgTestBase;
import com.obvifen.utils.EcgTextUtils;
import com.obvifen.utils.LogUtil;

/**
 * 发送关机指令结束后的回调.
 */
class PowerOffCallback implements AsyncCallback {
    final BleManager2 device;

    PowerOffCallback(BleManager2 mTerminalMacAdr) {
        this.device = mTerminalMacAdr;
    }

    @Override
    public void onSuccess(Object pkt) {
        handlePowerOffResponse((Packet) pkt);
    }

    @Override
    public void onFailure(Throwable e) {
        LogUtil.saveLog(EcgTestBase.class, null, "ECG Record End", "Power off FitPatch fail");
        Log.e("BleManagement", "设备关机 SysPowerManager onFailure" + e.toString());
    }

    public void handlePowerOffResponse(Packet pkt) {
        LogUtil.saveLog(EcgTestBase.class, null, "ECG Record End", "Power off FitPatch success");
        byte[] data = pkt.getPayload();
        // A reply frame with zero length has a null payload, which takes the else branch.
        if (data != null) {
            Log.e("BleManagement", "设备关机 SysPowerManager onSuccess  " + EcgTextUtils.bytesToHex(data));
        } else {
            Log.e("BleManagement", "SysPowerManager onSuccess ,but data is empty");
        }
    }
}
