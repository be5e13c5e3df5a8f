package com.dravaren.vtbrsdk.camera;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.dravaren.vtbrsdk.base.AbstractVTCameraCtrl;
import com.dravaren.vtbrsdk.utils.LogUtil;

/**
 * The SDK's own camera: no view of its own, the preview goes to an off-screen texture (or the
 * target a subclass gives) and each frame is handed to the callback on the thread that opened the
 * camera.
 */
public class VTCameraCtrl extends AbstractVTCameraCtrl {
    private static final String TAG = "VTCameraCtrl";
    private Camera mCamera;

    public VTCameraCtrl() {
    }

    @Override
    public synchronized void openCamera(int cameraId, int width, int height, final ICameraPreviewCallback callback) {
        closeCamera();
        try {
            mCamera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            LogUtil.e(TAG, "open camera " + cameraId + " failed: " + e.getMessage());
            mCamera = null;
            return;
        }
        try {
            Camera.Parameters params = mCamera.getParameters();
            params.setPreviewSize(width, height);
            params.setPreviewFormat(ImageFormat.NV21);
            mCamera.setParameters(params);
        } catch (RuntimeException e) {
            // An unsupported size keeps the camera's default.
            LogUtil.w(TAG, "set parameters failed: " + e.getMessage());
        }
        try {
            setPreviewTarget(mCamera);
        } catch (Exception | LinkageError e) {
            LogUtil.w(TAG, "preview target: " + e.getMessage());
        }
        mCamera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                if (callback != null && data != null) {
                    callback.onPreview(data);
                }
            }
        });
        mCamera.startPreview();
        LogUtil.d(TAG, "camera " + cameraId + " opened, " + width + "x" + height);
    }

    /** Where the preview is drawn: an off-screen texture here. */
    protected void setPreviewTarget(Camera camera) throws Exception {
        camera.setPreviewTexture(new SurfaceTexture(10));
    }

    @Override
    public synchronized void closeCamera() {
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
        } catch (RuntimeException e) {
            LogUtil.w(TAG, "close camera: " + e.getMessage());
        }
        mCamera = null;
    }
}
