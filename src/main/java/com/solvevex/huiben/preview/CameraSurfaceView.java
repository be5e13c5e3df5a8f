package com.solvevex.huiben.preview;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.solvevex.huiben.utils.CameraUtils;

/**
 * The feedback screen's preview: opens the given camera at the given preview size through
 * CameraUtils and draws its preview while the surface exists.
 */
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    public CameraSurfaceView(Context context, int cameraId, int width, int height) {
        super(context);
        getHolder().addCallback(this);
        CameraUtils.openCamera(cameraId, width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The display may only be set while the preview is stopped.
        CameraUtils.stopPreview();
        CameraUtils.setPreviewDisplay(holder);
        CameraUtils.startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        CameraUtils.stopPreview();
    }
}
