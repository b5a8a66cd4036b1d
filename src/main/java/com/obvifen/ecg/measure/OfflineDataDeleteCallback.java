/*
 * Handles the server's reply to deleting offline data. On success it logs, then sends a
 * DeleteOfflineDataRequest to the current BLE device. On failure it logs and reports false to the
 * optional caller callback.
 */
package com.obvifen.ecg.measure;

import android.util.Log;

import com.obvifen.ble.BleManager2;
import com.obvifen.ecg.ble.request.DeleteOfflineDataOp;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.utils.LogUtil;

class OfflineDataDeleteCallback implements ResponseCallback{
    final TestManager owner;
    final TestManager.DeleteOfflineCallback callback;

    OfflineDataDeleteCallback(TestManager owner, TestManager.DeleteOfflineCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    public void handleDeleteSuccess(AsynClient.HttpResponse response) {
        LogUtil.saveLog(OfflineDataDeleteCallback.class, null, "showDelDataDialog and Del server Offline Data", "success");
        Log.e(owner.tag, "清除未上传的离线数据成功");
        // The device-side delete starts only after the server delete succeeds. The caller's
        // callback is not invoked on this path. DelOfflineCallback receives this instance, and
        // with it owner and callback.
        BleManager2.getInstance().currentDevice.sendCommand(
                new DeleteOfflineDataOp.DeleteOfflineDataRequest(),
                new DelOfflineCallback(this)

        );
    }


    @Override
    public void onFailure(String message, Throwable error) {
        LogUtil.saveLog(OfflineDataDeleteCallback.class, null, "showDelDataDialog and Del server Offline Data", "fail");
        Log.e(owner.tag, "清除未上传的离线数据失败");
        // A null callback means a failure is only logged.
        if(callback != null)
            callback.onResult(false);
    }

    @Override
    public void onSuccess(Object response) {
        // The cast expects an AsynClient.HttpResponse; any other type throws ClassCastException.
        handleDeleteSuccess((AsynClient.HttpResponse)response);
    }
}
