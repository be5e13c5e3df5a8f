/*
 * Opens a camera through a caller-supplied controller, using the camera id and preview size from
 * DeviceConfig, and keeps that controller so closeCamera can close it; closeCamera does nothing
 * before the first start.
 */
package com.dravaren.vtbrsdk.camera;

import com.dravaren.basesdk.common.DeviceConfig;
import com.dravaren.vtbrsdk.base.AbstractVTCameraCtrl;
import com.dravaren.vtbrsdk.utils.LogUtil;

/**
 * 摄像头管理
 */
public class VTCameraMgr {
    private static final String TAG = "VTCameraMgr";
    private AbstractVTCameraCtrl mCameraCtrl;
    public void startCamera(AbstractVTCameraCtrl ctrl, AbstractVTCameraCtrl.ICameraPreviewCallback cb){
        // Only logs; any controller subtype is used the same way.
        if(ctrl instanceof VTCameraCtrl){
            LogUtil.d(TAG, "<initCamera> use VTCamera");
         }
        mCameraCtrl = ctrl;
        mCameraCtrl.openCamera(DeviceConfig.getCameraId(),
                DeviceConfig.getPreviewWidth(),
                DeviceConfig.getPreviewHeight(),
                cb);
    }

    public void closeCamera(){
        if (mCameraCtrl != null){
            mCameraCtrl.closeCamera();
        }
    }
}
