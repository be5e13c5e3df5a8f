/*
 * Gives the host app one entry point that ties together the base SDK, camera, recognition and
 * audio managers. The constructor builds the helpers. init clears the download directory, attaches
 * the base SDK and starts audio and recognition, and exit drops the caller's listeners before
 * tearing these down. initialize passes the app key to the base SDK, with this object as the
 * callback, and the result comes back through onInitSuccess or onInitFail. Camera sessions are
 * started with the recognition manager as their consumer.
 */
package com.dravaren.vtbrsdk;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dravaren.basesdk.VTBaseSDKManager;
import com.dravaren.basesdk.api.InitializeCallback;
import com.dravaren.basesdk.common.utils.FileUtils;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.dravaren.vtbrsdk.base.AbstractVTCameraCtrl;
import com.dravaren.vtbrsdk.camera.VTCameraCtrl;
import com.dravaren.vtbrsdk.camera.VTCameraMgr;
import com.dravaren.vtbrsdk.listener.IAudioStateListener;
import com.dravaren.vtbrsdk.listener.IDownloadListener;
import com.dravaren.vtbrsdk.listener.IFingerDetectListener;
import com.dravaren.vtbrsdk.listener.IInitializeListener;
import com.dravaren.vtbrsdk.listener.IRecognizeListener;
import com.dravaren.vtbrsdk.recognize.VTRecognizeMgr;
import com.dravaren.vtbrsdk.utils.BehaviorTracker;
import com.dravaren.vtbrsdk.utils.LogUtil;
import com.dravaren.vtbrsdk.utils.PathUtil;

import java.io.File;

@SuppressWarnings("unused")
public class VTBRSDKManager implements InitializeCallback {
	private static final String TAG = VTBRSDKManager.class.getSimpleName();
    /**
     * This field is static so getContext works without an instance. Each new manager overwrites
     * it, so the most recently constructed manager decides the context for everyone.
     */
    private static Context mContext;
    private VTBaseSDKManager mVTBaseSDKMgr;
    private VTCameraMgr mVTCameraMgr;
    private VTRecognizeMgr mVTRecognizeMgr;
    private VTAudioCtrl mVTAudioCtrl;
    /**
     * Holds only the listener from the latest initialize call. It is stored before the base call,
     * so even a callback that arrives synchronously finds it.
     */
    private IInitializeListener mInitializeListener;

    public VTBRSDKManager(@NonNull Context context) {
        mContext = context;
        mVTBaseSDKMgr = VTBaseSDKManager.getInstance();
        mVTCameraMgr = new VTCameraMgr();
        // This calls getContext, which reads mContext, so it has to stay after the assignment
        // above.
        mVTRecognizeMgr = new VTRecognizeMgr(getContext());
        mVTAudioCtrl = VTAudioCtrl.getInstance();
    }

    public void init() {
        LogUtil.init();
        // Anything left in the download directory from an earlier session is deleted before the
        // base SDK and managers start.
        FileUtils.deleteDir(new File(PathUtil.getDownloadDirPath(getContext())));
        mVTBaseSDKMgr.attach(getContext());
        // This starts the audio handler thread. Audio calls such as pauseAllAudio post to that
        // thread, so they may only be made between init and exit.
        mVTAudioCtrl.init();
        mVTRecognizeMgr.init();
    }

    public void exit() {
        // Caller callbacks are detached first, so that no component reports back into the app
        // while it is shutting down.
        setDownloadListener(null);
        setRecognizeListener(null);
        setAudioStateListener(null);
        setFingerDetectListener(null);
        mVTAudioCtrl.exit();
        mVTRecognizeMgr.exit();
        BehaviorTracker.getInstance().destory();
        mVTBaseSDKMgr.detach();
    }

    public static @Nullable
    Context getContext() {
        return mContext;
    }

    public void initialize(String appKey, IInitializeListener initializeListener) {
        mInitializeListener = initializeListener;
        if (mVTBaseSDKMgr != null) {
            // If the base manager is null, nothing is sent and the listener is never called.
            mVTBaseSDKMgr.initialize(appKey, this);
        }
    }

