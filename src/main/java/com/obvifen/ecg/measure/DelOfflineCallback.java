/*
 * Passes the result of an offline-data delete request back to the OfflineDataDeleteCallback that
 * created it. Success reports true and failure reports false to that owner's callback when one is
 * set, and both paths log under the owning object's tag.
 */
package com.obvifen.ecg.measure;

import android.util.Log;

import com.obvifen.ble.AsyncCallback;
import com.obvifen.ble.Packet;
import com.obvifen.utils.LogUtil;

class DelOfflineCallback implements AsyncCallback {
    final OfflineDataDeleteCallback owner;

    DelOfflineCallback(OfflineDataDeleteCallback owner) {
        this.owner = owner;
    }

    public void onDelSuccess(Packet result) {
        if (this.owner.callback != null) {
            this.owner.callback.onResult(true);
        }
        Log.e(this.owner.owner.tag, "SysDelOfflineData     " + result.getPayload());
    }

    @Override
    public void onSuccess(Object result) {
        // The result must be a Packet; any other type fails the cast.
        onDelSuccess((Packet) result);
    }

    @Override
    public void onFailure(Throwable t) {
        if (this.owner.callback != null) {
            this.owner.callback.onResult(false);
        }
        LogUtil.saveLog(DelOfflineCallback.class, null, "showDelDataDialog and DelOfflineData", "fail");
        Log.e(this.owner.owner.tag, "SysDelOfflineData     " + t.toString());
    }
}
