package com.soltenor.daishu.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Free space of the phone's storage, in MB.
 */
public class StorageUtil {

    /**
     * True when the storage the app writes to (the data partition) has at least sizeMB free.
     */
    public static boolean isAvailableSpace(int sizeMB) {
        // Free space is rounded down to whole MB, so falling short by a fraction counts as not
        // enough.
        return readSystemM() >= sizeMB;
    }

    /**
     * Free MB of the external storage, 0 when it is not mounted.
     */
    public static long readSDCardM() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return 0;
        }
        return freeMB(Environment.getExternalStorageDirectory());
    }

    /**
     * Free MB of the data partition.
     */
    public static long readSystemM() {
        return freeMB(Environment.getDataDirectory());
    }

    private static long freeMB(File dir) {
        StatFs stat = new StatFs(dir.getPath());
        // Multiplied in long before converting. For example, 262144 blocks of 4096 bytes give 1024
        // MB.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong() / 1024 / 1024;
    }
}
