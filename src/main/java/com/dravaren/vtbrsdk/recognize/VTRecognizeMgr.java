/*
 * Runs camera-based book page recognition and drives the audio and resource downloads that follow
 * from it. Preview frames go to the base SDK only while canRecognize is set, and the recognition
 * callbacks compare the result with the stored book and page ids to decide between a new book, a
 * new page or the same page. A new book, or a cover page, asks the SDK for book info;
 * onGetBookSuccess then either plays the current page's audio or frees storage and starts a
 * resource download whose callback keeps mIsDownloading up to date. Finger detections look up
 * frames on the current page and play the first match unless a download is running. Registered
 * listeners can return true to intercept a result and skip the default handling, and
 * startRecognize must be called before recognition results are processed.
 */
package com.dravaren.vtbrsdk.recognize;

import android.content.Context;

import com.dravaren.basesdk.VTBaseSDKManager;
import com.dravaren.basesdk.api.BookInfoCallback;
import com.dravaren.basesdk.api.FingerDetectCallback;
import com.dravaren.basesdk.api.RecognizeCallback;
import com.dravaren.basesdk.common.utils.FileUtils;
import com.dravaren.basesdk.network.entity.BookInfoEntity;
import com.dravaren.basesdk.network.entity.RecognizeEntity;
import com.dravaren.basesdk.recognize.alg.Point2f;
import com.dravaren.vtbrsdk.VTBRConfigure;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.dravaren.vtbrsdk.base.AbstractVTCameraCtrl;
import com.dravaren.vtbrsdk.base.AbstractVTDownload;
import com.dravaren.vtbrsdk.base.RealVTDownload;
import com.dravaren.vtbrsdk.base.VTDownloadMgr;
import com.dravaren.vtbrsdk.download.DownloaderInfo;
import com.dravaren.vtbrsdk.listener.IDownloadListener;
import com.dravaren.vtbrsdk.listener.IFingerDetectListener;
import com.dravaren.vtbrsdk.listener.IRecognizeListener;
import com.dravaren.vtbrsdk.model.FingerAudioBean;
import com.dravaren.vtbrsdk.model.VTBRBookDataModel;
import com.dravaren.vtbrsdk.utils.BehaviorTracker;
import com.dravaren.vtbrsdk.utils.LogUtil;
import com.dravaren.vtbrsdk.utils.PathUtil;
import com.dravaren.vtbrsdk.utils.StorageUtils;

import java.io.File;
import java.util.List;

/**
 * Acts as the camera preview sink and as the base SDK's recognize, finger-detect and book-info
 * callback, so one instance holds all recognition state.
 */
public class VTRecognizeMgr implements AbstractVTCameraCtrl.ICameraPreviewCallback, RecognizeCallback, FingerDetectCallback, BookInfoCallback {
    /**
     * Page type values compared with the recognized pageType; only the cover value changes the
     * flow here.
     */
    public static final int PAGE_TYPE_ZHENGWEN = 5;
    /**
     * A new page of this type goes back through the book-info request, so cover audio is played
     * after book info arrives.
     */
    public static final int PAGE_TYPE_FENGMIAN = 1;
    public static final int PAGE_TYPE_FENGDI = 8;

    private static final String TAG = "VTRecognizeMgr";
    /**
     * Free-space threshold in bytes (100 * 1024 * 1024 = 104,857,600); below it onGetBookSuccess
     * deletes old directories before downloading, and it is not final, so it can be changed at
     * runtime.
     */
    public static int USABLESPACE = 100 * 1024 * 1024;  // 100MB

    private Context mContext;
    private VTBaseSDKManager mVTBaseSDKMgr;
    private VTDownloadMgr mVTDownloadMgr;
    private BookAudioWrapper mBookAudioWrapper;
    private FingerAudioWrapper mFingerAudioWrapper;


    /**
     * Set by startRecognize and cleared by stopRecognize and exit; preview, recognition, book-info
     * and download callbacks return early while it is false.
     */
    private boolean canRecognize;
    /**
     * True from the download's file-size callback until an error, unzip completion or unzip error;
     * while true, finger audio is not played.
     */
    private boolean mIsDownloading;
    /**
     * -1 means no book yet, so the first result counts as a new book unless setupBookId set it
     * first; also decides whether a download is foreground.
     */
    private int mCurBookId;
    /**
     * -1 means no page; reRecognize resets it so the next result of the same page is handled as a
     * new page again.
     */
    private int mCurPageId;
    private int mCurPageType;
    /**
     * Guards the compare-then-update of the current ids in onRecognizeSuccess.
     */
    private final Object lock = new Object();


