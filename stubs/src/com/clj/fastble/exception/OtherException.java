// Stand-in for FastBle (com.clj.fastble:FastBleLib 2.3.x, not on Maven Central): any
// error other than a timeout.
package com.clj.fastble.exception;

public class OtherException extends BleException {
    public OtherException(String description) {
        super(ERROR_CODE_OTHER, description);
    }
}
