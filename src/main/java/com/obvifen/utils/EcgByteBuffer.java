/*
 * Holds the bytes of one ECG record in memory, tagged with dataId. load refills the buffer from a
 * file named after the id. append grows the buffer while the id stays the same and restarts it
 * when the id changes. getDataIfMatch and copyRange read the bytes back as fresh arrays built by
 * toByteArray.
 */
package com.obvifen.utils;

import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class EcgByteBuffer {
    public long dataId;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public EcgByteBuffer() {
    }

    public void load(long dataId) {
        this.dataId = dataId;
        // The reset runs before any file check, so bytes of the previous record never survive a
        // load of a different id.
        buffer.reset();
        File dir = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "ObviFen" + File.separator + "test");
        if (!dir.exists()) {
            // If the directory or the file is missing, load() only sets dataId and leaves the
            // buffer empty.
            return;
        }
        File dataFile = new File(dir, "ecgData_" + dataId);
        if (dataFile.exists()) {
            try {
                FileInputStream fis = new FileInputStream(dataFile);

                // The array is sized from available() and then filled by a single read call.
                byte[] data = new byte[fis.available()]; //创建的缓存大小
                Log.e("EcgByteWriter    ", "dataFile.size  "+fis.available());
                fis.read(data);
                buffer.write(data);
                fis.close();
            } catch (OutOfMemoryError e) {
                Runtime.getRuntime().freeMemory();
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public byte[] getDataIfMatch(long dataId) {
        // Only a matching id yields data; any other id returns null rather than another record's
        // bytes.
        if (this.dataId == dataId && buffer != null) {
            return buffer.toByteArray();
        }
        return null;
    }

    public EcgByteBuffer(long dataId) {
        this.dataId = dataId;
    }

    public void append(long dataId, byte[] data) {
        // The buffer is cleared when the id changes, so appending under a new id starts from
        // an empty buffer.
        if (this.dataId != dataId) {
            buffer.reset();
        }
        this.dataId = dataId;
        try {
            buffer.write(data);
        } catch (OutOfMemoryError e) {
            Runtime.getRuntime().freeMemory();
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public byte[] copyRange(int start, int length) {
        byte[] copy = new byte[length];
        // The source index is start minus 2, so start counts two past the buffer position; for
        // example start 10 and length 4 copy buffer bytes 8 to 11.
        System.arraycopy(buffer.toByteArray(), start - 2, copy, 0, length);
        return copy;
    }
}