    private VTAudioCtrl mVTAudioCtrl;

    /**
     * Only builds collaborators and wires mDownloadCallback into the downloader; nothing is
     * registered with the base SDK until startRecognize.
     */
    public VTRecognizeMgr(Context context) {
        this.mContext = context;
        this.mVTBaseSDKMgr = VTBaseSDKManager.getInstance();
        RealVTDownload realVTDownload = new RealVTDownload(context, mDownloadCallback);
        this.mVTDownloadMgr = new VTDownloadMgr(realVTDownload);
        this.mBookAudioWrapper = new BookAudioWrapper(context);
        this.mFingerAudioWrapper = new FingerAudioWrapper(context);
        this.canRecognize = false;
        this.mIsDownloading = false;
        this.mCurBookId = -1;
        this.mCurPageId = -1;

        this.mVTAudioCtrl = VTAudioCtrl.getInstance();
    }

    public void init() {
        mFingerAudioWrapper.init();
    }

    /**
     * Resets state without unregistering SDK callbacks or stopping downloads; stopRecognize does
     * those.
     */
    public void exit() {
        canRecognize = false;
        mCurBookId = -1;
        mCurPageId = -1;
    }

    /**
     * Registers callbacks before enabling the flag, cancels running downloads, then reRecognize
     * clears the page id so the page in view is handled as new.
     */
    public void startRecognize() {
        this.mVTBaseSDKMgr.setRecognizeCallback(this);
        this.mVTBaseSDKMgr.setFingerDetectCallback(this);
        this.canRecognize = true;
        this.mIsDownloading = false;
        this.mVTDownloadMgr.stopDownloadAll(true);
        reRecognize();                  // start recognize
    }

    /**
     * Keeps mCurBookId, so after a restart the same book goes through the new-page path rather
     * than a new book-info request.
     */
    public void stopRecognize() {
        this.mVTBaseSDKMgr.setRecognizeCallback(null);
        this.mVTBaseSDKMgr.setFingerDetectCallback(null);
        this.canRecognize = false;
        this.mIsDownloading = false;
        this.mVTDownloadMgr.stopDownloadAll(true);
    }

    /**
     * Only the page id is cleared, the book id is kept; e.g. book 7 page 3 becomes 7/-1, and a new
     * page-3 result plays its audio again.
     */
    public void reRecognize() {
        if (mCurPageId != -1) {
            mCurPageId = -1;
        }
        this.mVTBaseSDKMgr.reRecognize();
    }

    /**
     * Presetting the id makes the first result of this book fail isNewBook, so it takes the
     * new-page path and no book-info request is made.
     */
    public void setupBookId(int bookId) {
        mCurBookId = bookId;
        mVTBaseSDKMgr.setupBookId(bookId);
    }

    private boolean isCanRecognize() {
        return canRecognize;
    }

    //------------------------------ external callback ---------------------------------------------
    public void setRecognizeListener(IRecognizeListener recognizeListener) {
        this.mRecognizeListener = recognizeListener;
    }

    public void setDownloadListener(IDownloadListener listener) {
        this.mDownloadListener = listener;
    }

    public void setFingerDetectListener(IFingerDetectListener fingerDetectListener) {
        this.mFingerDetectListener = fingerDetectListener;
    }

    @Override
    public void onPreview(byte[] frameData) {
        if (canRecognize) {
            mVTBaseSDKMgr.recognizeFrame(frameData);
        }
    }


    //-------------------------------------- book recognize --------------------------------------------------------

