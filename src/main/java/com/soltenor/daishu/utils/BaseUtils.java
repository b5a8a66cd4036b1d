package com.soltenor.daishu.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;

public class BaseUtils {

    /**
     * The ECG data file whose samples go into the PDF report.
     */
    public static byte[] fileToPdfByteArray(String path) throws IOException {
        // The same bytes as fileToByteArray, without any conversion.
        return fileToByteArray(path);
    }

    public static byte[] fileToByteArray(String path) throws IOException {
        // A missing file throws FileNotFoundException, which is an IOException.
        InputStream in = new FileInputStream(new File(path));
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            // Closed on success and on failure alike.
            in.close();
        }
    }

    /**
     * The file's bytes, or an empty array when it cannot be read.
     */
    public static byte[] getBytes(String path) {
        try {
            return fileToByteArray(path);
        } catch (IOException e) {
            // Callers can't tell an unreadable file from an empty one.
            return new byte[0];
        }
    }

    /**
     * A size in bytes as text, for example 1536 gives "1.5 KB".
     */
    public static String readableFileSize(long size) {
        // Zero and negative sizes give "0" with no unit, as log10 can't take them.
        if (size <= 0) return "0";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // For 1536, log10(1536) / log10(1024) is about 1.06, so group 1 (KB) and 1536 / 1024 =
        // 1.5.
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
}
