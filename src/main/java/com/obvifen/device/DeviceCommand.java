package com.obvifen.device;

/**
 * One command to the charging stand, sent as one BLE write of at most 20 bytes:
 * <pre>
 * 0xA5, command, packet count, packet index, data length, data (at most 15 bytes)
 * </pre>
 * Commands: 1 handshake (init), 2 Wi-Fi list request, 3 one packet of the Wi-Fi settings
 * ("SSID:..,KEY:..,DOMAIN:..,PORT:.." cut into 15-byte packets, the last one padded with zeros,
 * which the stand drops when it joins the packets in index order), 4 connection test.
 */
public class DeviceCommand {

    public static final byte HEAD = (byte) 0xA5;

    public static final byte CMD_INIT = 0x01;
    public static final byte CMD_WIFI_LIST = 0x02;
    public static final byte CMD_SET_PARA = 0x03;
    public static final byte CMD_CONN_TEST = 0x04;

    /** Data bytes in one write: 20 bytes of a default BLE write less the 5-byte header. */
    public static final int MAX_DATA = 15;

    byte command;
    /**
     * The defaults describe a single-packet command with no data: count 1, index 0.
     */
    int packTotal = 1;
    int packIndex = 0;
    byte[] data = new byte[0];

    public void setupInit() {
        command = CMD_INIT;
    }

    public void setWifiListRequest() {
        command = CMD_WIFI_LIST;
    }

    /**
     * @param total the number of packets of the settings
     * @param data  this packet's bytes (at most 15)
     * @param index this packet's index, from 0
     */
    public void setPacket(int total, byte[] data, int index) {
        // Longer data is refused here, so toBytes never builds a frame over 20 bytes.
        if (data.length > MAX_DATA) {
            throw new IllegalArgumentException("packet longer than " + MAX_DATA + " bytes");
        }
        command = CMD_SET_PARA;
        packTotal = total;
        packIndex = index;
        this.data = data;
    }

    public void setConnTestRequest() {
        command = CMD_CONN_TEST;
    }

    public byte getCommand() {
        return command;
    }

    public byte[] toBytes() {
        // For example, a full 15-byte packet gives a 20-byte frame, and a command without data
        // gives 5 bytes.
        byte[] frame = new byte[5 + data.length];
        frame[0] = HEAD;
        frame[1] = command;
        // Only the low 8 bits of the count and index are kept, so the settings must fit in 255
        // packets; a count of 256 would go out as 0.
        frame[2] = (byte) packTotal;
        frame[3] = (byte) packIndex;
        frame[4] = (byte) data.length;
        System.arraycopy(data, 0, frame, 5, data.length);
        return frame;
    }
}
