package com.obvifen.sdk.ble.command.setting;

import com.obvifen.ble.device.request.BleRequest;

/**
 * Writes one setting byte to the patch.
 */
public class ByteCommand extends BleRequest {

    public ByteCommand(byte[] data) {
        // data should hold the one setting byte; its length is not checked here.
        super(CMD_BYTE, data);
    }
}
