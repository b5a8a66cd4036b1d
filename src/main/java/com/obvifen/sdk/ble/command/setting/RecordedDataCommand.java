package com.obvifen.sdk.ble.command.setting;

import com.obvifen.ble.device.request.BleRequest;

/**
 * Asks the patch to send its recorded data from a 4-byte big-endian sample index.
 */
public class RecordedDataCommand extends BleRequest {

    public RecordedDataCommand(byte[] data) {
        // data is the 4-byte big-endian start index, e.g. 0,0,1,0 for sample 256.
        super(CMD_RECORDED_DATA, data);
    }
}
