package com.solvevex.huiben.audiotips;

import android.os.Handler;
import android.os.Message;

import com.dravaren.basesdk.network.base.HttpErrCode;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.dravaren.vtbrsdk.utils.LogUtil;
import com.solvevex.huiben.constant.SysAudioConstant;
import com.solvevex.huiben.utils.BaseCommonUtils;
import com.solvevex.huiben.utils.WeakNetwork;

/**
 * Schedules spoken prompts during recognition and maps network errors to audio. There are two
 * self-rescheduling loops, cover and page-turn, each ticking every 30 s and playing a random clip
 * from its set. Start resets the loop's count and queues the first tick; stop resets the count and
 * removes the pending tick. A tick plays and queues the next only while the count is below that
 * loop's maximum. netErrorTips stops both loops, then picks an error clip by return code.
 */
public class RecognizeAudioTips extends Handler {

    private static final String TAG = RecognizeAudioTips.class.getSimpleName();

    private static final int PER_SECOND = 1000;
    private static final int INTERVAL_ACTION_RECOGNIZE_ERR = 15 * PER_SECOND;
    private static final int MSG_SHOWCOVER_TIPS_START = 10;
    private static final int MSG_SHOWCOVER_TIPS_STOP = 11;
    private static final int MSG_SHOWCOVER_TIPS = 12;

    private static final int MSG_PAGETURN_TIPS_START = 110;
    private static final int MSG_PAGETURN_TIPS_STOP = 111;
    private static final int MSG_PAGETURN_TIPS = 112;

    private static final int SHOWCOVER_TIPS_INTERVAL = 30 * PER_SECOND;
    /**
     * Cover cap of 5: counts 0–4 play at 30, 60, 90, 120 and 150 s after start. The tick at 180 s
     * sees 5, plays nothing and queues no further tick.
     */
    private static final int SHOWCOVER_TIPS_MAX_COUNT = 5;
    private static final int PAGETURN_TIPS_INTERVAL = 30 * PER_SECOND;
    /**
     * With -1, the first tick compares 0 < -1, which is false, so no page-turn clip plays and the
     * loop ends at 30 s.
     */
    private static final int PAGETURN_TIPS_MAX_COUNT = -1;

    private long lastActionRecognizeErrTick = 0;
    private int mShowCoverTipsCount = 0;
    private int mPageTurnTipsCount = 0;

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case MSG_SHOWCOVER_TIPS_START:
                mShowCoverTipsCount = 0;
                removeMessages(MSG_SHOWCOVER_TIPS);
                sendEmptyMessageDelayed(MSG_SHOWCOVER_TIPS, SHOWCOVER_TIPS_INTERVAL);
                break;
            case MSG_SHOWCOVER_TIPS_STOP:
                mShowCoverTipsCount = 0;
                removeMessages(MSG_SHOWCOVER_TIPS);
                break;
            case MSG_SHOWCOVER_TIPS:
                LogUtil.i(TAG, "MSG_SHOWCOVER_TIPS-count=" + mShowCoverTipsCount);
                // The next tick is queued only inside playShowCoverTips, so once the cap is
                // reached the loop stops by itself.
                if (mShowCoverTipsCount < SHOWCOVER_TIPS_MAX_COUNT) {
                    playShowCoverTips();
                    mShowCoverTipsCount++;
                }
                break;
            case MSG_PAGETURN_TIPS_START:
                mPageTurnTipsCount = 0;
                removeMessages(MSG_PAGETURN_TIPS);
                sendEmptyMessageDelayed(MSG_PAGETURN_TIPS, PAGETURN_TIPS_INTERVAL);
                break;
            case MSG_PAGETURN_TIPS_STOP:
                mPageTurnTipsCount = 0;
                removeMessages(MSG_PAGETURN_TIPS);
                break;
            case MSG_PAGETURN_TIPS:
                LogUtil.i(TAG, "MSG_PAGETURN_TIPS-count=" + mPageTurnTipsCount);
                if (mPageTurnTipsCount < PAGETURN_TIPS_MAX_COUNT) {
                    playPageTurnTips();
                    mPageTurnTipsCount++;
                }
                break;

            default:
                break;
        }
    }

    private void playShowCoverTips() {
        // The next tick is queued before the clip plays.
        sendEmptyMessageDelayed(MSG_SHOWCOVER_TIPS, SHOWCOVER_TIPS_INTERVAL);
        int index = BaseCommonUtils.makeRandom(SysAudioConstant.SYS_BR_SHOWCOVER_TIPS.length);
        VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_BR_SHOWCOVER_TIPS[index]);
    }

    private void playPageTurnTips() {
        // The next page-turn tick is queued here too, so this loop continues only while its count
        // stays below the cap.
        sendEmptyMessageDelayed(MSG_PAGETURN_TIPS, PAGETURN_TIPS_INTERVAL);
        int index = BaseCommonUtils.makeRandom(SysAudioConstant.SYS_BR_PAGETURN_TIPS.length);
        VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_BR_PAGETURN_TIPS[index]);
    }

    public void startShowCoverTips() {
        sendEmptyMessage(MSG_SHOWCOVER_TIPS_START);
    }

    public void stopShowCoverTips() {
        sendEmptyMessage(MSG_SHOWCOVER_TIPS_STOP);
    }

    public void startPageTurnTips() {
        sendEmptyMessage(MSG_PAGETURN_TIPS_START);
    }

    public void stopPageTurnTips() {
        sendEmptyMessage(MSG_PAGETURN_TIPS_STOP);
    }

    /**
     * Both stops are posted, so any pending ticks are removed when those messages are handled, not
     * synchronously.
     */
    public void stopAllTips() {
        stopPageTurnTips();
        stopShowCoverTips();
    }

    public boolean netErrorTips(int ret, String msg) {
        LogUtil.w(TAG, "code=" + ret + ", msg=" + msg);
        // Stopping first leaves no cover or page-turn prompt queued after a network error.
        stopAllTips();

        return actionNetErrTips(ret, msg);
    }

    public boolean actionNetErrTips(int ret, String msg) {
        // CONNECT_TIMEOUT and READ_TIMEOUT count as timeouts and return WeakNetwork's result. Other
        // HTTP errors play nothing and return false. Any other code plays the connect-failed audio
        // and returns true.
        if (ret == HttpErrCode.READ_TIMEOUT || ret == HttpErrCode.CONNECT_TIMEOUT) {//网络超时
            return WeakNetwork.playNetTimeOutAudio();
        } else if (HttpErrCode.isHttpErr(ret)) {
            return false;
        }
        // Any code that is neither a timeout nor recognized by isHttpErr reaches here.
        VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_HTTPERROR_CONNECTFAILED);
        return true;
    }
}