    public boolean openCamera() {
        if (mVTCameraMgr != null) {
            // Always returns true, whether or not the camera actually starts. This overload uses
            // the default VTCameraCtrl.
            mVTCameraMgr.startCamera(new VTCameraCtrl(), mVTRecognizeMgr);
        }
        return true;
    }

    public boolean openCamera(AbstractVTCameraCtrl cameraCtrl) {
        if (mVTCameraMgr != null) {
            // Frames from the caller-supplied controller go to the same recognition manager as in
            // the default overload.
            mVTCameraMgr.startCamera(cameraCtrl, mVTRecognizeMgr);
        }
        return true;
    }

    public void closeCamera() {
        if (mVTCameraMgr != null) {
            mVTCameraMgr.closeCamera();
        }
    }

    public boolean startRecognize() {
        LogUtil.d(TAG, "");
        if (mVTRecognizeMgr != null) {
            mVTRecognizeMgr.startRecognize();
        }
        return true;
    }

    public void stopRecognize() {
        LogUtil.d(TAG, "");
        if (mVTRecognizeMgr != null) {
            mVTRecognizeMgr.stopRecognize();
        }
    }

    public void reRecognize() {
        LogUtil.d(TAG, "recognize again");
        if (mVTRecognizeMgr != null) {
            mVTRecognizeMgr.reRecognize();
        }
    }

    public void setupBookId(int commercialId) {
        // Unlike the calls guarded above, this has no null check. The book id goes to recognition,
        // while setupManualBookId goes to the base SDK.
        mVTRecognizeMgr.setupBookId(commercialId);
    }

    public void setupManualBookId(int oldId) {
        mVTBaseSDKMgr.setupManualBookId(oldId);
    }

    public void pauseAllAudio() {
        mVTAudioCtrl.pauseAllAudios();
    }

    public void resumeAllAudio() {
        mVTAudioCtrl.resumeAllAudios();
    }

    public void stopAllAudio() {
        mVTAudioCtrl.stopAllAudios();
    }

    public void setRecognizeListener(IRecognizeListener recognizeListener) {
        if (mVTRecognizeMgr != null) {
            mVTRecognizeMgr.setRecognizeListener(recognizeListener);
        }
    }

    public void setDownloadListener(IDownloadListener downloadListener) {
        if (mVTRecognizeMgr != null) {
            mVTRecognizeMgr.setDownloadListener(downloadListener);
        }
    }

    public void setFingerDetectListener(IFingerDetectListener fingerDetectListener) {
        if (mVTRecognizeMgr != null) {
            mVTRecognizeMgr.setFingerDetectListener(fingerDetectListener);
        }
    }

    public void setAudioStateListener(IAudioStateListener audioStateListener) {
        // Each call adds to the audio controller's listener list instead of replacing the previous
        // one. The list is emptied only by VTAudioCtrl.exit.
        mVTAudioCtrl.registerAudioStateListener(audioStateListener);
    }

    public @Nullable
    String getReadRecordUrl() {
        return mVTBaseSDKMgr.getReadRecordQRUrl();
    }

    public @Nullable
    String getDeviceID() {
        return mVTBaseSDKMgr.getDeviceID();
    }

    public @Nullable
    String getOpenID() {
        return mVTBaseSDKMgr.getOpenID();
    }

    @Override
    public void onInitFail(int errCode, String errMsg) {
        // Relays the base SDK's initialisation result to whichever listener the last initialize
        // call stored. If none was stored, the result is silently dropped.
        if (mInitializeListener != null) {
            mInitializeListener.onInitFail(errCode, errMsg);
        }
    }

    @Override
    public void onInitSuccess() {
        if (mInitializeListener != null) {
            mInitializeListener.onInitSuccess();
        }
    }

    public void downloadBookRes(String securityId) {
        mVTRecognizeMgr.downloadBookRes(securityId);
    }

    public boolean checkBookResExists(int commId) {
        return mVTRecognizeMgr.checkBookResExists(commId);
    }

    public boolean playPageAudio(int bookId, int pageId, int pageType) {
        return mVTRecognizeMgr.playPageAudio(bookId, pageId, pageType);
    }
}
