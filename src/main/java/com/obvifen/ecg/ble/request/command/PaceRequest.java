/*
 * Sends the pacemaker flag to the patch as a command whose data is [1] for a pacemaker and [0] for
 * none.
 */
package com.obvifen.ecg.ble.request.command;

import com.obvifen.ble.device.request.BleRequest;

/**
 * Writes the pacemaker flag.
 */
public class PaceRequest extends BleRequest {

    public PaceRequest(byte[] data) {
        super(CMD_PACE, data);
    }
}
