/*
 * Runs the given Runnable in a loop on its own thread, sleeping after each pass so passes begin
 * about 1000/fps ms apart. run() checks the pause and close flags on every loop; a paused loop
 * waits on this object's monitor until awake() or close() notifies it.
 */
package com.torvovik.widget;

public class CycleThread extends Thread {
    private int fps = 30;
    private final Runnable runnable;
    private boolean mCloseFlag;
    private boolean mPauseFlag;
    private boolean mStartFlag;

    public CycleThread(Runnable runnable) {
        this.runnable = runnable;
    }

    /**
     * Waits only if the pause flag is still set once the lock is held, so an awake() that ran
     * first leaves nothing to wait for.
     */
    private void pauseThread() {
        synchronized (this) {
            if (mPauseFlag) {
                try {
                    synchronized (this) {
                        wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public synchronized void awake() {
        mPauseFlag = false;
        notify();
    }

    public synchronized void close() {
        notify();
        mCloseFlag = true;
        this.interrupt();
    }

    public int getFps() {
        return fps;
    }

    public boolean isClosed() {
        return mCloseFlag;
    }

    public boolean isPaused() {
        return mPauseFlag;
    }

    public boolean isStarted() {
        return mStartFlag;
    }

    public synchronized void pause() {
        mPauseFlag = true;
    }

    @Override
    public void run() {
        super.run();
        while (!mCloseFlag && !isInterrupted()) {
            //当线程被标志为暂停时进入睡眠状态，否则一直执行
            if (mPauseFlag) {
                pauseThread();
                continue;
            }
            long startTime = System.currentTimeMillis();
            if (runnable != null) {
                runnable.run();
            }
            if (fps != 0) {
                try {
                    //计算应该睡眠的时间
                    long sleepTime = Math.max(0, 1000 / fps - (System.currentTimeMillis() - startTime));
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void setFps(int fps) {
        this.fps = fps > 0 ? fps : 0;
    }

    @Override
    public synchronized void start() {
        // Thread.start may run only once, so later calls resume a paused loop instead.
        if (mStartFlag) {
            awake();
        } else {
            super.start();
            mStartFlag = true;
        }
    }

}
