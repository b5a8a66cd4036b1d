package com.norvotix.sdk.interfaces;

import com.norvotix.sdk.status.NorvoTixRequestStatus;

/**
 * Result of an SDK request (login, register, user info) handed back to the host.
 */
public interface NorvoTixRequestCallback<T> {
    void onSuccess(T t);

    /**
     * status names the failing step. message carries its text.
     */
    void onFailure(String message, NorvoTixRequestStatus status);
}
