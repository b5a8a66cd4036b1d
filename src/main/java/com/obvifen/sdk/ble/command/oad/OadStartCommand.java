package com.obvifen.sdk.ble.command.oad;

import com.obvifen.ble.device.request.BleRequest;

/**
 * Starts the OAD firmware transfer; the patch answers with the block numbers it wants.
 */
public class OadStartCommand extends BleRequest {

    public OadStartCommand(byte[] data) {
        // data is handed to BleRequest unchanged; this class adds no checks.
        super(TYPE_OAD, CMD_OAD_START, data);
    }
}
