package com.torvovik.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {

    /** 32 lower-case hex digits of the MD5 of data; null for null data. */
    public static String getMd5TempFile(byte[] data) {
        if (data == null) return null;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps the leading zero of bytes under 0x10, so the text is always 32
                // characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 32 lower-case hex digits of the MD5 of the UTF-8 text. */
    public static String MD5(String text) {
        // A null text throws NullPointerException here instead of giving null.
        return getMd5TempFile(text.getBytes(StandardCharsets.UTF_8));
    }
}
