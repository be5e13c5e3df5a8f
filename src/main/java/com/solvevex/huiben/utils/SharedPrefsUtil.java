package com.solvevex.huiben.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * The app's small stored settings: license, open-screen image (address and local copy), first page,
 * eye-protection mode, advert tick.
 */
public class SharedPrefsUtil {
    private static final String NAME = "huiben_prefs";
    private static final String KEY_LICENSE = "license";
    private static final String KEY_OPEN_VIEW = "open_view";
    private static final String KEY_APP_AUTH_FLAG = "app_auth_flag";
    private static final String KEY_OPEN_IMAGE = "open_image";
    private static final String KEY_OPEN_IMAGE_LOCAL = "open_image_local";
    private static final String KEY_OPEN_EYE_MODE = "open_eye_mode";
    private static final String KEY_ADVERT_SHOW_TICK = "advert_show_tick";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** The stored license, "" when none. */
    public static String getLicense(Context context) {
        return prefs(context).getString(KEY_LICENSE, "");
    }

    public static void setLicense(Context context, String license) {
        prefs(context).edit().putString(KEY_LICENSE, license).apply();
    }

    /** Removes everything stored (a refused login signs out). */
    public static void clear(Context context) {
        prefs(context).edit().clear().apply();
    }

    /** Page the main pager opens on: 0 the preview page, 1 the Unity home page. */
    public static int getOpenView(Context context) {
        return prefs(context).getInt(KEY_OPEN_VIEW, 0);
    }

    /** Whether the app itself was authorised; until then the stored license alone does not skip sign-in. */
    public static boolean getAppAuthFlag(Context context) {
        return prefs(context).getBoolean(KEY_APP_AUTH_FLAG, false);
    }

    /** Address of the open-screen image last announced by the server, null when none. */
    public static String getOpenImage(Context context) {
        return prefs(context).getString(KEY_OPEN_IMAGE, null);
    }

    public static void setOpenImage(Context context, String url) {
        prefs(context).edit().putString(KEY_OPEN_IMAGE, url).apply();
    }

    /** Path of the downloaded open-screen image, null when none or when the file is gone. */
    public static String getOpenImagelocal(Context context) {
        String path = prefs(context).getString(KEY_OPEN_IMAGE_LOCAL, null);
        return path != null && new File(path).isFile() ? path : null;
    }

    public static void setOpenImagelocal(Context context, String path) {
        prefs(context).edit().putString(KEY_OPEN_IMAGE_LOCAL, path).apply();
    }

    public static boolean getOpenEyeMode(Context context) {
        return prefs(context).getBoolean(KEY_OPEN_EYE_MODE, false);
    }

    /** Keeps the eye-protection switch (for the LeftMenuListener the reading screen hands over). */
    public static void setOpenEyeMode(Context context, boolean open) {
        prefs(context).edit().putBoolean(KEY_OPEN_EYE_MODE, open).apply();
    }

    public static long getAdvertShowTick(Context context) {
        return prefs(context).getLong(KEY_ADVERT_SHOW_TICK, 0L);
    }

    public static void setAdvertShowTick(Context context, long tick) {
        prefs(context).edit().putLong(KEY_ADVERT_SHOW_TICK, tick).apply();
    }
}
