/*
 * Turns the patch's firmware-version reply into text and stores it on the saved patch row found by
 * the Bluetooth address kept in preferences; a failed request is only logged.
 */
package com.obvifen.ble;

import android.util.Log;

import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.utils.PrefsHelper;

/**
 * The patch's firmware version, kept in its saved row.
 */
class VersionCallback implements AsyncCallback<Packet> {
    final BleManager2 manager;

    VersionCallback(BleManager2 manager) {
        this.manager = manager;
    }

    @Override
    public void onSuccess(Packet packet) {
        String version = FitpatchInfoCallback.text(packet);
        Log.i("BleManagement", "Version " + version);
        DBFitPatch saved = FitpatchDaoOpe.queryByMac(PrefsHelper.getBleAddress(LienBaseApplication.getApplicationContext()));
        // With no row for the stored address, the version is only logged and not kept.
        if (saved != null) {
            saved.setFirmwareVersion(version);
            FitpatchDaoOpe.updateData(saved);
        }
    }

    @Override
    public void onFailure(Throwable e) {
        Log.e("BleManagement", "Version onFailure " + e);
    }
}
