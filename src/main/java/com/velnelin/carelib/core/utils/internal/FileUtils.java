package com.velnelin.carelib.core.utils.internal;

public final class FileUtils {

    /**
     * The file name less its last extension ("a_b.db" gives "a_b"); a name without a dot is kept.
     */
    public static String getFileNameWithoutExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? fileName : fileName.substring(0, dot);
    }

    private FileUtils() {
    }
}
