package com.obvifen.device;

/**
 * Result of DeviceCommander.scanAndConnect.
 */
public interface ConnectCallback {
    /** The stand is connected and its replies are switched on. */
    void success();

    /**
     * @param error DeviceCommander.ERROR_NOT_FOUND (1) when no stand was found, otherwise
     *              DeviceCommander.ERROR_CONNECT
     */
    void fail(int error);
}
