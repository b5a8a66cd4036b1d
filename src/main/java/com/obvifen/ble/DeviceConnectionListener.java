package com.obvifen.ble;

import android.util.Log;

import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.utils.PrefsHelper;

/**
 * Once the patch's services are found the link is ready: it is saved as connected, announced, and
 * the patch's information is read and saved (startFitpatchSetup).
 */
class DeviceConnectionListener implements GattStateListener {
    final BleManager2 manager;

    DeviceConnectionListener(BleManager2 manager) {
        this.manager = manager;
    }

    @Override
    public void onServicesFound() {
        Log.i("BleManagement", "services found, device ready");
        // The connected flag is saved before the broadcast, so receivers that read the preferences
        // see true.
        PrefsHelper.setConnected(LienBaseApplication.getApplicationContext(), true);
        manager.broadcastConnectState();
        // Setup starts only after the link is announced.
        manager.startFitpatchSetup();
    }

    @Override
    public void onConnectFailed() {
        Log.i("BleManagement", "device disconnected");
        // Neither a failed connect nor a disconnect is broadcast here. Only the flag is cleared.
        PrefsHelper.setConnected(LienBaseApplication.getApplicationContext(), false);
    }

    @Override
    public void onDisconnected() {
        PrefsHelper.setConnected(LienBaseApplication.getApplicationContext(), false);
    }
}
