/*
 * First link of the real-time start chain. Once the pace byte is written, it sends its first
 * stored array through writeWorkMode and chains a WorkModeStep. That step reaches the owner, the
 * second array and the callback through this object. On failure it logs under the owner's logTag2,
 * reports code 2 and deletes the record.
 */
package com.obvifen.ecg.measure;

import android.util.Log;

import com.obvifen.ble.AsyncCallback;
import com.obvifen.ble.Packet;
import com.obvifen.utils.LogUtil;

class RealTimePaceStep implements AsyncCallback {
    final RealTimeEcgTest owner;
    final byte[] paceCommand;
    final byte[] modeCommand;
    final EcgCallback callback;

    /**
     * When built by startMeasure, the first array holds the byte 0 and the second holds the power
     * byte 1.
     */
    RealTimePaceStep(RealTimeEcgTest realTimeEcgTest, byte[] bArr, byte[] bArr2, EcgCallback cb) {
        owner = realTimeEcgTest;
        paceCommand = bArr;
        modeCommand = bArr2;
        callback = cb;
    }

    public void onPaceWritten(Packet packet) {
        owner.writeWorkMode(paceCommand, new WorkModeStep(this));
    }

    @Override
    public void onFailure(Throwable throwable) {
        Log.e(owner.logTag, "writePACE   fail  " + throwable.getMessage());
        LogUtil.saveLog(owner.logTag2, String.valueOf(owner.ecgModel.id), "ECG Record Begin", "SendCmd pace fail");
        callback.onFailure(new EcgCallback.EcgRecordResult(2));
        owner.deleteRecord();
    }

    @Override
    public void onSuccess(Object obj) {
        onPaceWritten((Packet) obj);
    }
}
