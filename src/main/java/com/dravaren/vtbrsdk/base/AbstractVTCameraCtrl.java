package com.dravaren.vtbrsdk.base;

/**
 * A camera the SDK can drive: opened with an id and a preview size, it hands every preview frame
 * (NV21) to the callback until closed.
 */
public abstract class AbstractVTCameraCtrl {

    public interface ICameraPreviewCallback {
        void onPreview(byte[] data);
    }

    public abstract void openCamera(int cameraId, int width, int height, ICameraPreviewCallback callback);

    public abstract void closeCamera();
}
