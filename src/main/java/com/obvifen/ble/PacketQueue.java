/*
 * Buffers packets received while a session is running, and hands them out in arrival order to a
 * timer-driven poller. enqueue appends to a list guarded by its own lock and stamps the activity
 * time. A Timer runs PacketQueueTask every 55 ms; each tick pulls one packet through nextPacket
 * and passes it to a single-thread executor, so the listener gets packets one at a time. start
 * must come first, since enqueue drops packets until running is set.
 */
package com.obvifen.ble;

import android.util.Log;

import com.obvifen.utils.TimeUtils;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 按序分发数据包的队列.
 */
public class PacketQueue<T> {
    private final List<Packet> queue = new LinkedList<Packet>();
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    private boolean running = false;
    private String key;
    private long startTime;
    private long endTime;
    /**
     * The index of the last packet handed out; the next expected index is (byte)(lastIndex + 1),
     * so after 127 the queue expects -128.
     */
    private byte lastIndex = 0;
    private Date firstPacketTime;
    /**
     * Updated by enqueue and read by PacketQueueTask to detect 30 seconds without packets.
     */
    long lastActivityTime;
    private Timer timer;
    private int windowSize, retryLimit;
    ResultCallback listener;
    private final TimerTask pollTask = new PacketQueueTask(this);

    public PacketQueue(ResultCallback listener) {
        this(listener, 125, 7);
    }

    public PacketQueue(ResultCallback callback, int windowSize, int retryLimit) {
        this.listener = callback;
        this.windowSize = windowSize;
        this.retryLimit = retryLimit;
        lastActivityTime = System.currentTimeMillis();
        timer = new Timer();
        // A schedule call with a period uses fixed delay, so a tick that waits in nextPacket
        // pushes back the next tick rather than causing a burst.
        timer.schedule(pollTask, 0, 55);
    }

    /**
     * Always returns a packet. A timeout yields a placeholder carrying the previous index, and a
     * packet after a gap is returned as it came, so the index never stalls.
     */
    final Packet nextPacket() {
        int checkTime = 0;   //防止无限循环占满cpu
        Packet pack = null;
        // Each pass either takes the head of the queue or sleeps 1 ms. An empty queue therefore
        // waits roughly 200 ms at most, or less if the device disconnects.
        while (true) {
            checkTime++;
            if (checkTime > 200) {
                break;
            }
            if (queue.size() > 0) {
                synchronized (queue) {
                    pack = queue.get(0);
                    queue.remove(pack);
                    // With lastIndex 5, a head of 6 is in order. A head of 9 is logged as a gap
                    // and returned anyway, and lastIndex becomes 9.
                    if (pack.getIndex() == (byte) (lastIndex + 1)) {
                        break;
                    } else {
                        Log.e("BleData", "--PackIndex==" + pack.getIndex() + ",time=" + TimeUtils.formatTime(System.currentTimeMillis()));
                        // When an index is skipped, the gap is logged and the packet is still sent
                        // on with its samples; the expected index follows it.
                        break;
                    }
                }
            } else {
                try {
                    Thread.sleep(1);
                    if (!(BleManager2.getInstance()).isConnected()) break;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        if (pack == null) {
            // The placeholder repeats the previous index, so the next expected index does not
            // move.
            pack = Packet.ofIndex(lastIndex);
            Log.e("BleData", "return empty pack " + pack.getIndex() + ",time=" + TimeUtils.formatTime(System.currentTimeMillis()));
        }
        lastIndex = pack.getIndex();
        return pack;
    }

    public void reset() {
        running = false;
        // lastIndex is not cleared, so ordering checks after a restart continue from the last
        // index handed out.
        queue.clear();
        firstPacketTime = null;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public boolean isRunning() {
        return running;
    }

    public String getKey() {
        return key;
    }

    public void enqueue(Packet pkt) {
        if (!isRunning()) {
            return;
        }
        // Records only the first packet since the last reset.
        if (firstPacketTime == null) {
            firstPacketTime = new Date();
        }
        lastActivityTime = System.currentTimeMillis();
        pkt.timestamp = lastActivityTime;
        synchronized (queue) {
            queue.add(pkt);
        }
    }

    /**
     * Because of unboxing, a null start or stop throws NullPointerException, and running has
     * already been set to true by then.
     */
    public void start(String section, Long start, Long stop) {
        this.running = true;
        this.key = section;
        this.startTime = start;
        this.endTime = stop;
    }
}