    @Override
    public void onRecognizeSuccess(RecognizeEntity.BrsBean result, long elapsedTime) {
        // Results that arrive after stopRecognize or exit are dropped.
        if (!canRecognize) {
            return;
        }

        VTBRBookDataModel recognizeResult = new VTBRBookDataModel();
        recognizeResult.elapsedTime = elapsedTime;

        // Data without a page gives the listener an empty model holding only elapsedTime and
        // ignores its return value; a result without data is dropped silently.
        if (result.getData() != null && result.getData().getPage() == null) {
            LogUtil.i(TAG, "bad result");
            if (mRecognizeListener != null) {
                mRecognizeListener.onRecognizeSuccess(recognizeResult);
            }
            return;
        } else if (result.getData() == null) {
            return;
        }

        recognizeResult.bookId = result.getData().getPage().getBookId();
        recognizeResult.pageId = result.getData().getPage().getPageId();
        recognizeResult.pageType = result.getData().getPage().getType();
        recognizeResult.pagination = result.getData().getPage().getPagination();
        recognizeResult.physicalIndex = result.getData().getPage().getPhysicalIndex();
        recognizeResult.extraData = result.getData().getPage().getExtraData();
        recognizeResult.similarBooks = result.getData().getSimilarBooks();
        recognizeResult.bookInfo = result.getData().getBook();

        // An intercepting listener still has the ids recorded, so a later non-intercepted result
        // of the same page falls into the same-page branch and plays nothing.
        boolean isIntercepted = false;
        if (mRecognizeListener != null) {
            isIntercepted = mRecognizeListener.onRecognizeSuccess(recognizeResult);
        }
        LogUtil.d(TAG, "isIntercepted=" + isIntercepted);
        if (isIntercepted) {
            mCurBookId = recognizeResult.bookId;
            mCurPageId = recognizeResult.pageId;
            mCurPageType = recognizeResult.pageType;
            return;
        }

        synchronized (lock) {
            // When book info is missing it returns before the ids are stored, so the next result
            // is again treated as a new book.
            if (isNewBook(recognizeResult.bookId)) {
                LogUtil.i(TAG, "new book");
                if (recognizeResult.bookInfo == null) {
                    return;
                } else {
                    handleNewBook(recognizeResult.bookInfo.getSecurityId());
                    BehaviorTracker.getInstance().track(recognizeResult.bookId, recognizeResult.pageId, recognizeResult.pageType, 0);
                }
            } else if (isNewPage(recognizeResult.pageId)) {
                // Example: current book 7 page 3, result book 7 page 4 type 5 gives
                // handleNewPage(4, 5) and then stores 7/4.
                BehaviorTracker.getInstance().track(recognizeResult.bookId, recognizeResult.pageId, recognizeResult.pageType, 0);
                LogUtil.i(TAG, "new page");
                if (recognizeResult.pageType == PAGE_TYPE_FENGMIAN) { // 封面也要播放封面及其导读语音
                    if (recognizeResult.bookInfo != null) {
                        handleNewBook(recognizeResult.bookInfo.getSecurityId());
                    }
                } else {
                    handleNewPage(recognizeResult.pageId, recognizeResult.pageType);
                }
            } else {
                LogUtil.i(TAG, "same page");
            }

            // Stored after handling so the next result is compared against this one.
            mCurBookId = recognizeResult.bookId;
            mCurPageId = recognizeResult.pageId;
            mCurPageType = recognizeResult.pageType;
        }
    }

    @Override
    public void onRecognizeFail(int code, String errorMsg) {
        // Failures reach the listener only while recognition is enabled.
        LogUtil.d(TAG, "code=" + code + ", msg=" + errorMsg);
        if (!canRecognize) {
            return;
        }
        if (mRecognizeListener != null) {
            mRecognizeListener.onRecognizeFail(code, errorMsg);
        }
    }

    private boolean isNewBook(int bookId) {
        return mCurBookId != bookId;
    }

    private boolean isNewPage(int pageId) {
        return mCurPageId != pageId;
    }

    /**
     * Requests book info with this object as callback; the answer arrives in onGetBookSuccess or
     * onGetBookFail.
     */
    private void handleNewBook(String securityId) {
        if (!canRecognize) {
            return;
        }
        mVTBaseSDKMgr.getBookInfo(securityId, this);
    }

    private void handleNewPage(int pageId, int pageType) {
        LogUtil.d(TAG, "pageId=" + pageId + ", pageType=" + pageType);
        if (!canRecognize) {
            return;
        }
        mBookAudioWrapper.playPageAudio(pageId, pageType);
    }

    //------------------------------------- book recognize --------------------------------------------------------

    //----------------------------- finger detect callback --------------------------------------------------------
    private IFingerDetectListener mFingerDetectListener;

