/*
 * Tracks BLE links, keyed by device key, in two tables: links still being set up, and connected
 * links in the order they were added. buildConnectingBle and removeConnectingBle manage the first
 * table, and addBleBluetooth and removeBleBluetooth manage the second. Adding to the connected
 * table can push out its eldest entry; the map hook only records that link, and addBleBluetooth
 * disconnects it after releasing the lock. Every table access holds the object's lock; disconnect
 * and destroy copy the links under the lock and call them outside it.
 */
package com.torvovik.blecore.bluetooth;

import com.torvovik.blecore.BleManager;
import com.torvovik.blecore.data.BleDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The links being set up and the connected ones. When more devices are connected than the
 * maximum connect count allows, the one connected longest ago is disconnected.
 */
public class MultipleBluetoothController {

    /**
     * Set by removeEldestEntry during a put and read and cleared by addBleBluetooth under the same
     * lock, so it holds at most the one link pushed out by the latest add.
     */
    private BleBluetooth evictedBle;

    /**
     * The map is insertion-ordered, not access-ordered, so the eldest entry is the earliest-added
     * link still present; the limit is read from BleManager on each put. Example: with a maximum
     * of 2, adding A, B and then C makes the size 3, so A is removed and recorded.
     */
    private final LinkedHashMap<String, BleBluetooth> bleLruHashMap = new LinkedHashMap<String, BleBluetooth>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, BleBluetooth> eldest) {
            if (size() > BleManager.getInstance().getMaxConnectCount()) {
                evictedBle = eldest.getValue();
                return true;
            }
            return false;
        }
    };

    private final HashMap<String, BleBluetooth> bleTempHashMap = new HashMap<>();

    /**
     * A new link is built on every call and is returned even when another link for the same key is
     * already connecting; in that case the new link is not stored.
     */
    public synchronized BleBluetooth buildConnectingBle(BleDevice bleDevice) {
        BleBluetooth bleBluetooth = new BleBluetooth(bleDevice);
        if (!bleTempHashMap.containsKey(bleBluetooth.getDeviceKey())) {
            bleTempHashMap.put(bleBluetooth.getDeviceKey(), bleBluetooth);
        }
        return bleBluetooth;
    }

    public synchronized void removeConnectingBle(BleBluetooth bleBluetooth) {
        // Removes only when the stored link is this same instance, so an older link for the key
        // cannot remove a newer one.
        if (bleTempHashMap.get(bleBluetooth.getDeviceKey()) == bleBluetooth) {
            bleTempHashMap.remove(bleBluetooth.getDeviceKey());
        }
    }

    public void addBleBluetooth(BleBluetooth bleBluetooth) {
        BleBluetooth evicted;
        synchronized (this) {
            // An existing entry for the key keeps both its place in the eviction order and its
            // link, and the new instance is not stored.
            if (!bleLruHashMap.containsKey(bleBluetooth.getDeviceKey())) {
                bleLruHashMap.put(bleBluetooth.getDeviceKey(), bleBluetooth);
            }
            evicted = evictedBle;
            evictedBle = null;
        }
        // The eviction is taken and cleared under the lock, so each pushed-out link is
        // disconnected once.
        if (evicted != null) evicted.disconnect();
    }

    public synchronized void removeBleBluetooth(BleBluetooth bleBluetooth) {
        // Same identity check as removeConnectingBle: only this exact instance is removed.
        if (bleLruHashMap.get(bleBluetooth.getDeviceKey()) == bleBluetooth) {
            bleLruHashMap.remove(bleBluetooth.getDeviceKey());
        }
    }

    public synchronized boolean isContainDevice(BleDevice bleDevice) {
        // A null device gives false rather than an exception; the same holds for
        // isConnectingDevice, and getBleBluetooth returns null.
        return bleDevice != null && bleLruHashMap.containsKey(bleDevice.getKey());
    }

    public synchronized boolean isConnectingDevice(BleDevice bleDevice) {
        return bleDevice != null && bleTempHashMap.containsKey(bleDevice.getKey());
    }

    public synchronized BleBluetooth getBleBluetooth(BleDevice bleDevice) {
        return bleDevice != null ? bleLruHashMap.get(bleDevice.getKey()) : null;
    }

    // The links are told outside this lock: a link reports back to this table under its own lock.

    public void disconnect(BleDevice bleDevice) {
        BleBluetooth bleBluetooth = getBleBluetooth(bleDevice);
        if (bleBluetooth != null) bleBluetooth.disconnect();
    }

    public void disconnectAllDevice() {
        List<BleBluetooth> links;
        synchronized (this) {
            // Copying the values lets each disconnect call back into this table without changing
            // the map during the loop.
            links = new ArrayList<>(bleLruHashMap.values());
        }
        for (BleBluetooth bleBluetooth : links) bleBluetooth.disconnect();
    }

    public void destroy() {
        List<BleBluetooth> links;
        synchronized (this) {
            links = new ArrayList<>(bleLruHashMap.values());
            links.addAll(bleTempHashMap.values());
            // Both tables are emptied before any link is destroyed, so a link reporting back
            // during destroy finds nothing left to remove.
            bleLruHashMap.clear();
            bleTempHashMap.clear();
        }
        for (BleBluetooth bleBluetooth : links) bleBluetooth.destroy();
    }

    /**
     * Devices come in eviction order, with the earliest-added connected link first.
     */
    public synchronized List<BleDevice> getDeviceList() {
        List<BleDevice> deviceList = new ArrayList<>();
        for (BleBluetooth bleBluetooth : bleLruHashMap.values()) {
            deviceList.add(bleBluetooth.getDevice());
        }
        return deviceList;
    }
}
