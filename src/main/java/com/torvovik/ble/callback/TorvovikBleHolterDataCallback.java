/*
 * Ignores raw packets, routes the no-argument success to onDataSuccess(String) with a null sn, and
 * leaves onDataEnd empty.
 */
package com.torvovik.ble.callback;

public abstract class TorvovikBleHolterDataCallback implements TorvovikBleDataCallback {
    @Override
    public void onDataChanged(byte[] value) {
        //不使用
    }

    @Override
    public void onDataSuccess() {
        onDataSuccess(null);
    }

    public void onDataEnd(String sn) {

    }

    public void onDataSuccess(String sn) {
    }
}
