/*
 * Hands one packet to the queue's listener through onFailure, on the executor thread, and prints
 * any Throwable rather than letting it escape.
 */
package com.obvifen.ble;

class PacketDispatchTask implements Runnable {
    final PacketQueueTask owner;
    final Packet packet;

    PacketDispatchTask(PacketQueueTask owner, Packet packet) {
        this.owner = owner;
        this.packet = packet;
    }

    @Override
    public void run() {
        try {
            owner.queue.listener.onFailure(packet);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
