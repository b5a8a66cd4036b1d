/*
 * Plain bean for one scanned device as it is sent to Dart: its MAC address, name and signal
 * strength, with only getters and setters.
 */
package com.soltenor.daishu.utils;

/**
 * A scanned device as it is sent to Dart.
 */
public class FastBleDevice {
    private String mac;
    private String name;
    private int mRssi;

    public FastBleDevice() {
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getmRssi() {
        return mRssi;
    }

    public void setmRssi(int mRssi) {
        this.mRssi = mRssi;
    }
}
