package com.torvovik.util;

/**
 * Sample and command byte helpers shared by the device models. All sample values are unsigned.
 */
public class ByteUtil {

    /** Unsigned 16-bit value, high byte first. */
    public static int getPointForBE(byte high, byte low) {
        // The 0xff masks stop a negative byte's sign from spreading, so 0x80 and 0x01 give 32769.
        return ((high & 0xff) << 8) | (low & 0xff);
    }

    /** Unsigned 24-bit value, high byte first. */
    public static int getPointForBE(byte high, byte mid, byte low) {
        return ((high & 0xff) << 16) | ((mid & 0xff) << 8) | (low & 0xff);
    }

    /** Unsigned 16-bit value, low byte first. */
    public static int getPointForLE(byte low, byte high) {
        // Same result as getPointForBE with the arguments swapped. Only the parameter order
        // differs.
        return ((high & 0xff) << 8) | (low & 0xff);
    }

    /** The low 16 bits of value, low byte first. */
    public static byte[] getByteDataForLE(int value) {
        // Higher bits are dropped: 70000 (0x11170) gives 0x70, 0x11.
        return new byte[]{(byte) (value & 0xff), (byte) ((value >> 8) & 0xff)};
    }

    /** The low 16 bits of value, low byte first, as the records store their points. */
    public static byte[] intTo2Bytes(int value) {
        return getByteDataForLE(value);
    }

    /**
     * A copy of src cut or zero-padded to exactly len bytes; a null src gives len zero bytes.
     */
    public static byte[] completeByteArray(int len, byte[] src) {
        byte[] result = new byte[len];
        if (src != null) {
            System.arraycopy(src, 0, result, 0, Math.min(len, src.length));
        }
        return result;
    }

    /** A byte from its bits written out, most significant first ("00101000" is 0x28). */
    public static byte bitToByte(String bits) {
        // Throws NumberFormatException for anything but 0s and 1s. Values over 255 keep only their
        // low 8 bits.
        return (byte) Integer.parseInt(bits, 2);
    }
}
