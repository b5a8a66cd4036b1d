package com.obvifen.ble;

import java.util.UUID;

/**
 * UUIDs BleDevice2 compares against; see GattAttributes.
 */
public class BleUuids {

    /**
     * The same object as GattAttributes.DEFAULT_CHARACTERISTIC_UUID, the write characteristic
     * fff1.
     */
    public static final UUID WRITE_CHARACTERISTIC_UUID = GattAttributes.DEFAULT_CHARACTERISTIC_UUID;
}
