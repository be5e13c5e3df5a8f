package com.solvevex.huiben.preview;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.dravaren.vtbrsdk.base.AbstractVTCameraCtrl;
import com.dravaren.vtbrsdk.utils.LogUtil;

/**
 * The reading screen's camera: shows the preview on the page's surface and hands each frame (NV21)
 * to the SDK's callback until closed.
 */
public class VTCameraCtrl extends AbstractVTCameraCtrl {
    private static final String TAG = "VTCameraCtrl";
    private Camera mCamera;
    private SurfaceHolder mHolder;

    public VTCameraCtrl(Context context) {
    }

    /** The surface the preview is drawn on; null while it is gone. */
    public void setSurfaceHolder(SurfaceHolder holder) {
        mHolder = holder;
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
            LogUtil.w(TAG, "set parameters failed: " + e.getMessage());
        }
        try {
            mCamera.setPreviewDisplay(mHolder);
        } catch (Exception e) {
            LogUtil.w(TAG, "preview display: " + e.getMessage());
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
