package com.obvifen.sdk.ble.command.setting;

import com.obvifen.ble.device.request.BleRequest;

/**
 * Reads the firmware version during device setup.
 */
public class FirmwareQueryCommand extends BleRequest {

    public FirmwareQueryCommand() {
        // No payload: the read needs only the command code.
        super(CMD_FIRMWARE_QUERY);
    }
}
