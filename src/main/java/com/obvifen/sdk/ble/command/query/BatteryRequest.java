package com.obvifen.sdk.ble.command.query;

import com.obvifen.ble.device.request.BleRequest;

/**
 * Asks the patch for its battery level.
 */
public class BatteryRequest extends BleRequest {

    public BatteryRequest() {
        // No payload: only the command code goes to BleRequest.
        super(CMD_BATTERY);
    }
}
