package com.torvovik.util;

import java.util.UUID;

public class UUIDUtil {

    /** The 16-bit value expanded over the Bluetooth base UUID. */
    public static UUID getUUID(int shortUuid) {
        // Only the low 16 bits count: 0x180D gives 0000180d-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortUuid & 0xffff));
    }

    /** MetaCor's vendor UUIDs: "0001" service, "0002" write, "0003" notify. */
    public static UUID getUUIDByMeta(String shortUuid) {
        // shortUuid should be four hex digits so that it fills the first group.
        return UUID.fromString("6e40" + shortUuid + "-b5a3-f393-e0a9-e50e24dcca9e");
    }
}
