package com.obvifen.ble.core.command;

import com.obvifen.ble.device.request.BleRequest;

/**
 * Power requests of the patch system.
 */
public class SysPowerManager {

    /**
     * Switches the patch off.
     */
    public static class PowerOffRequest extends BleRequest {

        public PowerOffRequest() {
            // This request has no payload, so the frame is the 5-byte header plus checksum, zero
            // padded to 16 bytes.
            super(CMD_POWER_OFF);
        }
    }
}
