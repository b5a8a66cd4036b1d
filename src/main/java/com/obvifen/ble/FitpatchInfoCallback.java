package com.obvifen.ble;

import android.util.Log;

/**
 * First step of the device setup: the model, then the device info.
 */
class FitpatchInfoCallback implements AsyncCallback<Packet> {
    final BleManager2 manager;

    FitpatchInfoCallback(BleManager2 manager) {
        this.manager = manager;
    }

    /**
     * ASCII text of a reply; zero bytes (padding) are dropped.
     */
    static String text(Packet packet) {
        StringBuilder builder = new StringBuilder();
        byte[] payload = packet.getPayload();
        if (payload != null) {
            for (byte b : payload) {
                if (b != 0) {
                    builder.append((char) (b & 0xFF));
                }
            }
        }
        return builder.toString();
    }

    @Override
    public void onSuccess(Packet packet) {
        String model = text(packet);
        Log.i("BleManagement", "FitpatchInfo model=" + model);
        manager.fitpatchModel.model = model;
        manager.dbFitPatch.setModel(model);
        // The next step of the chain. A failure stops it.
        manager.queryDeviceInfo();
    }

    @Override
    public void onFailure(Throwable e) {
        Log.e("BleManagement", "FitpatchInfo onFailure " + e);
    }
}
