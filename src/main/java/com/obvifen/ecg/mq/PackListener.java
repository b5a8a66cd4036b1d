/*
 * Receives each finished pack with its record identity and zero-based stream index.
 */
package com.obvifen.ecg.mq;

public interface PackListener{
    public void onPackComplete(String ecgId, long uid, long recordId, int streamIndex, byte[] data);
}
