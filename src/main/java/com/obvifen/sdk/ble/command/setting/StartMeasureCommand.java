package com.obvifen.sdk.ble.command.setting;

import com.obvifen.ble.device.request.BleRequest;

/**
 * Starts a measurement on the patch.
 */
public class StartMeasureCommand extends BleRequest {

    public StartMeasureCommand(byte[] data) {
        // The measurement bytes in data go to BleRequest unchanged, with no checks here.
        super(CMD_START_MEASURE, data);
    }
}
