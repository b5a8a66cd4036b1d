/*
 * Last link of the OfflineEcgTest2 start chain, reached after PaceStep and ModeWriteStep, and it
 * reads the test and callback back through them. When the power command succeeds it logs, marks
 * the owner as measuring, starts analysis and reports result code 0. A failure logs, reports code
 * 2 and deletes the record.
 */
package com.obvifen.ecg.measure;

import android.util.Log;

import com.obvifen.ble.AsyncCallback;
import com.obvifen.ble.Packet;
import com.obvifen.utils.LogUtil;

class PowerOnStep implements AsyncCallback {
    final ModeWriteStep modeStep;

    PowerOnStep(ModeWriteStep step) {
        modeStep = step;
    }

    public void onPowerOn(Packet packet) {
        Log.d(modeStep.paceStep.owner.logTag, "PowerOn   onSuccess  ");
        LogUtil.saveLog(modeStep.paceStep.owner.logClass3, String.valueOf(modeStep.paceStep.owner.ecgModel.id), "ECG Record Begin", "SendCmdToBeginTest success");
        OfflineEcgTest2 owner = modeStep.paceStep.owner;
        // measuring is set before startAnalysis so the running state is already true while that
        // setup runs; TestManager.isTesting reads this flag.
        owner.measuring = true;
        owner.startAnalysis();
        // Reached only if startAnalysis returns normally; if it throws, the caller never receives
        // code 0.
        modeStep.paceStep.callback.onSuccess(new EcgCallback.EcgRecordResult(0));
    }

    @Override
    public void onFailure(Throwable th) {
        Log.e(modeStep.paceStep.owner.logTag, "PowerOn   fail  " + th.getMessage());
        LogUtil.saveLog(modeStep.paceStep.owner.logClass3, String.valueOf(modeStep.paceStep.owner.ecgModel.id), "ECG Record Begin", "SendCmd power fail");
        modeStep.paceStep.callback.onFailure(new EcgCallback.EcgRecordResult(2));
        modeStep.paceStep.owner.deleteRecord();
    }

    @Override
    public void onSuccess(Object obj) {
        onPowerOn((Packet) obj);
    }
}
