package com.cp.huiben;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.cp.huiben";
    public static final String APP_LABEL = "云伴读";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "";
    public static final boolean HAS_U3D = true;
    public static final int LAUNCH_MODE = 0;
    public static final String LICENSE = "==";
    public static final String UDID_TYPE = "DRAVAREN_ID";
    public static final int VERSION_CODE = 17;
    public static final String VERSION_NAME = "1.0.7";
}
