/*
 * Error carrying the code ERROR_CODE_OTHER and a caller-given description.
 */
package com.torvovik.blecore.exception;

public class OtherException extends BleException {

    public OtherException(String description) {
        super(ERROR_CODE_OTHER, description);
    }
}
