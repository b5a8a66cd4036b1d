package com.torvovik.util;

import java.io.File;
import java.io.IOException;

public class FileUtil {

    /**
     * Makes the file and its folders. An existing file is kept when keepData is true and emptied
     * otherwise. False when the file can't be made.
     */
    public static boolean createFile(File file, boolean keepData) {
        try {
            if (file.exists()) {
                // An existing directory with that name gives false, since isFile fails for it.
                if (keepData) return file.isFile();
                if (!file.delete()) return false;
            }
            File parent = file.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) return false;
            // Also false if the file appeared after the exists check.
            return file.createNewFile();
        } catch (IOException | SecurityException e) {
            return false;
        }
    }

    public static boolean deleteFile(String path) {
        if (path == null) return false;
        File file = new File(path);
        // isFile keeps directories from being deleted.
        return file.isFile() && file.delete();
    }
}
