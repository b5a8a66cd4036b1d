// Stand-in for FastBle (com.clj.fastble:FastBleLib 2.3.x, not on Maven Central): an
// operation that got no answer within the operate timeout.
package com.clj.fastble.exception;

public class TimeoutException extends BleException {
    public TimeoutException() {
        super(ERROR_CODE_TIMEOUT, "Timeout Exception Occurred!");
    }
}
