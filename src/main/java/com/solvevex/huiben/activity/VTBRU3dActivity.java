/*
 * Main activity on top of BRMainU3dActivity that adds an app update gate, an OpenID upload and
 * phone call handling. isInitSuccess also needs mAppVerCheckSuccess, which checkApkUpdate sets
 * when the version is current, before it calls the base startApp. If a newer version exists,
 * downloadApk hands the URL to VTDownloadMgr, and the download callbacks this class implements
 * play audio tips, update the progress UI and finally install the APK and exit the process. The
 * phone listener lives from onResume to onPause: ringing stops all audio, and returning to idle
 * restarts recognition.
 */
package com.solvevex.huiben.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dravaren.basesdk.VTBaseSDKManagerExt;
import com.dravaren.basesdk.api.VersionCheckCallback;
import com.dravaren.basesdk.network.entity.VersionCheckEntity;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.dravaren.vtbrsdk.base.AbstractVTDownload;
import com.dravaren.vtbrsdk.base.RealVTDownload;
import com.dravaren.vtbrsdk.base.VTDownloadMgr;
import com.dravaren.vtbrsdk.download.DownloaderInfo;
import com.dravaren.vtbrsdk.utils.LogUtil;
import com.dravaren.vtbrsdk.utils.PathUtil;
import com.solvevex.huiben.constant.SysAudioConstant;
import com.solvevex.huiben.utils.BaseSubsribe;
import com.solvevex.huiben.utils.RetrofitUtil;
import com.solvevex.huiben.utils.SignatureUtil;
import com.solvevex.huiben.utils.Utils;
import com.solvevex.huiben.utils.VTPhoneStateListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.SortedMap;
import java.util.TreeMap;

