package com.obvifen.ecg.ble.request.command;

import com.obvifen.ble.device.request.BleRequest;

/**
 * Switches the patch ECG on (1) or off (0) for a record.
 */
public class PowerRequest extends BleRequest {

    public PowerRequest(byte[] data, int ecgId) {
        super(CMD_POWER, withRecordId(data, ecgId));
    }

    /**
     * The power byte(s), then the server record id (4 bytes big-endian) the patch keeps with its
     * recording.
     */
    private static byte[] withRecordId(byte[] data, int ecgId) {
        // data must not be null, because it is read here before BleRequest could replace a null
        // payload.
        byte[] bytes = new byte[data.length + 4];
        System.arraycopy(data, 0, bytes, 0, data.length);
        for (int i = 0; i < 4; i++) {
            // The id is big-endian: ecgId 0x01020304 adds 01 02 03 04 after the power byte.
            bytes[data.length + i] = (byte) (ecgId >> (3 - i) * 8);
        }
        return bytes;
    }
}
