package com.obvifen.ble;

import java.util.Comparator;

/**
 * Orders devices by address, so devices with the same address count as one.
 */
class DeviceComparator implements Comparator<BleDevice2> {
    final BleManager2 manager;

    DeviceComparator(BleManager2 manager) {
        this.manager = manager;
    }

    @Override
    public int compare(BleDevice2 a, BleDevice2 b) {
        // A null address compares as "", so null addresses sort first and count as one device.
        String first = a.deviceAddress == null ? "" : a.deviceAddress;
        String second = b.deviceAddress == null ? "" : b.deviceAddress;
        return first.compareTo(second);
    }
}
