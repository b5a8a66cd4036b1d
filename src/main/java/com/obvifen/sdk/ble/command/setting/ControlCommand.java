/*
 * Builds a BleRequest that carries only the CMD_CONTROL command and no data bytes.
 */
package com.obvifen.sdk.ble.command.setting;

import com.obvifen.ble.device.request.BleRequest;

/**
 * Control command without data.
 */
public class ControlCommand extends BleRequest {

    public ControlCommand() {
        super(CMD_CONTROL);
    }
}
