// Stand-in for FastBle (com.clj.fastble:FastBleLib 2.3.x, not on Maven Central): byte arrays
// as lower-case hex text.
package com.clj.fastble.utils;

public class HexUtil {
    private static final char[] DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /** Two hex digits per byte, no separators; "" for null. */
    public static String encodeHexStr(byte[] data) {
        if (data == null) return "";
        char[] out = new char[data.length * 2];
        for (int i = 0, j = 0; i < data.length; i++) {
            out[j++] = DIGITS[(data[i] & 0xF0) >>> 4];
            out[j++] = DIGITS[data[i] & 0x0F];
        }
        return new String(out);
    }

    /**
     * Null or empty data gives "" here, while FastBle gives null.
     */
    public static String formatHexString(byte[] data) {
        return encodeHexStr(data);
    }
}
