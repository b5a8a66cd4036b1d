/*
 * Hands each batch passed to consume to every StreamDataListener in the hub's list, in list order,
 * on the calling thread.
 */
package com.obvifen.ecg.measure;

import java.util.Iterator;

class DataForwarder implements BatchConsumer{
    final EcgStreamHub hub;

    DataForwarder(EcgStreamHub streamHub) {
        this.hub = streamHub;
    }

    @Override
    public void consume(Object[] data) {
        Iterator iterator = hub.listeners.iterator();

        while(iterator.hasNext()) {
            StreamDataListener listener = (StreamDataListener) iterator.next();
            listener.onStreamData(data);
        }
    }
}
