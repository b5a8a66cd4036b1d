/*
 * Holds the platform device, the raw advertisement bytes, the signal strength and the timestamp,
 * and travels between components as a Parcelable. The key built from name and address is what the
 * connection tables use. The serial number is found by walking the advertisement's
 * length-type-data structures. The attached device model is not written to the parcel, so a copy
 * read from a parcel has none.
 */
package com.torvovik.blecore.data;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.torvovik.device.ITorvovikDevice;

/**
 * A device seen by a scan: the platform device, its advertisement and signal strength, and the
 * device model the SDK attached to it.
 */
public class BleDevice implements Parcelable {

    /** AD type of manufacturer specific data in an advertisement. */
    private static final int AD_MANUFACTURER_DATA = 0xFF;

    /**
     * May be null; the name and address accessors return null in that case.
     */
    private BluetoothDevice mDevice;
    private byte[] mScanRecord;
    private int mRssi;
    private long mTimestampNanos;
    private ITorvovikDevice mTorvovikDevice;

    public BleDevice(BluetoothDevice device) {
        mDevice = device;
    }

    public BleDevice(BluetoothDevice device, int rssi, byte[] scanRecord, long timestampNanos) {
        mDevice = device;
        mScanRecord = scanRecord;
        mRssi = rssi;
        mTimestampNanos = timestampNanos;
    }

    protected BleDevice(Parcel in) {
        // Fields are read in the same order writeToParcel writes them, so the two methods must
        // change together.
        mDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
        mScanRecord = in.createByteArray();
        mRssi = in.readInt();
        mTimestampNanos = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mDevice, flags);
        dest.writeByteArray(mScanRecord);
        dest.writeInt(mRssi);
        dest.writeLong(mTimestampNanos);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BleDevice> CREATOR = new Creator<BleDevice>() {
        @Override
        public BleDevice createFromParcel(Parcel in) {
            return new BleDevice(in);
        }

        @Override
        public BleDevice[] newArray(int size) {
            return new BleDevice[size];
        }
    };

    public String getName() {
        return mDevice != null ? mDevice.getName() : null;
    }

    public String getMac() {
        return mDevice != null ? mDevice.getAddress() : null;
    }

    /**
     * Name and address together identify one device in the connection tables.
     */
    public String getKey() {
        // A null name or address becomes the text "null" through string concatenation, so a device
        // with no name gets "null" followed by its address.
        return getName() + getMac();
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public byte[] getScanRecord() {
        return mScanRecord;
    }

    public int getRssi() {
        return mRssi;
    }

    public long getTimestampNanos() {
        return mTimestampNanos;
    }

    public ITorvovikDevice getTorvovikDevice() {
        return mTorvovikDevice;
    }

    public void setTorvovikDevice(ITorvovikDevice torvovikDevice) {
        mTorvovikDevice = torvovikDevice;
    }

    /**
     * The serial number the device advertises: its manufacturer specific data, as upper-case hex.
     * Null when the advertisement carries none.
     */
    public String getDeviceSerialNumber() {
        if (mScanRecord == null) return null;
        // Each structure is a length byte, then a type byte, then length-1 data bytes; a length of
        // 0 ends the meaningful data.
        int i = 0;
        while (i < mScanRecord.length) {
            int len = mScanRecord[i] & 0xff;
            // Stops at a structure whose last byte, at index i+len, would lie past the array.
            if (len == 0 || i + len >= mScanRecord.length) break;
            if ((mScanRecord[i + 1] & 0xff) == AD_MANUFACTURER_DATA) {
                StringBuilder sb = new StringBuilder();
                // Copies data bytes i+2 through i+len. Example: the bytes 03 FF 12 AB give length
                // 3 and type FF, and the result is "12AB".
                for (int j = i + 2; j <= i + len; j++) {
                    sb.append(String.format("%02X", mScanRecord[j] & 0xff));
                }
                return sb.toString();
            }
            // Skips the length byte plus len bytes to reach the next structure.
            i += len + 1;
        }
        return null;
    }
}
