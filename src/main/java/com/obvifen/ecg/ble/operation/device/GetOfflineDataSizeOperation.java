package com.obvifen.ecg.ble.operation.device;

import com.obvifen.ble.device.request.BleRequest;

/**
 * Reads the size of the offline data the patch holds.
 */
public class GetOfflineDataSizeOperation extends BleRequest {

    public GetOfflineDataSizeOperation() {
        // This request has no payload; the patch answers with a 4-byte size.
        super(CMD_GET_OFFLINE_SIZE);
    }
}
