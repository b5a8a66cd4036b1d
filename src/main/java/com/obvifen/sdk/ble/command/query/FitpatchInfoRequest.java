package com.obvifen.sdk.ble.command.query;

import com.obvifen.ble.device.request.BleRequest;

/**
 * Asks the patch for its model.
 */
public class FitpatchInfoRequest extends BleRequest {

    public FitpatchInfoRequest() {
        // No payload: only the command code goes to BleRequest.
        super(CMD_FITPATCH_INFO);
    }
}
