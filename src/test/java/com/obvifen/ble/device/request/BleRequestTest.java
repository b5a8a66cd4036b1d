package com.obvifen.ble.device.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvifen.ble.Packet;
import com.obvifen.ecg.ble.request.command.PowerRequest;

import org.junit.Test;

public class BleRequestTest {

    /**
     * BleDevice2 matches a reply to its request by command and sequence, and encodes the first
     * 16 bytes of every frame: a request frame must be one that Packet accepts.
     */
    @Test
    public void requestFrameParsesAsPacketWithItsCommandAndSequence() {
        // The sequence 0x01020304 has four different bytes, so a frame written in the wrong byte
        // order fails the data check.
        PowerRequest request = new PowerRequest(new byte[]{1}, 0x01020304);
        byte[] frame = request.toBytes();

        Packet packet = new Packet(frame);

        assertTrue(frame.length >= 16);
        assertTrue(packet.isValid());
        assertEquals(request.getCommand(), packet.getCommand());
        assertEquals(request.getSequence(), packet.getSequence());
        // The packet's data is the request's payload byte followed by the sequence in big-endian
        // order.
        assertArrayEquals(new byte[]{1, 1, 2, 3, 4}, packet.getData());
    }
}
