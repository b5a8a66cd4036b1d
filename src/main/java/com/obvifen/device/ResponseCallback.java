package com.obvifen.device;

/**
 * The stand's reply to a command; a reply in several packets calls success once per packet.
 */
public interface ResponseCallback {
    /**
     * After a fail call, no more packets of that command reach this callback.
     */
    void success(DeviceResponse response);

    /** The stand reports a failure; the first data byte is its error code. */
    void fail(DeviceResponse response);
}
