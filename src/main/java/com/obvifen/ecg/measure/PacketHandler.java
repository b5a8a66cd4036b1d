/*
 * Processes packets the hub's PacketQueue hands back in onFailure. The host parses the payload
 * into points, which are added one by one to the hub's batcher. In test mode 1 the raw payload is
 * also appended to the MQ pack batcher. onSuccess does nothing.
 */
package com.obvifen.ecg.measure;

import com.mivatia.ecg.OutPointsInfo;
import com.obvifen.ble.Packet;
import com.obvifen.ble.ResultCallback;
import com.obvifen.utils.ByteArrayReader;

import java.util.Iterator;
import java.util.List;

class PacketHandler implements ResultCallback{
    final EcgStreamHub hub;

    PacketHandler(EcgStreamHub streamHub) {
        hub = streamHub;
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void onFailure(Packet packet) {
        ByteArrayReader reader = new ByteArrayReader(packet.getPayload());
        byte[] ecgBytes = reader.readBytes(0, reader.length());
        // Parsing is skipped when no listener is registered, since points reach only listeners.
        if (hub.listeners.size() > 0) {
            List<OutPointsInfo> points = hub.host.parsePoints(ecgBytes);
            // A null result from parsePoints adds nothing.
            if (points != null) {
                Iterator iterator = points.iterator();
                while(iterator.hasNext()) {
                    OutPointsInfo sp = (OutPointsInfo)iterator.next();
                    hub.batcher.add(sp);
                }
            }
        }

        // This check runs whether or not any listener exists, so the upload append doesn't depend
        // on listeners.
        if (TestManager.getInstance().current.getTestMode() == 1) {
            hub.mqService.packBatcher.append(packet.getPayload());
        }
    }
}
