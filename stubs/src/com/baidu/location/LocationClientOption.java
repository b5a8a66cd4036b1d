// Stand-in for the Baidu location SDK's LocationClientOption (com.baidu.location; no build of the
// SDK runs on the JVM): the request settings LocationClient reads.
package com.baidu.location;

public class LocationClientOption {
    int scanSpan;
    String coorType = "gcj02";
    boolean isNeedAddress;
    boolean openGps;

    /** Interval between fixes in ms; below 1000 a single fix is asked for. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    /** Coordinate system the caller asks for; the stand-in reports what Android gives. */
    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    /**
     * Only stored in this stub, so no address is ever filled in, unlike the SDK, which looks one
     * up when this is true.
     */
    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }
}
