/*
 * Error carrying the code ERROR_CODE_TIMEOUT and a fixed description.
 */
package com.torvovik.blecore.exception;

public class TimeoutException extends BleException {

    public TimeoutException() {
        super(ERROR_CODE_TIMEOUT, "Timeout Exception Occurred!");
    }
}
