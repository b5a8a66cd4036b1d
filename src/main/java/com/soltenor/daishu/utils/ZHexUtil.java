/*
 * Converts between hex text and byte arrays, one byte for each pair of hex digits, in both
 * directions.
 */
package com.soltenor.daishu.utils;

public class ZHexUtil {
    /**
     * Indexed by nibble value, so 10 maps to 'a'; encodeHexStr therefore always yields lower-case
     * text.
     */
    private static final char[] DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * "5A0A" gives {0x5A, 0x0A}; null or empty text gives null.
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        hexString = hexString.toUpperCase();
        int length = hexString.length() / 2;
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            // Each byte is the first digit shifted into the high nibble, OR'd with the second
            // digit; for "5A", '5' gives 5 << 4 = 0x50, then 'A' gives 10, so 0x50 | 0x0A = 0x5A.
            d[i] = (byte) (Character.digit(hexString.charAt(2 * i), 16) << 4 | Character.digit(hexString.charAt(2 * i + 1), 16));
        }
        return d;
    }

    /**
     * Two lower-case hex digits per byte.
     */
    public static String encodeHexStr(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0, j = 0; i < data.length; i++) {
            // The mask keeps only the high nibble of the sign-extended int before the unsigned
            // shift; byte 0xA5 gives 0xA0 >>> 4 = 10, so 'a', then 0x05 gives '5'.
            out[j++] = DIGITS[(data[i] & 0xF0) >>> 4];
            out[j++] = DIGITS[data[i] & 0x0F];
        }
        return new String(out);
    }
}
