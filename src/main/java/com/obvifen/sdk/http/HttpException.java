package com.obvifen.sdk.http;

/**
 * The server's JSON error body: a code, a message and, for code 999, the fields that failed (any
 * JSON value; callers only test them for null).
 */
public class HttpException {
    /**
     * The field names are the JSON keys; Gson leaves a renamed field at its default without any
     * error.
     */
    public int errorCode;
    public String message;
    public FieldErrors fieldErrors;

    public static class FieldErrors {
        /**
         * Lowercase verificationcode matches the JSON key and must stay as it is.
         */
        public Object phone;
        public Object verificationcode;
    }
}
