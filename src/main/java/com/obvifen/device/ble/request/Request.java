package com.obvifen.device.ble.request;

import com.obvifen.ble.device.request.BleRequest;

/**
 * Requests of the OAD firmware transfer.
 */
public class Request {

    /**
     * One firmware block: 2-byte big-endian block number, then the block bytes. The patch answers
     * (same sequence) with the number of the next block it wants.
     */
    public static class DataRequest extends BleRequest {

        public DataRequest(byte[] data) {
            // The data already holds the block number and the block bytes; a frame longer than 16
            // bytes gets no padding.
            super(TYPE_OAD, CMD_OAD_BLOCK, data);
        }
    }
}
