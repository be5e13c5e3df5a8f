package com.dravaren.basesdk;

import com.dravaren.basesdk.common.UdidType;

/**
 * Process-wide SDK settings. They are read when a request is made, so set them before
 * initialising.
 */
public class VTBaseConfigure {
    private static volatile UdidType sUdidType = UdidType.DRAVAREN_ID;
    private static volatile String sDeviceID;
    private static volatile String sDeviceBrand;
    private static volatile boolean sFingerDdEnable = true;

    public static void setUdidType(UdidType type) {
        if (type != null) {
            sUdidType = type;
        }
    }

    static UdidType getUdidType() {
        return sUdidType;
    }

    /**
     * A non-empty ID here is used as the device ID instead of the generated one.
     */
    public static void customizeDeviceID(String deviceID) {
        sDeviceID = deviceID;
    }

    static String getDeviceID() {
        return sDeviceID;
    }

    /**
     * Reported to the cloud instead of Build.BRAND when set.
     */
    public static void customizeDeviceBrand(String deviceBrand) {
        sDeviceBrand = deviceBrand;
    }

    static String getDeviceBrand() {
        return sDeviceBrand;
    }

    public static boolean isFingerDdEnable() {
        return sFingerDdEnable;
    }

    public static void setFingerDdEnable(boolean enable) {
        sFingerDdEnable = enable;
    }
}
