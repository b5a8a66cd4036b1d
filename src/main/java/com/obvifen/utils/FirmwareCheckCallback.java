/*
 * Handles the server's firmware version reply by deciding whether the patch needs an update and
 * recording that as a flag on the application. The parsed version and the local device record are
 * stored on the shared FirmwareUpdateUtil, where showDialog and startUpdate later read them.
 */
package com.obvifen.utils;

import android.text.TextUtils;
import android.util.Log;

import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.model.FirmwareVersion;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.ui.fragment.HomeFragment;

class FirmwareCheckCallback implements ResponseCallback {

    final FirmwareUpdateUtil owner;

    FirmwareCheckCallback(FirmwareUpdateUtil owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(Object content) {
        handleResponse((AsynClient.HttpResponse) content);
    }

    @Override
    public void onFailure(String error, Throwable ex) {
        // A failed request is only logged, and the update flag keeps whatever value it had.
        LogUtil.saveLog(
                HomeFragment.class,
                null,
                "getFirmwareVersion", "fail");
    }

    public void handleResponse(final AsynClient.HttpResponse response) {
        if (response == null || TextUtils.isEmpty(response.content.toString())) {
            LienBaseApplication.getInstance().setNeedUpdateFirmWave(false);
            Log.i(owner.logTag, "固件没有更新");
            return;
        }
        // The version is parsed and saved to preferences before the device lookup, so it is stored
        // even when no patch record exists.
        owner.firmwareVersion = (FirmwareVersion) response.parseAs(FirmwareVersion.class);
        PrefsHelper.setFirmwareVersion(owner.firmwareVersion.versionDisplay);

        String mac = PrefsHelper.getBleAddress(LienBaseApplication.getApplicationContext());
        owner.fitPatch = FitpatchDaoOpe.queryByMac(mac);

        // Only a compare result of exactly 1 marks an update. No record for the saved BLE address,
        // or any other result, clears the flag.
        if (owner.fitPatch == null
                || ApkUtils.compareVersion(owner.firmwareVersion.versionDisplay, owner.fitPatch.getFirmwareVersion()) != 1) {
            LienBaseApplication.getInstance().setNeedUpdateFirmWave(false);
            Log.i(owner.logTag, "固件没有更新");
            return;
        }
        LienBaseApplication.getInstance().setNeedUpdateFirmWave(true);
        Log.i(owner.logTag, "固件有更新");
    }

}
