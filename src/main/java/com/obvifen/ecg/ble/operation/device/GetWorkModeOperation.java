package com.obvifen.ecg.ble.operation.device;

import com.obvifen.ble.device.request.BleRequest;

/**
 * Reads the patch work mode.
 */
public class GetWorkModeOperation extends BleRequest {

    public GetWorkModeOperation() {
        // This request has no payload; the reply byte is 0 for live, 1 for quick and 2 for
        // offline.
        super(CMD_GET_WORK_MODE);
    }
}
