package com.solvevex.huiben.interfaces;

import java.io.File;

/**
 * FileDownLoad progress; every call comes on the main thread.
 */
public interface DownloadCallBack {
    void onProgress(int progress);

    void onCompleted(File file);

    void onError(String msg);
}
