package com.obvifen.service;

/**
 * Outcome of a RequestInterfaceService call: the server's text, or a message and a code.
 */
public interface RequestInterfaceResult {
    void onSuccess(String result);

    /**
     * A failure carries only a message and a code, no response text.
     */
    void onFailed(String message, int code);
}