    @Override
    public void onFingerDetectSuccess(Point2f[] absolutePoint, Point2f[] relativePoint) {
        // Only the first point of each array is used.
        LogUtil.i(TAG, "absolutePoints[0]=" + absolutePoint[0]);
        LogUtil.i(TAG, "relativePoints[0]=" + relativePoint[0]);

        // Maps the first relative point onto frames of the current page; the result may be null.
        FingerAudioBean.PagesBean.FramesBean[] results = mFingerAudioWrapper.preparePlay(relativePoint[0].x, relativePoint[0].y, mCurPageId);
        boolean isIntercepted = false;
        if (mFingerDetectListener != null) {
            // A null lookup reaches the listener as two nulls; otherwise the parallel arrays hold
            // each frame's index and extra data in the same order.
            if (results == null) {
                isIntercepted = mFingerDetectListener.onFingerDetectSuccess(null, null);
            } else {
                int[] targetIds = new int[results.length];
                String[] extraDatas = new String[results.length];
                for (int i = 0; i < results.length; i++) {
                    targetIds[i] = results[i].getIndex();
                    extraDatas[i] = results[i].getExtraData();
                }

                isIntercepted = mFingerDetectListener.onFingerDetectSuccess(targetIds, extraDatas);
            }
        }
        // Checks run in order: listener interception, running download, global finger switch; any
        // one stops playback.
        if (isIntercepted) {
            return;
        }

        if (mIsDownloading) { // 正在下载时不播放手指语音
            return;
        }

        if (!VTBRConfigure.isFingerDdEnable()) {
            return;
        }

        // Only the first matched frame is played.
        if (results != null && results.length > 0) {
            mFingerAudioWrapper.playFingerAudio(results[0]);
        }
    }

    @Override
    public void onFingerDetectFail(int code, String errorMsg) {
        LogUtil.d(TAG, "code: " + code + "\tmsg:" + errorMsg);
        // Forwarded whether or not recognition is enabled.
        if (mFingerDetectListener != null) {
            mFingerDetectListener.onFingerDetectFail(code, errorMsg);
        }
    }
    //----------------------------- finger detect callback---------------------------------

    //----------------------------- get book info callback ---------------------------------
    @Override
    public void onGetBookFail(int errorCode, String errorMsg) {
        // Dropped once recognition is disabled, like the success path.
        if (!canRecognize) {
            return;
        }
        if (mRecognizeListener != null) {
            mRecognizeListener.onGetBookInfoFail(errorCode, errorMsg);
        }
    }

    @Override
    public void onGetBookSuccess(BookInfoEntity bookInfo) {
        // Loads finger config for mCurBookId, not for the id in bookInfo.
        if (!canRecognize) {
            return;
        }

        if (bookInfo == null) {
            return;
        }
        LogUtil.i(TAG, "bookInfo=" + bookInfo.getBookId() + ", " + bookInfo.getName());
        mFingerAudioWrapper.loadFingerAudioConfig(mCurBookId);
        // True means the resources must be downloaded; false lets the current page's audio play at
        // once.
        boolean isResUpdated = mBookAudioWrapper.checkBookAudioResUpdatable(bookInfo);

        boolean isIntercepted = false;
        if (mRecognizeListener != null) {
            isIntercepted = mRecognizeListener.onGetBookInfoSuccess(bookInfo.getBookId(), isResUpdated);
        }
        LogUtil.d(TAG, "isIntercepted=" + isIntercepted);
        if (isIntercepted) {
            return;
        }

        if (!isResUpdated) { // book need not download
            LogUtil.d(TAG, "book[" + bookInfo.getBookId() + "] don't need download");
            mBookAudioWrapper.playPageAudio(mCurPageId, mCurPageType);
            return;
        }

        // One task per book id; a second request while it runs is ignored.
        if (mVTDownloadMgr.hasCurrentTask(bookInfo.getBookId())) {
            LogUtil.w(TAG, "download task[" + bookInfo.getBookId() + "] has exist.");
            return;
        }

        String localPath = PathUtil.getAppFilesDirPath(mContext);
        long usableSpace = StorageUtils.getUsableSpace(localPath);
        LogUtil.d(TAG, "usableSpace=" + (usableSpace / (1024 * 1024)));
        // Files are sorted oldest first and the older half is deleted: 10 entries delete 5, a
        // single entry deletes none; space is not checked again and the download starts either
        // way.
        if (usableSpace < USABLESPACE) {
            LogUtil.w(TAG, "No enough storage");
            List<File> dirs = FileUtils.sortByTimeAscend(localPath);
            if (dirs != null && !dirs.isEmpty()) {
                for (int i = 0; i < dirs.size() / 2; i++) {
                    File file = dirs.get(i);
                    LogUtil.w(TAG, "deleteDir: " + file.getAbsolutePath());
                    FileUtils.deleteDir(file);
                }
            }
        }

        // download the book resources
        LogUtil.d(TAG, "url=" + bookInfo.getResourceDownloadURL());
        // The book id is the task id, which the callbacks compare with mCurBookId to report
        // foreground.
        mVTDownloadMgr.startDownload(bookInfo.getResourceDownloadURL(), AbstractVTDownload.TYPE_BOOK_RES, PathUtil.getDownloadDirPath(mContext), bookInfo.getBookId());
    }


