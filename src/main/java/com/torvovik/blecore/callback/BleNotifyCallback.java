/*
 * Callbacks for enabling notifications and for each value the characteristic then sends.
 */
package com.torvovik.blecore.callback;

import com.torvovik.blecore.exception.BleException;

public abstract class BleNotifyCallback {

    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
