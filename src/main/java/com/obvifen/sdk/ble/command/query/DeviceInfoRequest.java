package com.obvifen.sdk.ble.command.query;

import com.obvifen.ble.device.request.BleRequest;

/**
 * Asks the patch for its serial number.
 */
public class DeviceInfoRequest extends BleRequest {

    public DeviceInfoRequest() {
        // No payload: only the command code goes to BleRequest.
        super(CMD_DEVICE_INFO);
    }
}
