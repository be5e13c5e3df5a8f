package com.dravaren.vtbrsdk.utils;

import java.io.File;

public class StorageUtils {

    /**
     * Bytes usable by this app on the volume holding path; 0 when the path does not exist.
     */
    public static long getUsableSpace(String path) {
        if (path == null) {
            return 0;
        }
        File file = new File(path);
        return file.exists() ? file.getUsableSpace() : 0;
    }
}
