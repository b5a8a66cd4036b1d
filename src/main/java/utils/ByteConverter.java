/*
 * Converts between Java primitives and byte arrays, big-endian (most significant byte first) by
 * default and little-endian in bytesToInt2, bytesToShort2 and intToBytes2. The array readers take
 * a start offset and return 0 instead of throwing when fewer bytes remain than the type needs. The
 * writers allocate a fresh array of the type's width, and BytesReader and BytesWriter rely on the
 * big-endian forms.
 */
package utils;

public final class ByteConverter {

    public static int bytesToInt(byte[] b, int offset) {
        // A short array yields 0, so callers cannot tell this result from an encoded zero.
        if (b.length < offset + 4) {
            return 0;
        }

        int n = 0;
        // Each byte is masked with 0xFF before shifting so that sign extension of a negative byte
        // cannot set higher bits; bytes 01 02 03 04 give 0x01020304.
        n |= ((b[offset] & 0xFF)) << 24;
        n |= ((b[offset + 1] & 0xFF)) << 16;
        n |= ((b[offset + 2] & 0xFF)) << 8;
        n |= b[offset + 3] & 0xFF;
        return n;
    }

    public static int bytesToInt2(byte[] b, int offset) {
        if (b.length < offset + 4) {
            return 0;
        }

        int n = 0;
        // The lowest byte comes first, so bytes 04 03 02 01 give 0x01020304; masking after the
        // shift drops the sign-extended bits just as masking before it would.
        n |= ((b[offset]) & 0xFF);
        n |= ((b[offset + 1] << 8) & 0xFF00);
        n |= ((b[offset + 2] << 16) & 0xFF0000);
        n |= ((b[offset + 3] << 24) & 0xFF000000);
        return n;
    }

    public static long bytesToLong(byte[] b, int offset) {
        if (b.length < offset + 8) {
            return 0L;
        }

        long l = 0;
        // The cast to long must come before the shift, because an int shift uses only the low 5
        // bits of the count (56 & 31 = 24).
        l |= ((long) (b[offset] & 0xFF)) << 56;
        l |= ((long) (b[offset + 1] & 0xFF)) << 48;
        l |= ((long) (b[offset + 2] & 0xFF)) << 40;
        l |= ((long) (b[offset + 3] & 0xFF)) << 32;
        l |= ((long) (b[offset + 4] & 0xFF)) << 24;
        l |= ((long) (b[offset + 5] & 0xFF)) << 16;
        l |= ((long) (b[offset + 6] & 0xFF)) << 8;
        l |= b[offset + 7] & 0xFF;
        return l;
    }

    public static short bytesToShort(byte[] b, int offset) {
        if (b.length < offset + 2) {
            return 0;
        }

        // The value is built in an int and narrowed at the end, so bytes FF FE give 0xFFFE, which
        // becomes -2 as a short.
        int s = 0;
        s |= ((b[offset] & 0xFF)) << 8;
        s |= b[offset + 1] & 0xFF;
        return (short) s;
    }

    /**
     * low byte first
     */
    public static short bytesToShort2(byte[] b, int offset) {
        if (b.length < offset + 2) {
            return 0;
        }

        int s = 0;
        // Reversed order: bytes FE FF give 0xFFFE, which is -2.
        s |= ((b[offset + 1] & 0xFF)) << 8;
        s |= ((b[offset] & 0xFF));
        return (short) s;
    }

    public static short bytesToUByte(byte b) {
        // Reads the byte as unsigned 0..255, so -1 becomes 255.
        return (short) (b & 0xFF);
    }

    public static byte[] intToBytes(int v) {
        byte[] b = new byte[4];
        // The arithmetic shift sign-extends, but the 0xFF mask keeps just the wanted byte;
        // 0x01020304 gives 01 02 03 04.
        b[0] = (byte) ((v >> 24) & 0xFF);
        b[1] = (byte) ((v >> 16) & 0xFF);
        b[2] = (byte) ((v >> 8) & 0xFF);
        b[3] = (byte) (v & 0xFF);
        return b;
    }

    public static byte[] intToBytes2(int v) {
        byte[] b = new byte[4];
        // Lowest byte at index 0, so 0x01020304 gives 04 03 02 01, which bytesToInt2 reads back.
        b[3] = (byte) ((v >> 24) & 0xFF);
        b[2] = (byte) ((v >> 16) & 0xFF);
        b[1] = (byte) ((v >> 8) & 0xFF);
        b[0] = (byte) (v & 0xFF);
        return b;
    }

    public static byte[] longToBytes(long v) {
        byte[] b = new byte[8];
        b[0] = (byte) ((v >> 56) & 0xFF);
        b[1] = (byte) ((v >> 48) & 0xFF);
        b[2] = (byte) ((v >> 40) & 0xFF);
        b[3] = (byte) ((v >> 32) & 0xFF);
        b[4] = (byte) ((v >> 24) & 0xFF);
        b[5] = (byte) ((v >> 16) & 0xFF);
        b[6] = (byte) ((v >> 8) & 0xFF);
        b[7] = (byte) (v & 0xFF);
        return b;
    }

    /**
     * high byte first
     */
    public static byte[] shortToBytes(short v) {
        byte[] b = new byte[2];
        // v is widened to int first; (short) -2 gives FF FE, which bytesToShort turns back into
        // -2.
        b[0] = (byte) ((v >> 8) & 0xFF);
        b[1] = (byte) (v & 0xFF);
        return b;
    }

    public static byte booleanToByte(boolean bl) {
        return (byte) (bl ? 1 : 0);
    }

    public static boolean ByteToBoolean(byte b) {
        // Only exactly 1 is true; any other nonzero byte, such as 2, reads as false.
        return b == 1;
    }

    public static byte byteToBit(byte b, int bit) {
        // Bits count from 0 at the least significant end; for b = 0x05 and bit 2 the result is 1.
        return (byte) ((b >> bit) & 1);
    }

    public static String byteToBitString(byte b) {
        // The leading "" makes + concatenate text rather than add the bytes; bits print high
        // first, so 5 gives 00000101 and -1 gives 11111111.
        return "" + ((byte) ((b >> 7) & 1)) +
                ((byte) ((b >> 6) & 1)) +
                ((byte) ((b >> 5) & 1)) +
                ((byte) ((b >> 4) & 1)) +
                ((byte) ((b >> 3) & 1)) +
                ((byte) ((b >> 2) & 1)) +
                ((byte) ((b >> 1) & 1)) +
                ((byte) (b & 1));
    }
}