    //--------------------------------book download listener-------------------------------------------
    private IDownloadListener mDownloadListener;
    private IRecognizeListener mRecognizeListener;

    /**
     * Every callback returns early while recognition is disabled; onComplete leaves mIsDownloading
     * set, which is cleared only when unzipping ends or an error occurs.
     */
    private AbstractVTDownload.IVTDownloadCallback mDownloadCallback = new AbstractVTDownload.IVTDownloadCallback() {
        @Override
        public void onStart(int id, int type) {
            if (!isCanRecognize()) return;
            if (mDownloadListener != null) mDownloadListener.onDownloadPrepare(id, isForeground(id));
        }

        @Override
        public void onFileSize(int id, long fileSize, int type) {
            if (!isCanRecognize()) return;

            mIsDownloading = true;
            if (mDownloadListener != null) mDownloadListener.onDownloadStart(id, isForeground(id));
        }

        @Override
        public void onProgress(int id, int percentComplete, int type) {
            if (!isCanRecognize()) return;
            if (mDownloadListener != null)
                mDownloadListener.onDownloading(percentComplete, id, isForeground(id));
        }

        @Override
        public void onComplete(int id, DownloaderInfo downloaderInfo, int type) {
            if (!isCanRecognize()) return;
            if (mDownloadListener != null) mDownloadListener.onDownloadEnd(id, isForeground(id));
        }

        @Override
        public void onError(int id, int errorCode, DownloaderInfo downloaderInfo, int type) {
            if (!isCanRecognize()) return;
            mIsDownloading = false;
            if (mDownloadListener != null) mDownloadListener.onDownloadFail(id, isForeground(id));
            // After a failed download the page id is cleared and recognition restarted, so the
            // same page is processed as new.
            reRecognize();
        }

        @Override
        public void onUnzipStart(int id, DownloaderInfo downloaderInfo, int type) {
            if (!isCanRecognize()) return;
            if (mDownloadListener != null) mDownloadListener.onUnzipStart(id, isForeground(id));
        }

        @Override
        public void onUnzipComplete(int id, DownloaderInfo info, int type) {
            if (!isCanRecognize()) return;
            mIsDownloading = false;
            if (mDownloadListener != null) mDownloadListener.onUnzipComplete(id, isForeground(id));
            // Reloads finger config for the current book, since the earlier load in
            // onGetBookSuccess came before this download.
            mFingerAudioWrapper.loadFingerAudioConfig(mCurBookId);
        }

        @Override
        public void onUnzipError(int id, String errorMsg, DownloaderInfo downloaderInfo, int type) {
            if (!isCanRecognize()) return;

            mIsDownloading = false;
            if (mDownloadListener != null)
                mDownloadListener.onUnzipError(id, errorMsg, isForeground(id));
        }
    };

    private boolean isForeground(int id) {
        // Foreground means the download belongs to the book currently recognized.
        return id == mCurBookId;
    }

    //---------------------------------book download listener--------------------------------

    public void downloadBookRes(String securityId) {
        // Goes through the book-info request, so nothing happens while recognition is disabled,
        // and a download starts only if resources are updatable and no listener intercepts.
        handleNewBook(securityId);
    }

    public boolean checkBookResExists(int bookId) {
        return mBookAudioWrapper.loadAudioConfig(bookId);
    }

    public boolean playPageAudio(int bookId, int pageId, int pageType){
        // Returns false when recognition is disabled or the book's audio config cannot be loaded;
        // true only means playback was requested.
        if (!canRecognize){
            return false;
        }
        if (!mBookAudioWrapper.loadAudioConfig(bookId)){
            return false;
        }
        mBookAudioWrapper.playPageAudio(pageId, pageType);
        return true;
    }
}
