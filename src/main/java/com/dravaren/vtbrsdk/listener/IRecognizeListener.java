package com.dravaren.vtbrsdk.listener;

import com.dravaren.vtbrsdk.model.VTBRBookDataModel;

/**
 * Recognition results. Returning true from a boolean method tells the SDK the caller handles the
 * result itself, so the SDK plays nothing for it.
 */
public interface IRecognizeListener {
    boolean onRecognizeSuccess(VTBRBookDataModel result);

    void onRecognizeFail(int errCode, String errMsg);

    /**
     * @param resUpdatable true when the book's resources must be downloaded (missing or older
     *                     than the server's)
     */
    boolean onGetBookInfoSuccess(int bookId, boolean resUpdatable);

    void onGetBookInfoFail(int errCode, String errMsg);
}
