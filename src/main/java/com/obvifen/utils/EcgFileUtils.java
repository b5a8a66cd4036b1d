package com.obvifen.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.obvifen.localdb.model.EcgRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The raw ECG of each record, kept in the file "ObviFen/test/ecgData_&lt;id&gt;" on external
 * storage until it is on OSS.
 */
public class EcgFileUtils {

    private static final String TAG = "EcgFileUtils";

    private static File dir() {
        // A fixed folder on shared external storage, independent of the Context.
        return new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "ObviFen" + File.separator + "test");
    }

    private static File file(long ecgId) {
        // One file per record, e.g. ecgData_42 for ecgId 42.
        return new File(dir(), "ecgData_" + ecgId);
    }

    public static boolean isEcgFileExist(long ecgId) {
        return file(ecgId).exists();
    }

    /** Replaces the record's file with the given bytes. */
    public static void saveEcgData(long ecgId, byte[] data) {
        write(file(ecgId), data, false);
    }

    /** Adds the bytes at the end of the record's file. */
    public static void writeFileToSDCard(Context context, long ecgId, byte[] data) {
        write(file(ecgId), data, true);
    }

    private static void write(File file, byte[] data, boolean append) {
        // The result of mkdirs is not checked. If the folder is missing, opening the file fails
        // and is logged.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file, append)) {
            out.write(data);
        } catch (IOException e) {
            Log.e(TAG, "write " + file + " failed: " + e.getMessage());
        }
    }

    public static void deleteEcgFile(long ecgId) {
        file(ecgId).delete();
    }

    /** The whole file; null when there is none. */
    public static byte[] readEcgFile(long ecgId) {
        File file = file(ecgId);
        if (!file.exists()) {
            return null;
        }
        return readEcgFileRange(ecgId, 0, (int) file.length());
    }

    /** length bytes from position (fewer at the end of the file); null when there is no file. */
    public static byte[] readEcgFileRange(long ecgId, long position, int length) {
        File file = file(ecgId);
        if (!file.exists()) {
            return null;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            // Clamped to what the file holds. For example, a 250-byte file read from 200 for 100
            // gives 50 bytes. A position at or past the end gives an empty array.
            int count = (int) Math.max(0, Math.min(length, in.length() - position));
            byte[] data = new byte[count];
            in.seek(position);
            in.readFully(data);
            return data;
        } catch (IOException e) {
            Log.e(TAG, "read " + file + " failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * The part of a record's file that is not on OSS yet (from its position to the end). Null
     * when there is nothing to do this round: no file, nothing new on a record still open, or an
     * open record whose file has not grown within the window (left over from an earlier run; such
     * files are sent on the first round after start). A closed record with nothing left gives an
     * empty array.
     */
    public static byte[] readUploadData(EcgRecord record, long windowMillis, boolean firstStart) {
        // record.ecgId must parse as a long, or NumberFormatException is thrown.
        long ecgId = Long.parseLong(record.ecgId);
        File file = file(ecgId);
        if (!file.exists()) {
            return null;
        }
        long length = file.length();
        // Everything is already on OSS. A closed record gets an empty array so it can be finished;
        // an open one waits for more data.
        if (record.position >= length) {
            return record.isClose ? new byte[0] : null;
        }
        // An open record whose file has not changed within windowMillis is skipped. For example,
        // with a 60000 ms window and a last write 90 s ago, it is skipped unless firstStart.
        if (!record.isClose && !firstStart && System.currentTimeMillis() - file.lastModified() > windowMillis) {
            return null;
        }
        return readEcgFileRange(ecgId, record.position, (int) (length - record.position));
    }

    /** Deletes every kept ECG file. */
    public static void clearCache() {
        File[] files = dir().listFiles();
        // listFiles gives null when the folder is missing or unreadable.
        if (files == null) {
            return;
        }
        for (File f : files) {
            // Only entries directly in the folder are removed; File.delete fails on a folder that
            // is not empty.
            f.delete();
        }
    }
}
