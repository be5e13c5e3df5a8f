package com.dravaren.vtbrsdk.listener;

import android.support.annotation.Nullable;

/**
 * Fingertip results. Both arrays are null when the finger is on no hot zone; returning true keeps
 * the SDK from playing the hot-zone audio.
 */
public interface IFingerDetectListener {
    boolean onFingerDetectSuccess(@Nullable int[] frameIndex, @Nullable String[] extraData);

    void onFingerDetectFail(int errCode, String errMsg);
}
