package com.dravaren.vtbrsdk.utils;

import android.content.Context;
import android.support.annotation.Nullable;

import java.io.File;

/**
 * Where the SDK keeps its files. Each book's resources are unzipped into
 * <app files dir>/<bookId>/ (audio.json, finger.json and the sound files, plus the unzip.txt
 * marker); downloads land in <files dir>/vtbr/download/, which VTBRSDKManager.init empties.
 */
public class PathUtil {
    public static final String AUDIO_CONFIG_FILE = "audio.json";
    public static final String FINGER_CONFIG_FILE = "finger.json";

    private static String sAppFilesPath;

    /**
     * Replaces the folder that holds the books' folders; nothing but book folders belongs in it,
     * because the oldest of them are deleted when space runs low.
     */
    public static void customizeAppFilesPath(String path) {
        sAppFilesPath = path;
    }

    public static String getDownloadDirPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separator + "vtbr" + File.separator + "download";
    }

    /**
     * The folder holding every book's folder, created when missing.
     */
    public static String getAppFilesDirPath(Context context) {
        File dir = sAppFilesPath != null ? new File(sAppFilesPath)
                : new File(context.getFilesDir(), "vtbr" + File.separator + "books");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * The book's resource folder, or null when that book has none.
     */
    @Nullable
    public static String getBookFilesPath(Context context, int bookId) {
        File dir = new File(getAppFilesDirPath(context), String.valueOf(bookId));
        return dir.isDirectory() ? dir.getAbsolutePath() : null;
    }

    @Nullable
    public static String getBookAudioConfigPath(Context context, int bookId) {
        String dir = getBookFilesPath(context, bookId);
        return dir == null ? null : dir + File.separator + AUDIO_CONFIG_FILE;
    }

    @Nullable
    public static String getFingerAudioConfigPath(Context context, int bookId) {
        String dir = getBookFilesPath(context, bookId);
        return dir == null ? null : dir + File.separator + FINGER_CONFIG_FILE;
    }
}
