/*
 * Static conversions between primitives and byte arrays in big- and little-endian order, plus bit
 * helpers for a single byte. Reads mask each byte with 0xff before shifting, so a negative byte
 * does not sign-extend over the higher bits. When fewer bytes remain after offset than the value
 * needs, reads return 0 instead of throwing, so that 0 can't be told apart from a stored zero.
 */
package com.obvifen.utils;

public class ByteUtils {

    /**
     * @param bytes
     * @param offset
     * @return integer 大端模式
     */

    public static int readInt(byte[] bytes, int offset) {
        if (bytes.length < offset + 4) return 0;
        // Example: 12 34 56 78 gives 0x12345678. Without & 0xff, a byte 0x80 would widen to
        // 0xFFFFFF80 and fill the upper bits.
        return ((bytes[offset] & 0xff) << 24) | ((bytes[offset + 1] & 0xff) << 16) | ((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff);
    }

    /**
     * @param bytes
     * @param offset
     * @return long 大端模式
     */

    public static long readLong(byte[] bytes, int offset) {
        if (bytes.length < offset + 8) {
            return 0;
        }

        // Each byte is widened to long before shifting, because an int shift by 56 uses only the
        // low five bits of the distance (56 becomes 24) and would land in the wrong place.
        return (((long) (bytes[offset] & 0xff)) << 56)
                | ((long) (bytes[offset + 1] & 0xff) << 48)
                | ((long) (bytes[offset + 2] & 0xff) << 40)
                | ((long) (bytes[offset + 3] & 0xff) << 32)
                | ((long) (bytes[offset + 4] & 0xff) << 24)
                | ((long) (bytes[offset + 5] & 0xff) << 16)
                | ((long) (bytes[offset + 6] & 0xff) << 8)
                | (long) (bytes[offset + 7] & 0xff);
    }

    public static short readShort(byte[] bs, int offset) {
        if (bs.length < offset + 2) return 0;
        int i0 = ((int) bs[offset] & 0xff) << 8;// byte最高位非符号位，与运算 & 0xff
        // The cast to short keeps 16 bits, so values above 0x7FFF come out negative: FF FE gives
        // -2.
        short i1 = (short) ((short) i0 | ((int) bs[offset + 1] & 0xff));
        return i1;
    }

    public static short readShortLittleEndian(byte[] bs, int offset) {
        short i0 = 0;
        if (bs.length < offset + 2) return 0;

        // bs[offset] is the low byte, so 34 12 gives 0x1234.
        int i0_1 = ((int) bs[offset + 1] & 0xff) << 8;
        //低字节或上去
        i0_1 = i0_1 | ((int) bs[offset] & 0xff);

        return i0 = (short) i0_1;
    }

    /**
     * 小端模式
     * 直接byte[] readInt中，bs[offset+3]作为int型，符号位是1，或上去变负值
     * 要通过和255 的 int类型 运算，做下转换，最终结果不变00-ff-ff-ff
     *
     * @param bs
     * @param offset
     * @return
     */
    public static int readIntLittleEndian(byte[] bs, int offset) {
        if (bs.length < offset + 4) return 0;
        int i0 = 0;
        // << binds tighter than &, so each byte is shifted while still sign-extended, and the mask
        // then cuts off the extended bits. Example: 78 56 34 12 gives 0x12345678.
        i0 = i0 | (0xff0000 & bs[offset + 2] << 16);
        i0 = i0 | (0xff00 & bs[offset + 1] << 8);
        i0 = i0 | (0xff & bs[offset]);
        //high字节或上去
        i0 = i0 | (0xff000000 & ((bs[offset + 3]) << 24));

        return i0;
    }


    public static String toBitString(byte b) {
        // Most significant bit first: 5 gives "00000101". -1 gives "11111111", because & 0x1 keeps
        // a single bit of each sign-extended shift.
        return "" +
                (byte) ((b >> 7) & 0x1) +
                (byte) ((b >> 6) & 0x1) +
                (byte) ((b >> 5) & 0x1) +
                (byte) ((b >> 4) & 0x1) +
                (byte) ((b >> 3) & 0x1) +
                (byte) ((b >> 2) & 0x1) +
                (byte) ((b >> 1) & 0x1) +
                (byte) ((b >> 0) & 0x1);
    }

    public static byte getBit(byte b, int i) {
        // i = 0 is the lowest bit.
        return (byte) ((b >> i) & 0x1);
    }


    public static byte booleanToByte(boolean b) {
        byte baByte = (byte) (b ? 1 : 0);
        return baByte;
    }


    /**
     * 转为无符号8位 byte，返回16位short类型
     */
    public static short unsignedByteToShort(byte b) {
        // -1 (0xFF) becomes 255.
        short s = (short) (b & 0xFF);
        return s;
    }

    /**
     * int到byte[]类型，大端模式
     *
     * @param s
     * @return
     */
    public static byte[] intToBytes(int s) {
        // Example: 258 gives 00 00 01 02.
        byte[] buf = new byte[4];
        buf[0] = (byte) ((s >> 24) & 0xff);
        buf[1] = (byte) ((s >> 16) & 0xff);
        buf[2] = (byte) ((s >> 8) & 0xff);
        buf[3] = (byte) (s & 0xff);

        return buf;
    }

    public static byte[] longToBytes(long s) {
        byte[] buf = new byte[8];
        buf[0] = (byte) ((s >> 56) & 0xff);
        buf[1] = (byte) ((s >> 48) & 0xff);
        buf[2] = (byte) ((s >> 40) & 0xff);
        buf[3] = (byte) ((s >> 32) & 0xff);
        buf[4] = (byte) ((s >> 24) & 0xff);
        buf[5] = (byte) ((s >> 16) & 0xff);
        buf[6] = (byte) ((s >> 8) & 0xff);
        buf[7] = (byte) (s & 0xff);

        return buf;
    }

    /**
     * 16位short到byte[]类型
     *
     * @param s
     * @return
     */
    public static byte[] shortToBytes(short s) {
        byte[] bytes = new byte[2];
        bytes[0] = (byte) ((s >> 8) & 0xff);
        bytes[1] = (byte) (s & 0xff);

        return bytes;
    }

    public static boolean byteToBoolean(byte b) {
        // Only exactly 1 maps to true; 2 or -1 give false.
        return (b == 1);
    }

    public static byte[] intToBytesLittleEndian(int s) {
        // Reverse byte order of intToBytes: 258 gives 02 01 00 00, the layout readIntLittleEndian
        // reads back.
        byte[] buf = new byte[4];
        buf[3] = (byte) ((s >> 24) & 0xff);
        buf[2] = (byte) ((s >> 16) & 0xff);
        buf[1] = (byte) ((s >> 8) & 0xff);
        buf[0] = (byte) (s & 0xff);
        return buf;
    }

    /**
     * Big-endian value of all the bytes, whatever their number: 00 00 01 02 gives 258, 01 02 too.
     */
    public static long bytesToLong(byte[] bytes) {
        long value = 0;
        for (byte b : bytes) {
            // With more than eight bytes, the earlier ones are shifted out of the 64-bit value, so
            // only the last eight count.
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }


}
