package com.soltenor.daishu.utils;

import java.nio.charset.StandardCharsets;

public class ZDigitalTransTool {

    /**
     * The bytes read as ASCII text, for example a device serial.
     */
    public static String bytetoString(byte[] data) {
        // Bytes above 0x7F are not ASCII and decode as the replacement character.
        return new String(data, StandardCharsets.US_ASCII);
    }
}
