/*
 * Posts one run message to a handler and records the task and interval it should use. Repeated
 * schedule calls while scheduled only replace the task and interval. cancel clears the flags and
 * removes pending messages, so the next schedule posts again.
 */
package com.obvifen.utils;

import android.os.Handler;

public class DelayedRunner {
    public static final int MSG_RUN = 1;

    Handler handler = new DynamicTimerHandler(this);

    Runnable task = null;

// time after which task will be invoked
// negative value means task was not scheduled yet
    long interval = -1;
    private long initialDelay = -1;
// set to false to stop executing further tasks
    boolean active = true;

    private boolean scheduled = false;

    public void scheduleWithDelay(Runnable task, long delay, long delayBetweenWriteInterval) {
        // initialDelay is never cleared, so every later schedule call on this instance also waits
        // this long before the first message.
        this.initialDelay = delay;
        schedule(task, delayBetweenWriteInterval);
    }

    public void schedule(Runnable task, long delayBetweenWriteInterval) {
        this.task = task;
        this.interval = delayBetweenWriteInterval;
        // Keeps a second MSG_RUN from being queued while one is outstanding; only cancel resets
        // the flag.
        if (!scheduled) {
            active = true;
            if (initialDelay > 0) {
                handler.sendEmptyMessageDelayed(MSG_RUN, initialDelay);
            } else {
                handler.sendEmptyMessage(MSG_RUN);
            }
            scheduled = true;
        }
    }

    public void setInterval(long delayBetweenWriteInterval) {
        this.interval = delayBetweenWriteInterval;
    }

    public void cancel() {
        active = false;
        scheduled = false;
        handler.removeMessages(MSG_RUN);
    }
}
