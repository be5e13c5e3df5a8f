package com.solvevex.huiben.preview;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

/**
 * The reading screen's camera: the SDK's camera control, with the preview shown on the page's
 * surface; each frame (NV21) goes to the SDK's callback until closed.
 */
public class VTCameraCtrl extends com.dravaren.vtbrsdk.camera.VTCameraCtrl {
    private SurfaceHolder mHolder;

    public VTCameraCtrl(Context context) {
    }

    /** The surface the preview is drawn on; null while it is gone. */
    public void setSurfaceHolder(SurfaceHolder holder) {
        mHolder = holder;
    }

    @Override
    protected void setPreviewTarget(Camera camera) throws Exception {
        camera.setPreviewDisplay(mHolder);
    }
}
