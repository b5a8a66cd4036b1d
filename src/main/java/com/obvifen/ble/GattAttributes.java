package com.obvifen.ble;

import java.util.HashMap;
import java.util.UUID;

/**
 * GATT services and characteristics of the patch. The patch's own UUIDs are not in the project:
 * the data service uses the vendor 16-bit range FFF0 (write FFF1, notify FFF4) and the firmware
 * update uses the OAD service of the TI CC26xx stack that the firmware file name points to. The
 * patch stand-in exposes the same values.
 */
public class GattAttributes {

    /**
     * Keys are lowercase because lookup lowercases its input. An uppercase key would never match.
     */
    public static final String PATCH_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    /** Requests are written here. */
    public static final UUID DEFAULT_CHARACTERISTIC_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    /** Replies and data arrive here (notify only). */
    public static final String NOTIFY_CHARACTERISTIC = "0000fff4-0000-1000-8000-00805f9b34fb";

    /**
     * Not on the Bluetooth base UUID: these are full 128-bit ids.
     */
    public static final String OAD_SERVICE = "f000ffc0-0451-4000-b000-000000000000";
    /** OAD image identify: OadStartCommand. */
    public static final String START_CHARACTERISTIC = "f000ffc1-0451-4000-b000-000000000000";
    /** OAD image block: Request.DataRequest. */
    public static final String SECONDARY_CHARACTERISTIC = "f000ffc2-0451-4000-b000-000000000000";
    public static final String EXTRA_CHARACTERISTIC_1 = "f000ffc3-0451-4000-b000-000000000000";
    public static final String EXTRA_CHARACTERISTIC_2 = "f000ffc4-0451-4000-b000-000000000000";

    /** The standard Client Characteristic Configuration descriptor (0x2902). */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Filled once in the static block and only read afterwards.
     */
    private static final HashMap<String, String> attributes = new HashMap<>();

    static {
        attributes.put(PATCH_SERVICE, "FitPatch Service");
        attributes.put(OAD_SERVICE, "OAD Service");
        // UUID.toString() gives lowercase hex, so this key matches lookup's lowercased input.
        attributes.put(DEFAULT_CHARACTERISTIC_UUID.toString(), "Write");
        attributes.put(NOTIFY_CHARACTERISTIC, "Notify");
        attributes.put(START_CHARACTERISTIC, "OAD Image Identify");
        attributes.put(SECONDARY_CHARACTERISTIC, "OAD Image Block");
        attributes.put(EXTRA_CHARACTERISTIC_1, "OAD Image Count");
        attributes.put(EXTRA_CHARACTERISTIC_2, "OAD Image Status");
    }

    /**
     * The name of a known service or characteristic, else defaultName.
     */
    public static String lookup(String uuid, String defaultName) {
        // Lowercasing lets "0000FFF0-…" find the service. A null uuid throws NullPointerException.
        String name = attributes.get(uuid.toLowerCase());
        return name == null ? defaultName : name;
    }
}
