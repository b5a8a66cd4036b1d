package com.obvifen.ecg.ble.operation.power;

import com.obvifen.ble.device.request.BleRequest;

/**
 * Reads whether the patch ECG is powered (measuring).
 */
public class GetEcgPowerOperation extends BleRequest {

    public GetEcgPowerOperation() {
        // This request has no payload; the reply byte is 1 while measuring and 0 otherwise.
        super(CMD_GET_ECG_POWER);
    }
}
