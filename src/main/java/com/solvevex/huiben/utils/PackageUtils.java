package com.solvevex.huiben.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.cp.huiben.BuildConfig;

public class PackageUtils {
    /** The installed version name; the built one (BuildConfig) when the package manager has none. */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (name != null) {
                return name;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // fall back to the built version
        }
        return BuildConfig.VERSION_NAME;
    }
}
