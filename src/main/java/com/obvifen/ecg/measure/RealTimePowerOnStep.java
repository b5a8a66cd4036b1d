/*
 * Completes the start chain built by RealTimeEcgTest.startMeasure. It is reached after
 * RealTimePaceStep and WorkModeStep, and it gets the test, its callback and the log class back
 * through those steps. A failed power command logs, reports code 2 to the caller and deletes the
 * record, in the same way as the earlier links.
 */
package com.obvifen.ecg.measure;

import android.util.Log;

import com.obvifen.ble.AsyncCallback;
import com.obvifen.ble.Packet;
import com.obvifen.utils.LogUtil;

/**
 * Final link of the real-time chain. It sets measuring, builds the analyser and starts streaming
 * in startAnalysis, then reports code 0.
 */
class RealTimePowerOnStep implements AsyncCallback {
    final WorkModeStep modeStep;

    RealTimePowerOnStep(WorkModeStep step) {
        modeStep = step;
    }

    public void onPowerOn(Packet packet) {
        Log.d(modeStep.paceStep.owner.logTag, "PowerOn   onSuccess  ");
        LogUtil.saveLog(modeStep.paceStep.owner.logTag2, String.valueOf(modeStep.paceStep.owner.ecgModel.id), "ECG Record Begin", "SendCmdToBeginTest success");
        RealTimeEcgTest owner = modeStep.paceStep.owner;
        // Set before startAnalysis, so TestManager.isTesting already returns true while the
        // analyser and the stream are being set up.
        owner.measuring = true;
        // If startAnalysis throws, code 0 is never reported.
        owner.startAnalysis();
        modeStep.paceStep.callback.onSuccess(new EcgCallback.EcgRecordResult(0));
    }

    @Override
    public void onFailure(Throwable throwable) {
        Log.e(modeStep.paceStep.owner.logTag, "PowerOn   fail  " + throwable.getMessage());
        LogUtil.saveLog(modeStep.paceStep.owner.logTag2, String.valueOf(modeStep.paceStep.owner.ecgModel.id), "ECG Record Begin", "SendCmd power fail");
        modeStep.paceStep.callback.onFailure(new EcgCallback.EcgRecordResult(2));
        modeStep.paceStep.owner.deleteRecord();
    }

    @Override
    public void onSuccess(Object obj) {
        onPowerOn((Packet) obj);
    }
}
