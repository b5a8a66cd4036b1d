/*
 * Streams Holter recording bytes to a file on a background thread while requesting a code from the
 * device for each minute of data. Callers push chunks with add, and the worker thread takes them
 * in order, feeds each to calcHolter to track minute boundaries, then appends it to the file. When
 * the first 100 bytes of a minute are collected, their MD5 string goes to
 * SimpleTorvovikDevice.getDataCode, with retries on failure or after a 3-second timeout. The
 * Base64 reply is kept for getDataCode(). One shared instance carries all state, so init must run
 * before add, and quit ends the session and closes the file.
 */
package com.torvovik.device;

import android.util.Base64;

import com.torvovik.ble.callback.TorvovikBleDataCallback;
import com.torvovik.blecore.data.BleDevice;
import com.torvovik.blecore.exception.BleException;
import com.torvovik.util.MD5Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class HolterTask {
    private static HolterTask instance;
    /**
     * Chunks waiting for the worker; add appends and the worker removes from the front.
     */
    private Vector<byte[]> mVector = null;
    /**
     * First bytes of the current minute, at most 100, hashed once full.
     */
    private List<Byte> byteTempList;
    /**
     * Bytes accounted for since init; its remainder modulo minuteData is the position within the
     * current minute.
     */
    private int fileLength;
    /**
     * Bytes per minute; a sampling of 250 gives 250 × 2 × 60 = 30000.
     */
    private int minuteData;
    /**
     * Bytes taken into byteTempList during the current minute.
     */
    private int inSize;
    /**
     * True while a session runs; add, the worker loop and quit all check it.
     */
    private boolean isLoop;
    private File descFile;
    private Thread workThread;
    private final int MAX_RETRY_COUNT = 5;
    /**
     * Shared by all requests and reset only by a reply or by quit, so failures from different
     * minutes add up.
     */
    private int mRetryCount = 0;
    private BufferedOutputStream bos = null;
    private SimpleTorvovikDevice mSimpleTorvovikDevice;
    private BleDevice mBleDevice;
    /**
     * Timeout for the latest request; a reply cancels only this latest timer.
     */
    private Timer mTimeOutTimer = null;
    /**
     * Latest reply as Base64 without line breaks; null before any reply and after quit.
     */
    private String dataCode;

    private HolterTask() {
    }

    public static HolterTask getInstance() {
        synchronized (HolterTask.class) {
            if (instance == null) {
                synchronized (HolterTask.class) {
                    instance = new HolterTask();
                }
            }
        }
        return instance;
    }

    /**
     * Resets all counters and recreates the queue and byte list before starting a new worker, so
     * each call counts minutes from zero.
     */
    public void init(File descFile, BleDevice bleDevice, SimpleTorvovikDevice simpleTorvovikDevice) {
        mSimpleTorvovikDevice = simpleTorvovikDevice;
        mBleDevice = bleDevice;
        this.descFile = descFile;
        isLoop = true;
        final int sampling = simpleTorvovikDevice.getSampling();
        minuteData = sampling * 2 * 60;
        inSize = 0;
        fileLength = 0;
        byteTempList = new ArrayList<>();
        mVector = new Vector<>();
        try {
            // Opens in append mode, so data from an earlier session in the same file is kept. If
            // opening fails, no worker thread starts and add() drops the data.
            bos = new BufferedOutputStream(new FileOutputStream(descFile, true));
            execute();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            isLoop = false;
        }
    }

    public boolean isLoop() {
        return isLoop;
    }

    /**
     * Tracks the position within the current minute. The first 100 bytes of each minute go into
     * byteTempList; once 100 are collected a code request is sent and the rest of the minute is
     * skipped over.
     */
    private void calcHolter(byte[] mCache) {
        boolean isInList = false;
        for (int i = 0; i < mCache.length; i++) {
            // Recomputed for every byte because fileLength advances inside the loop.
            int remainByte = fileLength % minuteData;
            // At each minute boundary the count and the list of bytes taken restart.
            if (remainByte == 0) {
                inSize = 0;
                byteTempList.clear();
            }
            if (inSize >= 100) {
                // If the rest of this chunk stays within the current minute, it is skipped in one
                // step; otherwise bytes are stepped one by one up to the boundary, where the reset
                // above starts a new minute. Example: with minuteData 30000, remainByte 29990 and
                // 40 bytes left, 10 bytes are stepped to reach 0, then the next 30 start filling
                // byteTempList.
                if (remainByte + mCache.length - i <= minuteData) {
                    fileLength += mCache.length - i;
                    if (isInList) {
                        getDataCode(listToToMD5(byteTempList));
                    }
                    break;
                } else {
                    fileLength++;
                    continue;
                }
            } else {
                fileLength++;
                byteTempList.add(mCache[i]);
                inSize++;
                isInList = true;
                // Example: two 60-byte chunks at the start of a minute; the first fills 60, the
                // second adds 40, sends the request and skips its last 20.
                if (inSize == 100) {
                    isInList = false;
                    getDataCode(listToToMD5(byteTempList));
                }
            }
        }
    }

    /**
     * Returns at once before init, after quit, or when the file could not be opened. Chunks are
     * kept by reference, so a caller must not change the array after passing it.
     */
    public synchronized void add(byte[] t) {
        if (!isLoop) {
            return;
        }
        this.mVector.add(t);
        synchronized (workThread) {
            try {
                workThread.notify();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void execute() {
        workThread = new Thread() {
            @Override
            public void run() {
                do {
                    // Handles every queued chunk before waiting again.
                    while (isLoop && !mVector.isEmpty()) {
                        // Taking from the front keeps chunks in arrival order.
                        byte[] t = mVector.remove(0);
                        calcHolter(t);
                        try {
                            // Flushes after every chunk so each one reaches the file as soon as it
                            // is written; a write error is printed, that chunk is lost, and the
                            // loop continues.
                            bos.write(t);
                            bos.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (!isLoop) {
                        break;
                    }
                    // 等待新任务的到达
                    synchronized (this) {
                        try {
                            // Waits with no timeout only while nothing is queued; add() and quit()
                            // notify under this same lock.
                            if (isLoop && mVector.isEmpty()) {
                                wait();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } while (true);
                // Reached only after quit; the stream is closed on the worker thread once no more
                // writes can follow.
                try {
                    if (null != bos) {
                        bos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        workThread.start();
    }

    /**
     * On failure the same hash is retried after one second; once the request is sent, a reply must
     * arrive within 3000 ms or TimeOutTask retries it.
     */
    private void getDataCode(final String md5Code) {
        mSimpleTorvovikDevice.getDataCode(mBleDevice, md5Code, new TorvovikBleDataCallback() {
            @Override
            public void onDataFailure(BleException exception) {
                getDataCodeDelay(md5Code);
            }

            @Override
            public void onDataSuccess() {
                mTimeOutTimer = new Timer();
                mTimeOutTimer.schedule(new TimeOutTask(md5Code), 3000);
            }

            @Override
            public void onDataProgress(float progress) {

            }

            @Override
            public void onDataChanged(byte[] dataCode) {
                if (mTimeOutTimer != null) {
                    mTimeOutTimer.cancel();
                }
                mRetryCount = 0;
                // Keeps only the latest reply, and the retry count restarts for the next request.
                HolterTask.this.dataCode = Base64.encodeToString(dataCode, Base64.NO_WRAP);
            }
        });
    }

    /**
     * Each retry runs on a new Timer thread, not on the worker thread.
     */
    private void getDataCodeDelay(String md5Code) {
        if (canRetry()) {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    getDataCode(md5Code);
                }
            }, 1000);
        }
    }

    private class TimeOutTask extends TimerTask {
        private String tempMd5;

        public TimeOutTask(String md5Code) {
            tempMd5 = md5Code;
        }

        @Override
        public void run() {
            getDataCodeDelay(tempMd5);
        }
    }

    /**
     * Returns null for null or empty input.
     */
    private byte[] listToByteArrays(List<Byte> byteList) {
        if (byteList == null || byteList.isEmpty()) {
            return null;
        }
        byte[] bytes = new byte[byteList.size()];
        for (int i = 0; i < byteList.size(); i++) {
            bytes[i] = byteList.get(i);
        }
        return bytes;
    }

    private String listToToMD5(List<Byte> byteList) {
        return MD5Utils.getMd5TempFile(listToByteArrays(byteList));
    }

    /**
     * Acts only on a running session. Queued chunks not yet written are discarded, then the worker
     * is woken so it sees isLoop false, leaves its loop and closes the file.
     */
    public void quit() {
        if (isLoop) {
            isLoop = false;
            mRetryCount = 0;
            dataCode = null;
            mVector.clear();
            byteTempList.clear();
            mVector.clear();
            synchronized (workThread) {
                try {
                    workThread.notify();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Counts before comparing, so with MAX_RETRY_COUNT at 5 the counts 1 to 4 allow a retry and
     * the fifth refuses: at most four retries until a reply resets the count.
     */
    private boolean canRetry() {
        mRetryCount++;
        return mRetryCount < MAX_RETRY_COUNT;
    }

    public String getDataCode() {
        return dataCode;
    }
}
