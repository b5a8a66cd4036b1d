/*
 * Receives the BLE firmware transfer events for one update run and turns them into dialog changes,
 * watchdog control and data updates. Progress is posted to the UI thread and also resets the time
 * the watchdog measures from. Error and completion both cancel and null the timer pair, so the
 * next startUpdate creates new ones. Completion also writes the new version to the local record
 * and to the server.
 */
package com.obvifen.utils;

import android.util.Log;

import com.obvifen.ble.BleManager2;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.model.FitpatchModel;
import com.obvifen.service.ws.FitPatchSettingService;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.ui.fragment.HomeFragment;

class FirmwareUpdateListener implements BleManager2.FirmwareUpdateCallback {

    final FirmwareUpdateUtil updater;
    /**
     * The version display captured when startUpdate began; this is the value written on
     * completion.
     */
    final String version;

    FirmwareUpdateListener(FirmwareUpdateUtil updater, String version) {
        this.updater = updater;
        this.version = version;
    }

    @Override
    public void onProgress(int progress) {
        updater.progress = progress;
        updater.activity.runOnUiThread(new ProgressTextUpdater(this));
        // Resetting here makes the timeout count from the last progress event rather than from the
        // start of the update.
        updater.updateStartTime = System.currentTimeMillis();
        Log.d(updater.logTag, "Updating updateProgress=" + updater.progress
                + ",updateTime=" + updater.updateStartTime);
    }

    @Override
    public void onError(int code) {
        LogUtil.saveLog(
                HomeFragment.class,
                null,
                "update firmware",
                "fail errorcode=" + code);

        Log.e(updater.logTag, "Update fail,retry it");

        // The failure callback runs before the UI is changed, on the thread that delivers this
        // event.
        if (updater.callback != null)
            updater.callback.onFail();

        if (updater.timerTask != null) {
            updater.timerTask.cancel();
            updater.timerTask = null;
        }
        if (updater.timer != null) {
            updater.timer.cancel();
            updater.timer = null;
        }

        updater.activity.runOnUiThread(new UpdateFailedRunnable(this, code));

        if (updater.timerTask != null) {
            updater.timerTask.cancel();
            updater.timerTask = null;
        }
        if (updater.timer != null) {
            updater.timer.cancel();
            updater.timer = null;
        }
    }

    @Override
    public void onComplete() {
        Log.d(updater.logTag, "Update success");

        updater.activity.runOnUiThread(new EnableFinishButtonRunnable(this));

        if (updater.timerTask != null) {
            updater.timerTask.cancel();
            updater.timerTask = null;
        }
        if (updater.timer != null) {
            updater.timer.cancel();
            updater.timer = null;
        }

        String mac = PrefsHelper.getBleAddress(LienBaseApplication.getApplicationContext());
        DBFitPatch fitPatch = FitpatchDaoOpe.queryByMac(mac);
        // With no stored record for the saved BLE address, nothing more happens: there is no
        // server sync, the update flag is left unchanged and callback.onSuccess is not called.
        if (fitPatch == null)
            return;

        fitPatch.setFirmwareVersion(version);
        FitpatchDaoOpe.updateData(fitPatch);

        FitPatchSettingService fitPatchSettingService = new FitPatchSettingService(LienBaseApplication.getApplicationContext());
        FitpatchModel model = new FitpatchModel();
        model.name = fitPatch.deviceName;
        model.mac = fitPatch.deviceAdress;
        model.firmwareVersion = version;
        model.highPassFilterValue = fitPatch.ecgFilterStrength;
        model.model = fitPatch.model;
        // Fixed at 50 instead of being taken from the record.
        model.powerFrequencyFilter = (byte) 50;
        model.serialNumber = fitPatch.serialNumber;

        fitPatchSettingService.setFitpatchInfo(model, new FitpatchInfoCallback(this));

        // Cleared as soon as the server request is issued. Its result goes only to
        // FitpatchInfoCallback, which just logs it.
        LienBaseApplication.getInstance().setNeedUpdateFirmWave(false);

        if (updater.callback != null)
            updater.callback.onSuccess();
    }

}
