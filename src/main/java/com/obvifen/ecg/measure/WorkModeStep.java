package com.obvifen.ecg.measure;

import android.util.Log;

import com.obvifen.ble.AsyncCallback;
import com.obvifen.ble.Packet;
import com.obvifen.utils.LogUtil;

/**
 * Second link of the real-time chain. Its success path catches exceptions so that a failure inside
 * writePower is logged and reported as a failure.
 */
class WorkModeStep implements AsyncCallback {
    final RealTimePaceStep paceStep;

    WorkModeStep(RealTimePaceStep step) {
        paceStep = step;
    }

    public void onModeWritten(Packet packet) {
        try {
            // modeCommand carries the power bytes, {1}, despite its name.
            paceStep.owner.writePower(paceStep.modeCommand, new RealTimePowerOnStep(this));
        } catch (Exception e) {
            // A caught exception is logged and reported as a failure, so the caller is not
            // left waiting.
            Log.e(paceStep.owner.logTag, "Exception" + e.getMessage());
            onFailure(e);
        }
    }

    @Override
    public void onFailure(Throwable throwable) {
        Log.e(paceStep.owner.logTag, "writeWorkModel   fail  " + throwable.getMessage());
        LogUtil.saveLog(paceStep.owner.logTag2, String.valueOf(paceStep.owner.ecgModel.id), "ECG Record Begin", "SendCmd work model fail");
        paceStep.callback.onFailure(new EcgCallback.EcgRecordResult(2));
        paceStep.owner.deleteRecord();
    }

    @Override
    public void onSuccess(Object obj) {
        onModeWritten((Packet) obj);
    }
}
