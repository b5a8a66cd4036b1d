package com.obvifen.sdk.ble.command.query;

import com.obvifen.ble.device.request.BleRequest;

/**
 * Asks the patch for its work mode and whether it holds an offline record.
 */
public class StatusRequest extends BleRequest {

    public StatusRequest() {
        // No payload: only the command code goes to BleRequest.
        super(CMD_STATUS);
    }
}
