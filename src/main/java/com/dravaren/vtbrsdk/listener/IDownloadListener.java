package com.dravaren.vtbrsdk.listener;

/**
 * Book resource download and unzip, on the main thread. isForeground is true when the book is the
 * one being read.
 */
public interface IDownloadListener {
    void onDownloadPrepare(int bookId, boolean isForeground);

    void onDownloadStart(int bookId, boolean isForeground);

    void onDownloading(int progress, int bookId, boolean isForeground);

    void onDownloadEnd(int bookId, boolean isForeground);

    void onDownloadFail(int bookId, boolean isForeground);

    void onUnzipStart(int bookId, boolean isForeground);

    boolean onUnzipComplete(int bookId, boolean isForeground);

    void onUnzipError(int bookId, String errMsg, boolean isForeground);
}
