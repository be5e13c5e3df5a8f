package com.solvevex.huiben.utils;

import android.os.Environment;

import java.io.File;

public class Constants {
    /** Folder of the downloaded open-screen image (FileDownLoad writes here, getADVERT clears it). */
    public static final String APP_ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "huiben" + File.separator + "openscreen" + File.separator;
}
