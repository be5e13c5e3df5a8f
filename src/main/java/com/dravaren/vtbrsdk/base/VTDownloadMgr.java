package com.dravaren.vtbrsdk.base;

import com.dravaren.vtbrsdk.download.DownloaderInfo;
import com.dravaren.vtbrsdk.utils.LogUtil;

/**
 * Starts and stops download tasks, at most one per id.
 */
public class VTDownloadMgr {
    private static final String TAG = "VTDownloadMgr";
    private AbstractVTDownload mDownload;

    public VTDownloadMgr(RealVTDownload download) {
        mDownload = download;
    }

    /**
     * @param type 1: apk, 2: book resource zip
     * @param dir  folder the file is saved in
     * @param id   task id handed back in every callback (the book id; -1 for the apk)
     */
    public void startDownload(String url, int type, String dir, int id) {
        if (mDownload == null) {
            return;
        }
        if (hasCurrentTask(id)) {
            LogUtil.w(TAG, "task[" + id + "] is running");
            return;
        }
        mDownload.download(new DownloaderInfo(id, type, url, dir));
    }

    public boolean hasCurrentTask(int id) {
        return mDownload != null && mDownload.isDownloading(id);
    }

    public void stopDownloadAll(boolean cancelRunning) {
        if (mDownload != null) {
            mDownload.stopAll(cancelRunning);
        }
    }

    /**
     * Stops everything and lets go of the downloader; this manager does nothing afterwards.
     */
    public void onDetach() {
        if (mDownload != null) {
            mDownload.release();
            mDownload = null;
        }
    }
}
