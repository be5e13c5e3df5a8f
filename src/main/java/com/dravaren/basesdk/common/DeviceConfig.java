package com.dravaren.basesdk.common;

/**
 * Camera settings the SDK works with: the back camera, NV21 preview frames of 640 x 480.
 */
public class DeviceConfig {
    private static final int CAMERA_ID = 0;
    private static final int PREVIEW_WIDTH = 640;
    private static final int PREVIEW_HEIGHT = 480;

    public static int getCameraId() {
        return CAMERA_ID;
    }

    public static int getPreviewWidth() {
        return PREVIEW_WIDTH;
    }

    public static int getPreviewHeight() {
        return PREVIEW_HEIGHT;
    }
}
