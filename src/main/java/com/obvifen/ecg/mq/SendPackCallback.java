/*
 * Logs how one MQ pack send ended, keyed by uid and pack index. Success logs the index reported in
 * the returned WebDataPack. String replies are ignored.
 */
package com.obvifen.ecg.mq;

import android.util.Log;

import com.stream.WebCommand;

class SendPackCallback implements WebCommand.Callback {
    final PackSendListener listener;
    final long uid;
    final int packIndex;

    SendPackCallback(PackSendListener listener, long uid, int packIndex) {
        this.listener = listener;
        this.uid = uid;
        this.packIndex = packIndex;
    }

    public void onSuccessString(String s) {
    }

    public void onClose(int code, String reason) {
        Log.e("MqService", "SendDataPack onClose connection");
    }

    public void onPackSuccess(WebCommand.WebDataPack dataPack) {
        Log.e("MqService", "SendDataPack Success: uid = " + this.uid + " packIndex = " + (int) dataPack.getPackIndex());
    }

    public void onFailure(Throwable t) {
        Log.e("MqService", "SendDataPack onFailure: uid = " + this.uid + " packIndex = " + this.packIndex);
    }

    @Override
    public void onSuccess(Object o) {
        // The cast expects a WebDataPack result; any other type throws ClassCastException.
        onPackSuccess((WebCommand.WebDataPack)o);

    }
}
