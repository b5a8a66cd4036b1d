/*
 * On each timer tick while the queue is running, signals the listener after 30 seconds without
 * packets. It then pulls the next packet, which may block briefly, and dispatches it on the
 * queue's executor.
 */
package com.obvifen.ble;

import java.util.TimerTask;

/**
 * 定时取出下一个数据包并分发.
 */
class PacketQueueTask extends TimerTask {

    final PacketQueue queue;

    PacketQueueTask(PacketQueue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        try {
            if (!queue.isRunning()) {
                return;
            }
            long now = System.currentTimeMillis();
            long timeout = now - queue.lastActivityTime;
            // 超过30s未收到数据包
            if ((timeout > 30000)) {
                // Resetting the time means a long silence signals once every 30 seconds, not on
                // every tick.
                queue.lastActivityTime = System.currentTimeMillis();
                queue.listener.onSuccess();
            }
            Packet packet = queue.nextPacket();
            queue.executor.execute(new PacketDispatchTask(this, packet));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
