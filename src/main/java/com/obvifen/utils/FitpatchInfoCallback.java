/*
 * Receives the result of pushing the updated patch details to the server after a completed
 * firmware update. Both outcomes are only logged together with the version sent; the update state
 * and UI do not change.
 */
package com.obvifen.utils;

import android.util.Log;

import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.ui.fragment.HomeFragment;

class FitpatchInfoCallback implements ResponseCallback {

    final FirmwareUpdateListener parent;

    FitpatchInfoCallback(FirmwareUpdateListener parent) {
        this.parent = parent;
    }

    @Override
    public void onFailure(String error, Throwable ex) {
        // A failure is also kept through LogUtil, unlike a success.
        LogUtil.saveLog(
                HomeFragment.class,
                null,
                "setFitpatchInfo", "fail");
        Log.e(parent.updater.logTag, "Update server fitpatch info fail version=" + parent.version);
    }

    @Override
    public void onSuccess(Object content) {
        handleResponse((AsynClient.HttpResponse) content);
    }

    public void handleResponse(final AsynClient.HttpResponse response) {
        Log.e(parent.updater.logTag, "Update server fitpatch info success version=" + parent.version);
    }

}
