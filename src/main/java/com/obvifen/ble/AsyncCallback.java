/*
 * Delivers an asynchronous request's outcome: a typed result, or the Throwable that made it fail.
 */
package com.obvifen.ble;

public interface AsyncCallback<T> {
    void onSuccess(T packet);

    void onFailure(Throwable e);
}
