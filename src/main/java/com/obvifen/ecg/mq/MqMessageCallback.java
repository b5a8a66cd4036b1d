/*
 * Logs the MQ connection's outcomes for MqService: success, failure with its cause, and close.
 * Incoming messages of both kinds are ignored.
 */
package com.obvifen.ecg.mq;

import android.util.Log;

import com.stream.MessageClient;
import com.stream.WebCommand;

class MqMessageCallback implements MessageClient.MessageCallback {
    final MqService service;

    MqMessageCallback(MqService service) {
        this.service = service;
    }

    public void onSuccess() {
        Log.e("MqService", "连接MQ服务器成功！");
    }

    public void onFailure(Throwable t) {
        Log.e("MqService", "连接MQ服务器失败！  " + t.toString());
    }

    /**
     * The close code and reason are not logged.
     */
    public void onClose(int code, String reason) {
        Log.e("MqService", "CloseMQ服务器！");
    }

    public void onMessage(WebCommand.WebDataPack dataPack) {
    }

    public void onMessage(String content) {
    }
}
