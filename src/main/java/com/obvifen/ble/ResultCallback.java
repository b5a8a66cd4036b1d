/*
 * Reports a write's outcome: onSuccess, or onFailure carrying a Packet.
 */
package com.obvifen.ble;

public interface ResultCallback {
    void onSuccess();
    void onFailure(Packet packet);
}
