/*
 * First link of the OfflineEcgTest2 start chain. After the first device write succeeds, it sends
 * its first stored command through writeWorkMode and chains a ModeWriteStep. That step reaches the
 * owner, the second command and the caller's callback through this object. On failure it logs,
 * reports code 2 and deletes the record.
 */
package com.obvifen.ecg.measure;

import android.util.Log;

import com.obvifen.ble.AsyncCallback;
import com.obvifen.ble.Packet;
import com.obvifen.utils.LogUtil;

class PaceStep implements AsyncCallback {
    final OfflineEcgTest2 owner;
    final byte[] paceCommand;
    final byte[] modeCommand;
    final EcgCallback callback;

    /**
     * The command arrays are stored by reference and are read only later, by this step and by
     * ModeWriteStep.
     */
    PaceStep(OfflineEcgTest2 test, byte[] cmd1, byte[] cmd2, EcgCallback cb) {
        owner = test;
        paceCommand = cmd1;
        modeCommand = cmd2;
        callback = cb;
    }

    public void onPaceWritten(Packet packet) {
        owner.writeWorkMode(paceCommand, new ModeWriteStep(this));
    }

    @Override
    public void onFailure(Throwable throwable) {
        Log.e(owner.logTag, "writePACE   fail  " + throwable.getMessage());
        LogUtil.saveLog(owner.logClass3, String.valueOf(owner.ecgModel.id), "ECG Record Begin", "SendCmd pace fail");
        callback.onFailure(new EcgCallback.EcgRecordResult(2));
        owner.deleteRecord();
    }

    @Override
    public void onSuccess(Object obj) {
        onPaceWritten((Packet) obj);
    }
}
