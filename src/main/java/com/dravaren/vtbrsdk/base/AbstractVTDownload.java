package com.dravaren.vtbrsdk.base;

import com.dravaren.vtbrsdk.download.DownloaderInfo;

/**
 * Fetches files for VTDownloadMgr. Type 1 is the app's apk (saved as update.apk), type 2 a book's
 * resource zip, unzipped into the book's folder once fetched.
 */
public abstract class AbstractVTDownload {
    public static final int TYPE_APK = 1;
    public static final int TYPE_BOOK_RES = 2;

    /**
     * Download events, on the main thread. id is the task id given to startDownload, type its
     * type. A stopped task reports nothing more.
     */
    public interface IVTDownloadCallback {
        void onStart(int id, int type);

        void onFileSize(int id, long fileSize, int type);

        void onProgress(int id, int percentComplete, int type);

        void onComplete(int id, DownloaderInfo downloaderInfo, int type);

        void onError(int id, int errorCode, DownloaderInfo downloaderInfo, int type);

        void onUnzipStart(int id, DownloaderInfo downloaderInfo, int type);

        void onUnzipComplete(int id, DownloaderInfo downloaderInfo, int type);

        void onUnzipError(int id, String errorMsg, DownloaderInfo downloaderInfo, int type);
    }

    public abstract void download(DownloaderInfo info);

    public abstract boolean isDownloading(int id);

    /**
     * Drops every task not yet running; with cancelRunning the running ones are cut off too.
     */
    public abstract void stopAll(boolean cancelRunning);

    public abstract void release();
}
