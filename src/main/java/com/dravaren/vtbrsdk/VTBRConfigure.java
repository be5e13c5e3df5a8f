/*
 * Gives the reader SDK a static configuration front. Each setting goes straight to the base SDK's
 * VTBaseConfigure, except the app files path, which goes to PathUtil.
 */
package com.dravaren.vtbrsdk;

import com.dravaren.basesdk.VTBaseConfigure;
import com.dravaren.basesdk.common.UdidType;
import com.dravaren.vtbrsdk.utils.PathUtil;

public class VTBRConfigure {

    public static void setUdidType(UdidType type) {
        VTBaseConfigure.setUdidType(type);
    }

    /**
     * This only records the path in PathUtil; nothing else in this class reads it back.
     */
    public static void customizeAppFilesPath(String path) {
        PathUtil.customizeAppFilesPath(path);
    }

    public static void customizeDeviceID(String deviceID) {
        VTBaseConfigure.customizeDeviceID(deviceID);
    }

    public static void customizeDeviceBrand(String deviceBrand) {
        VTBaseConfigure.customizeDeviceBrand(deviceBrand);
    }

    public static boolean isFingerDdEnable() {
        return VTBaseConfigure.isFingerDdEnable();
    }

    public static void setFingerDdEnable(boolean enable) {
        VTBaseConfigure.setFingerDdEnable(enable);
    }
}
