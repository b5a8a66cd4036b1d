/*
 * Receives values tagged with a section name, or an error instead.
 */
package com.obvifen.ble;

public interface ResultListener<T> {
    public void onValue(String section, T value);

    public void onError(Throwable ex);
}
