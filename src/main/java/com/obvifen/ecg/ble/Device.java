package com.obvifen.ecg.ble;

import com.obvifen.ble.GattAttributes;

import java.util.UUID;

/**
 * The patch as seen by the measurement code: read listeners get the UUID of the characteristic a
 * packet arrived on, and NOTIFY_EVENT is the notify characteristic.
 */
public class Device {

    /**
     * fromString throws when the class loads if the string in GattAttributes is not a valid UUID.
     */
    public static final UUID NOTIFY_EVENT = UUID.fromString(GattAttributes.NOTIFY_CHARACTERISTIC);
}
