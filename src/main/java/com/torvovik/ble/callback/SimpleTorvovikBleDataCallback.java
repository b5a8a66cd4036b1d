/*
 * Makes onDataChanged a no-op, so subclasses implement only the remaining three callbacks.
 */
package com.torvovik.ble.callback;

public abstract class SimpleTorvovikBleDataCallback implements TorvovikBleDataCallback {
    @Override
    public void onDataChanged(byte[] value) {
        //不使用
    }
}
