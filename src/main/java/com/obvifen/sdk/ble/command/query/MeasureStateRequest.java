package com.obvifen.sdk.ble.command.query;

import com.obvifen.ble.device.request.BleRequest;

/**
 * Asks the patch whether it is measuring.
 */
public class MeasureStateRequest extends BleRequest {

    public MeasureStateRequest() {
        // No payload: only the command code goes to BleRequest.
        super(CMD_MEASURE_STATE);
    }
}
