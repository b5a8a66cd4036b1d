package com.obvifen.sdk.http;

/**
 * Result of an asynchronous HTTP call, delivered on the main thread.
 */
public interface ResponseCallback<T> {
    /**
     * T is HttpResponse for the text calls and byte[] for GetBinary.
     */
    void onSuccess(T response);

    void onFailure(String message, Throwable throwable);
}
