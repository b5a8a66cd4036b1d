package com.obvifen.ble.device.request.command;

import com.obvifen.ble.device.request.BleRequest;

/**
 * Answers the patch's index query with the local 4-byte big-endian sample index.
 */
public class EcgIndexAckCommand extends BleRequest {

    public EcgIndexAckCommand(byte[] index) {
        // The bytes go out as given, so the caller supplies the four big-endian index bytes; a
        // null index sends an empty payload.
        super(CMD_ECG_INDEX_ACK, index);
    }

    /**
     * An answer to the patch's index query, so nothing waits for a reply.
     */
    @Override
    public boolean needsResponse() {
        return false;
    }
}
