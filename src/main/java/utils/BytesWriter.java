/*
 * Collects big-endian values in an in-memory stream, in the layouts BytesReader reads back.
 * toBytes returns a copy of everything written so far and can be called repeatedly.
 */
package utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class BytesWriter {

    private ByteArrayOutputStream out = new ByteArrayOutputStream();

    public byte[] toBytes() {
        return out.toByteArray();
    }

    public void writeBoolean(boolean v) {
        // Writes 1 or 0; write(int) keeps only the low 8 bits.
        out.write(ByteConverter.booleanToByte(v));
    }

    public void writeByte(byte b) {
        out.write(b);
    }

    public void writeBytes(byte[] bytes) {
        try {
            // OutputStream.write(byte[]) declares IOException, so the call must be caught even
            // though the target is memory.
            out.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void writeInt(int v) {
        try {
            out.write(ByteConverter.intToBytes(v));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void writeInt3(int v) {
        try {
            // Only the low 24 bits are kept, so 0x12345678 is written as 34 56 78.
            byte[] b = new byte[3];
            b[0] = (byte) ((v >> 16) & 0xFF);
            b[1] = (byte) ((v >> 8) & 0xFF);
            b[2] = (byte) (v & 0xFF);
            out.write(b);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void writeLong(long v) {
        try {
            out.write(ByteConverter.longToBytes(v));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void writeShort(short v) {
        try {
            out.write(ByteConverter.shortToBytes(v));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void writeString(String s) {
        // The prefix is the encoded byte count in the platform default charset, not the character
        // count, and readString needs the same charset to restore the text.
        byte[] bytes = s.getBytes();
        writeInt(bytes.length);
        writeBytes(bytes);
    }
}
