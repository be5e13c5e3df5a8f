/*
 * Plays the book prompt when the hint is "book", at most once per 9 s: the flag is cleared on
 * play, and a delayed post on this handler restores it after 9000 ms. A null hint or any other
 * hint is ignored.
 */
package com.solvevex.huiben.audiotips;

import android.os.Handler;

import com.dravaren.basesdk.common.utils.LogUtil;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.solvevex.huiben.constant.SysAudioConstant;

public class BookPredictTips extends Handler {
    private static final String TAG = BookPredictTips.class.getSimpleName();

    private boolean actionFlag = true;

    public void actionBookPredict(String hint) {
        if (hint == null) {
            return;
        }
        if (hint.equals("book")) {
            if (!actionFlag) {
                return;
            }
            LogUtil.d(TAG, "action tips book");
            actionFlag = false;
            VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_BS_BOOK);
            postDelayed(() -> actionFlag = true, 9 * 1000);
        }
    }
}
