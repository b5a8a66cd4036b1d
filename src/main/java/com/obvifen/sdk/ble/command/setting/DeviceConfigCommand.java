package com.obvifen.sdk.ble.command.setting;

import com.obvifen.ble.device.request.BleRequest;

/**
 * Reads the patch configuration (filter, LED).
 */
public class DeviceConfigCommand extends BleRequest {

    public DeviceConfigCommand() {
        // No payload: the read needs only the command code.
        super(CMD_DEVICE_CONFIG);
    }
}
