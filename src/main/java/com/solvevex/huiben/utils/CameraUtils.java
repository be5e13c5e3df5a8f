/*
 * Holds a single static Camera and the receiver that preview frames should reach. openCamera opens
 * it with an NV21 preview of the asked size. setPreviewDisplay and startPreview then show the
 * preview, and releaseCamera tears everything down. The camera's own preview callback is installed
 * once per open and forwards each non-null frame to whatever callback takePicture last stored, so
 * the receiver decides how many frames it gets. Every method except takePicture locks on the
 * class.
 */
package com.solvevex.huiben.utils;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.dravaren.vtbrsdk.utils.LogUtil;

/**
 * The feedback screen's one camera. Preview frames go to the callback takePicture set, while it is
 * set (the receiver clears it to take a single frame).
 */
public class CameraUtils {
    private static final String TAG = "CameraUtils";
    private static Camera sCamera;
    private static Camera.PreviewCallback sPictureCallback;

    public static synchronized void openCamera(int cameraId, int width, int height) {
        // Releasing first means a second open never leaves the earlier camera held, and it also
        // drops any frame receiver left from before.
        releaseCamera();
        try {
            sCamera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            LogUtil.e(TAG, "open camera " + cameraId + " failed: " + e.getMessage());
            // With sCamera left null, the later preview and release calls all return without doing
            // anything.
            sCamera = null;
            return;
        }
        try {
            Camera.Parameters params = sCamera.getParameters();
            params.setPreviewSize(width, height);
            params.setPreviewFormat(ImageFormat.NV21);
            sCamera.setParameters(params);
        } catch (RuntimeException e) {
            LogUtil.w(TAG, "set parameters failed: " + e.getMessage());
        }
        sCamera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                // The field is read once into a local, so a takePicture(null) running between the
                // check and the call cannot lead to a call on null.
                Camera.PreviewCallback callback = sPictureCallback;
                if (callback != null && data != null) {
                    callback.onPreviewFrame(data, camera);
                }
            }
        });
    }

    public static synchronized void setPreviewDisplay(SurfaceHolder holder) {
        if (sCamera == null) {
            return;
        }
        try {
            sCamera.setPreviewDisplay(holder);
        } catch (Exception e) {
            LogUtil.w(TAG, "preview display: " + e.getMessage());
        }
    }

    public static synchronized void startPreview() {
        if (sCamera != null) {
            sCamera.startPreview();
        }
    }

    public static synchronized void stopPreview() {
        if (sCamera != null) {
            sCamera.stopPreview();
        }
    }

    /** The next preview frames go to callback; null stops that. */
    public static void takePicture(Camera.PreviewCallback callback) {
        sPictureCallback = callback;
    }

    public static synchronized void releaseCamera() {
        // The receiver is cleared even when no camera is open, so no stale callback survives a
        // release.
        sPictureCallback = null;
        if (sCamera == null) {
            return;
        }
        try {
            // The callback is detached before stopping and releasing, so no frame is delivered
            // while the camera is being torn down.
            sCamera.setPreviewCallback(null);
            sCamera.stopPreview();
            sCamera.release();
        } catch (RuntimeException e) {
            LogUtil.w(TAG, "release camera: " + e.getMessage());
        }
        sCamera = null;
    }
}
