/*
 * Abstract activity base that drives VTBRSDKManager and turns its callbacks into audio prompts and
 * UI state changes. onCreate builds the manager, tip helpers and network monitor and reads the
 * stored license; onResume attaches the SDK listeners, and onPause stops recognition, closes the
 * camera, exits the SDK and drops pending tips. License success sets mInitFlag, which gates
 * recognition. Recognition results move the shared mCurBookId/mCurPageId/mCurPageType that later
 * page-audio replays read. Every UI change goes through notifyUIChange to both the optional
 * IMainActivityListener and the subclass's changeUI.
 */
package com.solvevex.huiben.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.dravaren.basesdk.common.UdidType;
import com.dravaren.basesdk.network.base.HttpErrCode;
import com.dravaren.basesdk.network.entity.RecognizeEntity;
import com.dravaren.vtbrsdk.VTBRConfigure;
import com.dravaren.vtbrsdk.VTBRSDKManager;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.dravaren.vtbrsdk.listener.IAudioStateListener;
import com.dravaren.vtbrsdk.listener.IDownloadListener;
import com.dravaren.vtbrsdk.listener.IFingerDetectListener;
import com.dravaren.vtbrsdk.listener.IInitializeListener;
import com.dravaren.vtbrsdk.listener.IRecognizeListener;
import com.dravaren.vtbrsdk.model.VTBRBookDataModel;
import com.dravaren.vtbrsdk.utils.BehaviorTracker;
import com.dravaren.vtbrsdk.utils.LogUtil;
import com.solvevex.huiben.VTApp;
import com.solvevex.huiben.audiotips.AppAudioTips;
import com.solvevex.huiben.audiotips.BookPredictTips;
import com.solvevex.huiben.audiotips.DownloadAudioTips;
import com.solvevex.huiben.audiotips.RecognizeAudioTips;
import com.solvevex.huiben.constant.SysAudioConstant;
import com.solvevex.huiben.interfaces.WXAuthBean;
import com.solvevex.huiben.listener.IMainActivityListener;
import com.solvevex.huiben.utils.BaseSubsribe;
import com.solvevex.huiben.utils.NetworkMonitor;
import com.solvevex.huiben.utils.RetrofitUtil;
import com.solvevex.huiben.utils.SharedPrefsUtil;
import com.solvevex.huiben.utils.SignatureUtil;
import com.solvevex.huiben.utils.Utils;
import com.solvevex.huiben.utils.WeakNetwork;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public abstract class BRBaseActivity extends BaseActivity implements IInitializeListener,
        IAudioStateListener, IRecognizeListener, NetworkMonitor.INetworkStateCallback {

    private static final String TAG = BRBaseActivity.class.getSimpleName();

    protected VTBRSDKManager mVTBRSDKManager;
    protected DownloadAudioTips mDownloadAudioTips;
    protected AppAudioTips mAppAudioTips;
    protected RecognizeAudioTips mRecognizeAudioTips;
    protected BookPredictTips mBookPredictTips;
    protected NetworkMonitor mNetMonitor;
    protected WeakNetwork mWeakNetwork;
    /**
     * Set to true only in startApp. It gates startRecognize in onAvailable, stopRecognize in
     * onDisconnect and cover tips in onResume, and while false onAvailable starts license
     * initialization.
     */
    protected boolean mInitFlag = false;
    /**
     * Holds the isForeground value of the latest download callback. While true, onRecognizeFail
     * skips network-error tips and handleNewPage plays SYS_DOWNLOAD_BRPAGE; onPause, onDisconnect,
     * handleNewBook and the finish/failure callbacks clear it.
     */
    private boolean mIsDownloadForeground = false;
    protected static final String LICENSE = "YOUR_DRAVAREN_LICENSE";

    private IMainActivityListener mActivityListener;

    /**
     * -1 means no current book or page; onPause resets book and page to -1, so the first result
     * after resuming counts as a new book unless its bookId is itself -1.
     */
    protected int mCurBookId = -1;
    protected int mCurPageId = -1;
    protected int mCurPageType = -1;
    /**
     * Decremented after each retry in onInitFail for non-HTTP errors; starting at 3, it allows
     * three retries.
     */
    protected int retryInitCount = 3;//初始化失败重试次数

    /**
     * Last non-null bookInfo from a recognition result; it is copied into later results that lack
     * one and read by tipsFingerDdAudio.
     */
    @Nullable
    protected RecognizeEntity.BrsBean.DataBean.BookBean mBookInfo;
    protected Context mContext;
    public String mLICENSE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init() runs before mContext and mLICENSE are assigned, so nothing it calls can use them.
        init();
        mContext = BRBaseActivity.this;
        LogUtil.d(TAG, "AppVersion: 1.0.7");
        LogUtil.d(TAG, "SDKVersion: 2.0.0");
     // Within this class the license reaches the SDK from onAvailable while mInitFlag is false and
     // from the retries in onInitFail.
     mLICENSE = SharedPrefsUtil.getLicense(VTApp.getContext());
    }

    private void init() {
        mVTBRSDKManager = new VTBRSDKManager(this);
        mNetMonitor = new NetworkMonitor(this);
        mDownloadAudioTips = new DownloadAudioTips();
        mAppAudioTips = new AppAudioTips();
        mRecognizeAudioTips = new RecognizeAudioTips();
        mBookPredictTips = new BookPredictTips();
        mWeakNetwork = new WeakNetwork(this);
        initSdk();
    }

    @Override
    protected void onResume() {
        LogUtil.d(TAG, "");
        super.onResume();
        // Because onPause calls exit(), init() and every listener setter run again on each resume
        // before network monitoring starts.
        mVTBRSDKManager.init();
        mVTBRSDKManager.setDownloadListener(mDownloadListener);
        mVTBRSDKManager.setFingerDetectListener(mFingerDetectListener);
        mVTBRSDKManager.setRecognizeListener(this);
        mVTBRSDKManager.setAudioStateListener(this);
        if (mInitFlag) {
            mRecognizeAudioTips.startShowCoverTips();
        }
        mNetMonitor.registerNetMonitor(this);
        // With no network at resume, the UI gets state 8, the same state onDisconnect sends, and
        // the no-network prompt starts.
        if (!mNetMonitor.checkNetworkAvailable()) {
            notifyUIChange(8, -2);
            mAppAudioTips.startNoNetTips();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Recognition stops before the camera closes and the SDK exits; the tip helpers then drop
        // all pending callbacks and messages so no queued prompt plays while paused.
        BehaviorTracker.getInstance().uploadData();
        mIsDownloadForeground = false;
        mCurBookId = -1;
        mCurPageId = -1;
        mVTBRSDKManager.stopRecognize();
        mVTBRSDKManager.closeCamera();
        mVTBRSDKManager.exit();
        mNetMonitor.unregisterNetMonitor();
        mDownloadAudioTips.removeCallbacksAndMessages(null);
        mAppAudioTips.removeCallbacksAndMessages(null);
        mRecognizeAudioTips.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public VTBRSDKManager getVTBRSDKManager() {
        return mVTBRSDKManager;
    }

    private void initSdk() {
        // The same Android ID is also sent as "imei" by PostErrlog.
        UdidType udidType = UdidType.valueOf("DRAVAREN_ID");
        LogUtil.d(TAG, "udidType=" + udidType);
        VTBRConfigure.setUdidType(udidType);
        VTBRConfigure.customizeDeviceID(Utils.getAndroidId());
    }

    public void setActivityListener(IMainActivityListener listener) {
        mActivityListener = listener;
    }
    protected void initializeLicense(String license) {
        LogUtil.d(TAG, "license=" + license);
        mVTBRSDKManager.initialize(license, this);
    }

    protected boolean isInitSuccess() {
        return mInitFlag;
    }

    @Override
    public void onInitSuccess() {
        startApp();
    }

    /**
     * The flag is set before the camera opens, so network callbacks from here on treat the SDK as
     * initialized.
     */
    protected void startApp() {
        mInitFlag = true;
        mVTBRSDKManager.openCamera();
        mVTBRSDKManager.getOpenID();
    }

    @Override
    public void onInitFail(int errCode, String errMsg) {
        LogUtil.d(TAG, "code=" + errCode + ", msg=" + errMsg);
        // HTTP errors play only the low-license network prompt and are not retried. Other errors
        // play the license-false prompt and retry with mLICENSE while retryInitCount is positive,
        // e.g. 3 → 2 → 1 → 0 over three failures, after which nothing is retried. Every failure is
        // reported through PostErrlog.
        if (HttpErrCode.isHttpErr(errCode)) {
            VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_NETWORK_LICENSELOW);
        } else {
            VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_STARTUP_LICENSE_FALSE);
            if (retryInitCount > 0) {
                initializeLicense(mLICENSE);
                retryInitCount--;
            }

        }
        Map<String,Object> map=new TreeMap<>();
        map.put("errcode",errCode);
        map.put("errmsg1",errMsg);
        map.put("errmsg2","License InitFail");
        PostErrlog(map);
    }


    public void PostErrlog(Map<String,Object> map) {
        // Puts the JSON of the given map, the Android ID and a random nonce into a sorted map, and
        // adds "sign" last, so the signature covers only the other four entries. Only a non-zero
        // err_code or a request error shows a toast.
        SortedMap<Object, Object> parameters = new TreeMap<Object, Object>();
        parameters.put("origin",1);
        parameters.put("err_info",mGson.toJson(map));
        parameters.put("imei", Utils.getAndroidId());
        parameters.put("nonce_str", SignatureUtil.getRandomStr());
        parameters.put("sign", SignatureUtil.createSign(parameters));
        RetrofitUtil.getInstance().getTestService().postERRLOGT( RetrofitUtil.getRequestBody(mGson.toJson(parameters)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubsribe<WXAuthBean>() {
                    @Override
                    public void onSuccess(WXAuthBean result) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (result.getErr_code() != 0) {
                                    Toast.makeText(BRBaseActivity.this, result.getErr_msg(), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(BRBaseActivity.this, "网络错误", Toast.LENGTH_LONG).show();

                            }
                        });
                    }
                });
    }
    @Override
    public boolean onRecognizeSuccess(VTBRBookDataModel result) {
        LogUtil.i(TAG, "data=" + result);
        // A result without bookInfo inherits the last stored one, which is still null if no result
        // has carried book info yet.
        if (result.bookInfo != null) {
            mBookInfo = result.bookInfo;
        }
        result.bookInfo = mBookInfo;
        if (mActivityListener != null) {
            mActivityListener.notifyRecognizeResult(result);
        }

        // A changed bookId skips the weak-network check, stores the new ids, resets playback and
        // returns false; e.g. current book 7 with result book 9 sets mCurBookId to 9 and calls
        // handleNewBook.
        if (isNewBook(result.bookId)) {
            setCurBookInfo(result);
            handleNewBook();
            return false;
        }
        if (isNewPage(result.pageId)) {
            // result codes of WeakNetwork.checkWeakNetwork
            int failReason = mWeakNetwork.checkWeakNetwork(result.elapsedTime);
            if (failReason == 19) {
                return true;
            }
            // Codes 19 and 2–4 return true without storing the page, and code 1 stores it and
            // returns true. Any other code falls through to false without storing it, so the next
            // result for that page is evaluated again.
            switch (failReason) {
                case 1:
                    setCurBookInfo(result);
                    return true;
                case 2:
                case 3:
                case 4:
                    notifyUIChange(2, -2);
                    return true;
                case 5:
                    setCurBookInfo(result);
                    handleNewPage();
                    return false;
                default:
                    break;
            }
        }

        return false;
    }

    @Override
    public void onRecognizeFail(int errCode, String errMsg) {
        LogUtil.w(TAG, "code=" + errCode + ", msg=" + errMsg);
        // A network error during a foreground download returns before the errCode 1001 check
        // below.
        if (HttpErrCode.isHttpErr(errCode)) { //当前识别返回网络错误
            if (mIsDownloadForeground) { //相关音频资源正在前台下载，此时不播放网络错误提示
                return;
            }
            // The UI changes only when netErrorTips returns true.
            if (mRecognizeAudioTips.netErrorTips(errCode, errMsg)) {
                notifyUIChange(2, -2);
            }
        }
        if (errCode == 1001) {
            mBookPredictTips.actionBookPredict(errMsg);
        }
    }

    @Override
    public boolean onGetBookInfoSuccess(int bookId, boolean hasAllResDownloaded) {
        // Only books whose resources are not all downloaded can trigger the tangible-book prompt;
        // the returned flag comes from tipsFingerDdAudio.
        if (!hasAllResDownloaded) {
            return tipsFingerDdAudio();
        }
        return false;
    }

    @Override
    public void onGetBookInfoFail(int errCode, String errMsg) {
        LogUtil.w(TAG, "code=" + errCode + ", msg=" + errMsg);
        if (HttpErrCode.isHttpErr(errCode)) {
            mRecognizeAudioTips.actionNetErrTips(errCode, errMsg);
        }
    }

    private void setCurBookInfo(VTBRBookDataModel data) {
        mCurBookId = data.bookId;
        mCurPageId = data.pageId;
        mCurPageType = data.pageType;
        LogUtil.d(TAG, "mCurBookId" + mCurBookId + "\tmCurPageId=" + mCurPageId);
    }

    private boolean isNewBook(int bookId) {
        return mCurBookId != bookId;
    }

    private boolean isNewPage(int pageId) {
        return mCurPageId != pageId;
    }

    /**
     * Stops SDK audio and recognize tips and resets the UI to state 2 so nothing from the previous
     * book keeps playing.
     */
    protected void handleNewBook() {
        mIsDownloadForeground = false;
        notifyUIChange(2, -2);
        mVTBRSDKManager.stopAllAudio();
        mRecognizeAudioTips.stopAllTips();
    }

    protected void handleNewPage() {
        // Page-turn tips stop whether or not the download prompt plays.
        if (mIsDownloadForeground) {
            VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_DOWNLOAD_BRPAGE);
        }
        mRecognizeAudioTips.stopPageTurnTips();
    }

    /**
     * Plays the tangible-book prompt and returns true only when mBookInfo is set, its resources
     * exist locally and its resource type is not 1. onAudioComplete plays the current page once
     * that prompt ends.
     */
    private boolean tipsFingerDdAudio() {
        if (mBookInfo != null
                && mVTBRSDKManager.checkBookResExists(mBookInfo.getBookId())) {
            if (mBookInfo.getResourceType() != 1) {
                VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_FINGER_TANGIBLE_BOOK);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onAudioStart(int audioType, int audioId) {
        // Page audio start and end map to UI states 3 and 2, the same pair resumeAllAudio and
        // pauseAllAudio use.
        if (audioType == VTAudioCtrl.TYPE_PAGE_AUDIO) {
            notifyUIChange(3, -2);
        }
    }

    @Override
    public void onAudioComplete(int audioType, int audioId) {
        if (audioType == VTAudioCtrl.TYPE_PAGE_AUDIO) {
            // When page audio ends, page-turn tips start and the listener resets its play controls
            // on the UI thread.
            notifyUIChange(2, -2);
            mRecognizeAudioTips.startPageTurnTips();
            if (mActivityListener != null) {
                runOnUiThread(() -> mActivityListener.notifyResetPlayCtrl());
            }
        } else {
            // Only non-page audio reaches these checks. The end of the prologue starts cover tips,
            // the next welcome audios and recognition; the end of the unstable-network or
            // tangible-book prompt replays the page stored in the mCur fields.
            if (audioId == SysAudioConstant.SYS_BR_PROLOGUE.getId()) { //欢迎语播完，开始识别
                mRecognizeAudioTips.startShowCoverTips();
                VTAudioCtrl.getInstance().playSysAudios(SysAudioConstant.WELCOME_AUDIOS2);
                mVTBRSDKManager.startRecognize();
            }
            if (audioId == SysAudioConstant.SYS_NETWORK_UNSTABLE.getId()) { //网络不稳定提示语播完，播放上一次识别内容
                handleNewPage();
                mVTBRSDKManager.playPageAudio(mCurBookId, mCurPageId, mCurPageType);
            }
            if (audioId == SysAudioConstant.SYS_FINGER_TANGIBLE_BOOK.getId()) { //实物书提示语播完，播放当前页内容
                mVTBRSDKManager.playPageAudio(mCurBookId, mCurPageId, mCurPageType);
            }
        }
    }

    public void resumeAllAudio(){
        if (mVTBRSDKManager != null){
            // Only changeUI is called, not notifyUIChange, so IMainActivityListener is not told of
            // this change.
            mVTBRSDKManager.resumeAllAudio();
            changeUI(3, -2);
        }
    }

    public void pauseAllAudio(){
        if (mVTBRSDKManager != null) {
            mVTBRSDKManager.pauseAllAudio();
            changeUI(2, -2);
        }
    }

    @Override
    public void onAvailable() {
        LogUtil.d(TAG, "network is available");
        // On reconnect, all audio stops and the UI and play controls reset before recognition
        // resumes or license initialization starts.
        mAppAudioTips.stopNetDisconnectTips();
        mVTBRSDKManager.stopAllAudio();
        notifyUIChange(2, -2);
        if (mActivityListener != null) {
            runOnUiThread(() -> mActivityListener.notifyResetPlayCtrl());
        }
        if (isInitSuccess()) {
            mVTBRSDKManager.startRecognize();
        }
        // mInitFlag and isInitSuccess() read the same field, so exactly one of the two branches
        // runs.
        if(!mInitFlag){
            initializeLicense(mLICENSE);
        }
    }

    @Override
    public void onDisconnect() {
        LogUtil.d(TAG, "network is disconnect");
        // Recognition is stopped only when the SDK was initialized; audio, UI and pending download
        // and recognize tips are cleared in every case before the disconnect prompt starts.
        BehaviorTracker.getInstance().stopTrack();
        if (mInitFlag) {
            mIsDownloadForeground = false;
            mVTBRSDKManager.stopRecognize();
        }
        mVTBRSDKManager.stopAllAudio();
        notifyUIChange(8, -2);
        if (mActivityListener != null) {
            runOnUiThread(() -> mActivityListener.notifyResetPlayCtrl());
        }
        mDownloadAudioTips.removeCallbacksAndMessages(null);
        mRecognizeAudioTips.removeCallbacksAndMessages(null);
        mAppAudioTips.startNetDisconnectTips();
    }

    protected abstract void changeUI(int state, int pos);

    /**
     * The listener update is posted to the UI thread, while changeUI runs on the calling thread.
     */
    private void notifyUIChange(int state, int pos) {
        if (mActivityListener != null) {
            runOnUiThread(() -> mActivityListener.notifyUIChange(state, pos));
        }
        changeUI(state, pos);
    }

    //region ----------Download listener----------
    private IFingerDetectListener mFingerDetectListener = new IFingerDetectListener() {
        @Override
        public boolean onFingerDetectSuccess(@Nullable int[] frameIndex, @Nullable String[] result) {
            // Only logs the frame indexes and always returns false.
            if (frameIndex != null) {
                LogUtil.d(TAG, "frameIndex=" + Arrays.toString(frameIndex));
            }
            return false;
        }

        @Override
        public void onFingerDetectFail(int errCode, String errMsg) {
            LogUtil.d(TAG, "code=" + errCode + ", msg=" + errMsg);
        }
    };

    private IDownloadListener mDownloadListener = new IDownloadListener() {
        @Override
        public void onDownloadPrepare(int bookId, boolean isForeground) {
        }

        @Override
        public void onDownloadStart(int bookId, boolean isForeground) {
            LogUtil.d(TAG, "isForeground=" + isForeground);
            // onDownloadStart, onDownloading, onDownloadFail and onUnzipComplete ignore events
            // while the monitor reports no network, so offline download events trigger no prompts.
            if (!mNetMonitor.checkNetworkAvailable())
                return;
            mIsDownloadForeground = isForeground;
            mDownloadAudioTips.startDownloadResTips(isForeground);
            if (isForeground) {
                mVTBRSDKManager.stopAllAudio();
                VTAudioCtrl.getInstance().playSysAudios(SysAudioConstant.SYS_RES_DOWNLOAD_START_TIPS);
            }
        }

        @Override
        public void onDownloading(int progress, int max, boolean isForeground) {
            LogUtil.d(TAG, "isForeground=" + isForeground);
            if (!mNetMonitor.checkNetworkAvailable()){
                return;
            }
            mIsDownloadForeground = isForeground;
            mDownloadAudioTips.updateDownloadResState(isForeground);
            if (isForeground) {
                // Foreground progress is capped at 95 and sent with pos -3, so only
                // onUnzipComplete and onUnzipError report 100; e.g. progress 98 is shown as 95.
                if (progress > 95)
                    progress = 95;
                notifyUIChange(progress, -3);
            }
        }

        @Override
        public void onDownloadEnd(int bookId, boolean isForeground) {
            LogUtil.d(TAG, "isForeground=" + isForeground);
        }

        @Override
        public void onDownloadFail(int bookId, boolean isForeground) {
            LogUtil.d(TAG, "isForeground=" + isForeground);
            if (!mNetMonitor.checkNetworkAvailable())
                return;
            // Recognition reruns on every failure handled here. The flag is assigned from
            // isForeground and then cleared in the foreground branch, so it ends false either way.
            mVTBRSDKManager.reRecognize();
            mIsDownloadForeground = isForeground;
            if (isForeground) {
                mIsDownloadForeground = false;
                mVTBRSDKManager.stopAllAudio();
                mDownloadAudioTips.stopDownloadResTips();
                VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_NETWORK_DOWNLOADFAILED);
                notifyUIChange(2, -2);
            }
        }

        @Override
        public void onUnzipStart(int bookId, boolean isForeground) {
        }

        @Override
        public boolean onUnzipComplete(int bookId, boolean isForeground) {
            if (!mNetMonitor.checkNetworkAvailable()){
                return false;
            }
            // As in onDownloadFail, the flag ends false whether or not the download ran in the
            // foreground.
            mIsDownloadForeground = isForeground;
            LogUtil.i(TAG, "bookId=" + bookId + ", isForeground=" + isForeground);
            mDownloadAudioTips.stopDownloadResTips();
            if (isForeground) {
                mIsDownloadForeground = false;
                mVTBRSDKManager.stopAllAudio();
                // State 100 with pos -3 completes the progress display before the UI returns to
                // state 2.
                notifyUIChange(100, -3);
                notifyUIChange(2, -2);
            }
            // Plays the stored page unless the tangible-book prompt plays instead; in that case
            // onAudioComplete plays the page after the prompt.
            if (!tipsFingerDdAudio()) {
                mVTBRSDKManager.playPageAudio(mCurBookId, mCurPageId, mCurPageType);
            }
            return false;
        }

        @Override
        public void onUnzipError(int bookId, String errMsg, boolean isForeground) {
            LogUtil.e(TAG, "errMsg=" + errMsg);
            // Runs without a network check. The foreground branch plays the decompress-error
            // prompt and completes the progress display at 100.
            mIsDownloadForeground = isForeground;
            LogUtil.i(TAG, "bookId=" + bookId + ", isForeground=" + isForeground);
            mDownloadAudioTips.stopDownloadResTips();
            if (isForeground) {
                mIsDownloadForeground = false;
                mVTBRSDKManager.stopAllAudio();
                VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_DOWNLOAD_EF_DECOMPRESS);
                notifyUIChange(100, -3);
                notifyUIChange(2, -2);
            }
        }
    };
    //endregion
}
