package com.obvifen.sdk.ble.command.query;

import com.obvifen.ble.device.request.BleRequest;

/**
 * Asks the patch for its firmware version.
 */
public class VersionRequest extends BleRequest {

    public VersionRequest() {
        // No payload: only the command code goes to BleRequest.
        super(CMD_VERSION);
    }
}