public class VTBRU3dActivity extends BRMainU3dActivity implements VTPhoneStateListener.IPhoneStatsChangeListener,
        AbstractVTDownload.IVTDownloadCallback {

    private static final String TAG = VTBRU3dActivity.class.getSimpleName();

    private boolean mAppVerCheckSuccess = false;
    private VTDownloadMgr vtDownloadMgr;
    private VTPhoneStateListener mPhoneStateListener;
    private int retryCount = 0;

    /**
     * Local Gson used to build the OpenID request body and to log responses.
     */
    private Gson mGson = new Gson();
    /**
     * Set on RINGING and cleared only on IDLE, so a RINGING, OFFHOOK, IDLE sequence still reaches
     * IDLE with the flag true and calls reRecognize.
     */
    public boolean isPhoneRinging = false;

    private Handler mHandler;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHandler = new Handler();
        // Download events from vtDownloadMgr arrive in this activity's IVTDownloadCallback
        // methods.
        RealVTDownload vtDownload = new RealVTDownload(this, this);
        vtDownloadMgr = new VTDownloadMgr(vtDownload);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerPhoneListener();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the foreground stops any APK download; mAppVerCheckSuccess stays false, so a
        // later onAvailable call may run checkApkUpdate again.
        vtDownloadMgr.stopDownloadAll(true);
        unregisterPhoneListener();
    }

    @Override
    protected void initializeLicense(String license) {
        super.initializeLicense(license);
    }

    @Override
    protected boolean isInitSuccess() {
        // The base initialization alone is not enough; the version check must also have passed.
        return super.isInitSuccess() && mAppVerCheckSuccess;
    }

    @Override
    public void onInitSuccess() {
        super.onInitSuccess();
        String openID = mVTBRSDKManager.getOpenID();
        Log.i("location","--udidType--2--"+mVTBRSDKManager.getDeviceID()+"---"+openID);
        // Once the base initialization succeeds, the SDK's OpenID is reported to the server.
        PostOpenID(openID);
    }

    @Override
    protected void startApp() {
        super.startApp();
    }

    @Override
    public void onAvailable() {
        super.onAvailable();
        // The version check starts only after the base init flag is set and stops being triggered
        // once a check has succeeded.
        if (mInitFlag && !mAppVerCheckSuccess) {
            checkApkUpdate();
        }
    }

    @Override
    public void onDisconnect() {
        super.onDisconnect();
        vtDownloadMgr.stopDownloadAll(true); // 停止所有任务
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (vtDownloadMgr != null) {
            vtDownloadMgr.onDetach();
        }
    }


    /**
     * 调用接口上传OpenID
     **/
    public void PostOpenID(final String OpenID) {
        // Same signing scheme as the login request: keys sorted by TreeMap, and the signature
        // computed before "sign" is added.
        SortedMap<Object, Object> map = new TreeMap<>();
        map.put("openid", OpenID);
        map.put("imei", Utils.getAndroidId());
        map.put("nonce_str", SignatureUtil.getRandomStr());
        map.put("sign", SignatureUtil.createSign(map));
        //访问接口
        RetrofitUtil.getInstance().getTestService().Wtopenid(RetrofitUtil.getRequestBody(mGson.toJson(map)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubsribe<Object>() {
                    @Override
                    public void onSuccess(final Object result) {
                        Log.i("PostOpenID", "onSuccess---:" + mGson.toJson(result));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });

                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A failed upload only shows a "network error" toast; nothing is
                                // retried.
                                Toast.makeText(VTBRU3dActivity.this, "网络错误", Toast.LENGTH_LONG).show();
                            }
                        });
                        Log.i("PostOpenID", "Throwable---:" + e.getMessage());
                    }

                });
    }

    /**
     * 检测版本更新
     * 如果检测版本更新， 会主动调用downloadApk()下载， 以及调用installApk()安装，安装结束
     **/
    protected void checkApkUpdate() {
        LogUtil.i(TAG, "check apk if has new version");
        // retryCount is checked before it is incremented, so calls at counts 0 to 5 go ahead (six
        // checks in all) and every later call returns at once; the counter is never reset here.
        if (retryCount > 5) {
            return;
        }
        retryCount++;
        // The current version is passed to the SDK as a fixed string literal.
        VTBaseSDKManagerExt.getInstance().appVerCheck("1.0.7", new VersionCheckCallback() {
            @Override
            public void onVerCheckSuccess(VersionCheckEntity versionCheckEntity) {
                LogUtil.i(TAG, "isHasNewVersion=" + versionCheckEntity.isHasNewVersion());
                if (versionCheckEntity.isHasNewVersion()) {
                    downloadApk(versionCheckEntity.getDownloadUrl());
                } else { // 版本是最新版本
                    // The flag is set before super.startApp so that isInitSuccess already reports
                    // true when the app starts.
                    mAppVerCheckSuccess = true;
                    VTBRU3dActivity.super.startApp();
                }
            }

            @Override
            public void onVerCheckFail(int code, String errMsg) {
                LogUtil.e(TAG, "code=" + code + ", errMsg=" + errMsg);
                // A failure with code 1 is handled like an up-to-date version; other codes leave
                // the flag false and only play the timeout prompt when no voice is playing.
                if (code == 1) {
                    mAppVerCheckSuccess = true;
                    VTBRU3dActivity.super.startApp();
                    return;
                }

                // 如果SDK没讲话，则播放超时提示
                if (VTAudioCtrl.getInstance().isVoiceStop()) {
                    VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_NETWORK_TIMEOUT);
                }
            }
        });
    }

    /**
     * 下载apk
     */
    protected void downloadApk(@NonNull String url) {
        // Downloads into the app's download directory, the same directory from which installApk
        // reads update.apk.
        vtDownloadMgr.startDownload(url, AbstractVTDownload.TYPE_APK, PathUtil.getDownloadDirPath(VTBRU3dActivity.this), -1);
    }

    /**
     * 注册电话呼叫监控
     */
    private void registerPhoneListener() {
        // A new listener is created on each resume; the previous one was unregistered in onPause.
        mPhoneStateListener = null;
        mPhoneStateListener = new VTPhoneStateListener(this, this);
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * 解除电话呼叫监控
     */
    private void unregisterPhoneListener() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            // Unregistering must pass the same listener instance that was registered, which is why
            // the field is cleared only afterwards.
            tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        mPhoneStateListener = null;
    }

    /**
     * 通信状态变化， 只考虑 铃响 闲置
     * TelephonyManager.CALL_STATE_IDLE 表示无活动
     * TelephonyManager.CALL_STATE_RINGING 来电铃响或等待中
     * TelephonyManager.CALL_STATE_OFFHOOK 电话接通时
     */
    @Override
    public void onCallStateChanged(int state) {
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                if (isPhoneRinging) {
                    isPhoneRinging = false;
                    mVTBRSDKManager.reRecognize();
                }
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                isPhoneRinging = true;
                // An incoming call stops all SDK audio and applies the same changeUI(2, -2) call
                // used after a download error.
                mVTBRSDKManager.stopAllAudio();
                changeUI(2, -2);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                break;
        }
    }

    /**
     * 安装APK
     */
    public static void installApk(Activity context, Boolean unInstall) {
        // Expects the downloaded package at update.apk inside the download directory.
        String filePath = PathUtil.getDownloadDirPath(context) + "/update.apk";
        File fileApk = new File(filePath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // From API 24 a file URI cannot be handed to another app, so a FileProvider content
            // URI is used; this authority string must match the provider declared for the app.
            Uri uri = FileProvider.getUriForFile(context, "com.solvevex.huiben.fileprovider", fileApk);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//添加这一句表示对目标应用临时授权该Uri所代表的文件
            String type = "application/vnd.android.package-archive";
            intent.setDataAndType(uri, type);
        } else {
            intent.setDataAndType(Uri.fromFile(fileApk), "application/vnd.android.package-archive");
        }
        // After handing the APK to the installer, the activity finishes and the process exits so
        // the running app does not stay alive during the update.
        context.startActivity(intent);
        context.finish();
        System.exit(0);// 退出应用
    }

    //// download ////////////////////////////////////////////////////////////////////////////////////
    private boolean shouldIgnoreDownload(int type) {
        // Callbacks are ignored for any download type other than TYPE_APK, and also whenever the
        // network monitor reports no connection.
        return AbstractVTDownload.TYPE_APK != type || !mNetMonitor.checkNetworkAvailable();
    }

    @Override
    public void onStart(int id, int type) {
        // Unlike the other callbacks, onStart applies no type or network filter: it stops SDK
        // audio, starts the download tips and plays the update-start sound.
        mVTBRSDKManager.stopAllAudio();
        mDownloadAudioTips.startDownloadApkTips();
        VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_STARTUP_UPDATE_START);
    }

    @Override
    public void onProgress(int id, int percentComplete, int type) {
        if (shouldIgnoreDownload(type)) {
            return;
        }
        // Shows the download progress percentage through changeUI, with -1 as the second argument.
        changeUI(percentComplete, -1);
    }

    @Override
    public void onFileSize(int id, long fileSize, int type) {

    }

    @Override
    public void onUnzipStart(int id, DownloaderInfo downloaderInfo, int type) {

    }

    @Override
    public void onUnzipComplete(int id, DownloaderInfo downloaderInfo, int type) {

    }

    @Override
    public void onUnzipError(int id, String errorMsg, DownloaderInfo downloaderInfo, int type) {

    }

    @Override
    public void onComplete(int id, DownloaderInfo downloaderInfo, int type) {
        if (shouldIgnoreDownload(type)) {
            return;
        }
        // The tips are stopped before installApk, because installApk finishes the activity and
        // exits the process.
        mDownloadAudioTips.stopDownloadApkTips();
        installApk(VTBRU3dActivity.this, false);
    }

    @Override
    public void onError(int id, int errCode, DownloaderInfo downloadInfo, int type) {
        if (shouldIgnoreDownload(type)) {
            return;
        }

        // A failed APK download stops the SDK audio and download tips, plays the failure sound and
        // resets the UI with changeUI(2, -2).
        mVTBRSDKManager.stopAllAudio();
        mDownloadAudioTips.stopDownloadApkTips();
        VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_STARTUP_UPDATE_DOWNLOADFAILED);

        changeUI(2, -2);

        new Thread(() -> {
            try {
                // 延时1秒
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }).start();
    }
}
