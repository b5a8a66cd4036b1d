package com.obvifen.device;

/**
 * One reply packet of the charging stand, a BLE notification of at most 20 bytes:
 * <pre>
 * 0x5A, command, status, packet count, packet index, data length, data (at most 14 bytes)
 * </pre>
 * The command is the one answered. Status 0 is success; otherwise the command failed and the first
 * data byte is the error code (1 hardware, 2 wrong password, 3 SSID not found, 4 no IP address,
 * 5 server unreachable, 6 backend unreachable). A long reply (the Wi-Fi list: names each ending
 * with a 0x00 byte) comes in several packets with the same count.
 */
public class DeviceResponse {

    public static final byte HEAD = 0x5A;
    static final int HEADER_LENGTH = 6;

    byte command;
    int status;
    int packTotal;
    int packIndex;
    byte[] data;

    /**
     * @return the reply in the frame, or null when the bytes are not a reply frame
     */
    public static DeviceResponse parse(byte[] frame) {
        // Fewer than 6 bytes, or a different first byte, means the frame is not a reply.
        if (frame == null || frame.length < HEADER_LENGTH || frame[0] != HEAD) {
            return null;
        }
        int length = frame[5] & 0xFF;
        // The stated data length must fit inside the frame; any bytes after the data are ignored.
        if (frame.length < HEADER_LENGTH + length) {
            return null;
        }
        DeviceResponse response = new DeviceResponse();
        // The command stays a signed byte, so it compares directly with DeviceCommand's byte
        // constants.
        response.command = frame[1];
        response.status = frame[2] & 0xFF;
        response.packTotal = frame[3] & 0xFF;
        response.packIndex = frame[4] & 0xFF;
        response.data = new byte[length];
        // For example, 5A 03 00 01 00 00 is command 3, success, one packet, with no data.
        System.arraycopy(frame, HEADER_LENGTH, response.data, 0, length);
        return response;
    }

    public byte[] getData() {
        return data;
    }

    /** The number of packets of the whole reply. */
    public int getDataPackLen() {
        return packTotal;
    }

    public byte getCommand() {
        return command;
    }

    public boolean isSuccess() {
        return status == 0;
    }

    boolean isLast() {
        // Index counts from 0. With a count of 3, index 2 is the last packet; a count of 0 makes
        // every packet the last.
        return packIndex + 1 >= packTotal;
    }
}
