package com.obvifen.common;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide state of the offline-data pull from the patch and of the screens that watch it.
 * Boxed counters: unboxing one that has been set to null throws NullPointerException.
 */
public class UploadState {

    /** Record whose offline ECG is being pulled from the patch. */
    public static Long ECG_ID = 0L;
    /** Number of samples the patch holds for that record. */
    public static Long ECG_TOTAL = 0L;
    /** Samples received so far; the next pull request starts at this index. */
    public static Long ECG_PACKAGE_INDEX = 0L;
    public static Long savedIndex = 0L;

    /** An offline-data pull is pending or running. */
    public static boolean isUploading = false;
    /** 0 while no measurement runs; the mode tabs and device binding are locked otherwise. */
    public static int testingState = 0;

    public static boolean skipLockReset = false;
    public static boolean unfinishChecked = false;

    /** Charging stands found by the scans of the Wi-Fi setup. */
    public static boolean oldStandFound = false;
    /**
     * These flags are set by the stand scans; nothing in this class clears them.
     */
    public static boolean newStandFound = false;
    /**
     * DeviceCommander.scanAndConnect scans only while this list is empty and always connects its
     * first entry, so an entry left here from an earlier scan is reused.
     */
    public static List<BluetoothDevice> deviceList = new ArrayList<>();
}
