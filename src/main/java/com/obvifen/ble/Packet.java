/*
 * Parses one raw frame into header fields and a payload, and sets valid only when every check
 * passes. Byte 0 must be 0xFF and byte 1 is the unsigned payload length. Byte 2 holds the ack bit
 * (bit 7), the notify bit (bit 6) and a 6-bit type. Byte 3 is the index, byte 4 the status, then
 * come the payload and a checksum byte.
 */
package com.obvifen.ble;

public class Packet {
    protected static byte defaultType = (byte) 0xFE;
    private boolean ackFlag;
    private boolean notifyFlag;
    private byte status;
    private byte type;
    private byte[] payload;
    private Byte index = (byte) 0;
    private boolean valid = false;
    private int length, frameLength;

    public Packet(byte[] data) {
        // Read as unsigned, so a stored -1 becomes 255.
        length = data[1]; // 数据长度，即data域字节数
        if (length < 0)
            length += 256;
        frameLength = data.length;

        // Each failed check below returns with valid false, leaving the flag, type, status and
        // payload fields at their defaults.
        int frameType = data[0] & 0xff;
        if (frameType != 0xff)//包属性
            return;
        if (frameLength < 5)// a packets is at least 5 bytes long.
            return;
        // With length 2, the frame needs at least 8 bytes: five header bytes, two payload bytes,
        // and the checksum at index 7.
        if (frameLength < length + 6)// 帧长度不足以容纳data域和检验和
            return;

        byte checkSum = 0;

        // The checksum is the byte-wrapped sum of every byte before it, header included.
        for (int i = 0; i < length + 5; i++) {
            checkSum += (data[i] & 0xff);
        }

        if (checkSum != data[length + 5])//检验和
            return;

        if ((data[2] & 0x80) != 0) ackFlag = true;
        if ((data[2] & 0x40) != 0) notifyFlag = true;

        type = (byte) (data[2] & 0x3F);
        index = (byte) (data[3] & 0xFF);
        status = (byte) (data[4] & 0xFF);

        // A zero-length frame leaves payload null.
        if (length != 0) {
            payload = new byte[length];
            System.arraycopy(data, 5, payload, 0, length);
        }

        valid = true;
    }

    /**
     * Set by PacketQueue.enqueue to the time the packet was queued.
     */
    protected long timestamp;

    public int getLength() {
        return length;
    }

    public boolean isAck() {
        return ackFlag;
    }

    public boolean isNotify() {
        return notifyFlag;
    }

    public byte getStatus() {
        return status;
    }

    public byte getType() {
        return type;
    }

    public byte getIndex() {
        return index;
    }

    public byte[] getPayload() {
        return payload;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Byte 4 of the frame: the command a reply answers, or the kind of data the patch sends.
     */
    public byte getCommand() {
        return status;
    }

    /**
     * Byte 3 of the frame: a reply carries its request's sequence.
     */
    public byte getSequence() {
        return index;
    }

    public byte[] getData() {
        return payload;
    }

    public static Packet ofIndex(byte index) {
        // Runs the template through the same parser, then replaces the index, so the result
        // carries the requested index.
        Packet result = new Packet(templateBytes);
        result.index = index;
        return result;
    }

    private static final byte[] templateBytes = {
            (byte) 0xFF, //PacketType
            14,//data size
            0x01,//PacketType,
            0x00,//index
            0x01,//status
            (byte) 0x80, 0x00,
            (byte) 0x80, 0x00,
            (byte) 0x80, 0x00,
            (byte) 0x80, 0x00,
            (byte) 0x80, 0x00,
            (byte) 0x80, 0x00,
            (byte) 0x80, 0x00,
            (byte) 0x8f //checkSum
    };
}
