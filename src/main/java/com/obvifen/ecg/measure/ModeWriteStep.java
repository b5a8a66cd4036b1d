/*
 * Second link of the OfflineEcgTest2 start chain. Once the first device write succeeds, it sends
 * the PaceStep's second command through writePower and chains a PowerOnStep as the next link. On
 * any failure it logs, reports result code 2 to the caller's callback and deletes the record.
 */
package com.obvifen.ecg.measure;

import android.util.Log;

import com.obvifen.ble.AsyncCallback;
import com.obvifen.ble.Packet;
import com.obvifen.utils.LogUtil;

class ModeWriteStep implements AsyncCallback {
    final PaceStep paceStep;

    ModeWriteStep(PaceStep step) {
        paceStep = step;
    }

    public void onModeWritten(Packet packet) {
        PaceStep paceStep = this.paceStep;
        paceStep.owner.writePower(paceStep.modeCommand, new PowerOnStep(this));
    }

    @Override
    public void onFailure(Throwable throwable) {
        Log.e(paceStep.owner.logTag, "writeWorkModel   fail  " + throwable.getMessage());
        LogUtil.saveLog(paceStep.owner.logClass3, String.valueOf(paceStep.owner.ecgModel.id), "ECG Record Begin", "SendCmd work model fail");
        // Code 2 is reported before deleteRecord runs, so the caller learns of the failure first.
        paceStep.callback.onFailure(new EcgCallback.EcgRecordResult(2));
        paceStep.owner.deleteRecord();
    }

    @Override
    public void onSuccess(Object obj) {
        onModeWritten((Packet) obj);
    }
}
