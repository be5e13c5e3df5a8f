package com.dravaren.vtbrsdk.utils;

import android.os.StatFs;

import java.io.File;

public class StorageUtils {

    /**
     * Bytes usable by this app on the volume holding path (StatFs); 0 when the path does not exist.
     */
    public static long getUsableSpace(String path) {
        if (path == null || !new File(path).exists()) {
            return 0;
        }
        return new StatFs(path).getAvailableBytes();
    }
}
