/*
 * Receives each batch forwarded by EcgStreamHub, plus a connection-loss notice.
 */
package com.obvifen.ecg.measure;

public interface StreamDataListener<T> {

    void onStreamData(T[] batchData);

    void connectionLoss();
}
