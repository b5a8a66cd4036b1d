package com.obvifen.ecg.ble.request;

import com.obvifen.ble.device.request.BleRequest;

/**
 * Requests about the patch's offline recording.
 */
public class DeleteOfflineDataOp {

    /**
     * Sets the work mode ([0] live, [1] quick); with no data it clears the offline data and sets
     * the offline mode. The patch answers with the mode it is in.
     */
    public static class OfflineRequest extends BleRequest {

        public OfflineRequest(byte[] data) {
            // A null array and an empty one both send no data, which the patch takes as clearing
            // the data and switching to offline mode.
            super(CMD_OFFLINE, data);
        }
    }

    /**
     * Sets the offline recording time mode; the patch answers with it.
     */
    public static class OfflineTimeRequest extends BleRequest {

        public OfflineTimeRequest(byte[] data) {
            super(CMD_OFFLINE_TIME, data);
        }
    }

    /**
     * Sets the patch clock (yy MM dd hh mm ss); the patch echoes the six bytes.
     */
    public static class OfflineTimeLockRequest extends BleRequest {

        public OfflineTimeLockRequest(byte[] data) {
            // Each of the six fields is one byte; the patch echoes all six.
            super(CMD_OFFLINE_TIME_LOCK, data);
        }
    }

    /**
     * Deletes the offline data the patch holds.
     */
    public static class DeleteOfflineDataRequest extends BleRequest {

        public DeleteOfflineDataRequest() {
            // This request has no payload.
            super(CMD_DELETE_OFFLINE);
        }
    }

    /**
     * Reads the firmware version (ASCII, zero padded).
     */
    public static class FirmwareVersionRequest extends BleRequest {

        public FirmwareVersionRequest() {
            super(CMD_FIRMWARE_VERSION);
        }
    }
}
