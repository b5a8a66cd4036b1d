package com.obvifen.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Head-portrait files and share thumbnails.
 */
public class ImageUtils {

    /**
     * Check this before prepareHeadDir, whose folder lies on external storage.
     */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Creates "ObviFen/head" on external storage, where the camera and crop files go. */
    public static void prepareHeadDir() {
        // mkdirs also creates ObviFen. Its result is ignored, so an existing or uncreatable folder
        // raises no error.
        new File(Environment.getExternalStorageDirectory() + "/ObviFen/head").mkdirs();
    }

    /** The image in the file; null when it is missing or can't be decoded. */
    public static Bitmap decodeBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /** PNG bytes of the bitmap (the share thumbnail); recycles it when asked. */
    public static byte[] bitmapToBytes(Bitmap bitmap, boolean recycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // Recycled only after compress has read the pixels. The caller must not draw the bitmap
        // afterwards.
        if (recycle) {
            bitmap.recycle();
        }
        return out.toByteArray();
    }
}
