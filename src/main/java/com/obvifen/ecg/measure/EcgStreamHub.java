/*
 * Routes notify packets from the host's BLE device to registered StreamDataListeners.
 * MessageHandler puts packets into a PacketQueue while it runs. PacketHandler, the queue's
 * callback, parses the points into a BatchBuffer sized to 125. That buffer hands its batches to
 * DataForwarder, which calls each listener. startRecord starts the queue and stop resets it.
 * Listeners can be added or removed at any time.
 */
package com.obvifen.ecg.measure;

import com.obvifen.ble.Packet;
import com.obvifen.ble.PacketQueue;
import com.obvifen.ble.ResultCallback;
import com.obvifen.ble.ResultListener;
import com.obvifen.ecg.mq.MqService;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;
import java.util.List;

public class EcgStreamHub<T> {
    EcgTestBase host;
    MqService mqService;
    PacketQueue client;
    BatchBuffer batcher;
    public ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    protected final List<StreamDataListener<T>> listeners = new LinkedList<>();
    private BatchConsumer forwarder = new DataForwarder(this);
    private ResultCallback packetHandler = new PacketHandler(this);
    public ResultListener<Packet> messageListener = new MessageHandler(this);

    public EcgStreamHub(MqService mqService, EcgTestBase host){
        this.host = host;
        this.mqService = mqService;
        initClients();
    }

    private void initClients(){
        // The handler and forwarder fields are already set here because field initializers run
        // before a constructor body calls initClients.
        this.client = new PacketQueue<>(packetHandler, getPackSize(), getMaxBufferedPacks());
        this.host.bleDevice.addReadListener(messageListener);
        this.batcher = new BatchBuffer<>(getPackSize(), forwarder,2);
    }

    public void addListener(StreamDataListener listener) {
        // Add and remove lock the list itself, so concurrent calls don't corrupt the LinkedList.
        synchronized (listeners){
            listeners.add(listener);
        }
    }

    public void removeListener(StreamDataListener listener) {
        synchronized (listeners){
            listeners.remove(listener);
        }
    }

    public void stop() {
        client.reset();
    }

    public void startRecord(String ecgId, Long uid, Long recordId){
        client.start(ecgId, uid, recordId);
    }

    protected int getPackSize() {
        return 125;
    }

    protected int getMaxBufferedPacks() {
        return 7;
    }

    public EcgStreamHub(EcgTestBase host){
        this.host = host;
        initClients();
    }
}
