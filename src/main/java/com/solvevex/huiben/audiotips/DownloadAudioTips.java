package com.solvevex.huiben.audiotips;

import android.os.Handler;
import android.os.Message;

import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.dravaren.vtbrsdk.utils.LogUtil;
import com.solvevex.huiben.constant.SysAudioConstant;
import com.solvevex.huiben.utils.BaseCommonUtils;

/**
 * Plays a random reminder clip every 15 s while an app package download or a content download
 * runs. The two downloads have separate loops, keyed by ids 1–4 and 101–105. Public methods post
 * start, state-update or stop messages to this handler. The first reminder comes 15 s after start,
 * not at once. The package loop always speaks, while the content loop speaks only when the last
 * reported state was foreground.
 */
public class DownloadAudioTips extends Handler {
    private static final String TAG = DownloadAudioTips.class.getSimpleName();

    private static final int PER_SECOND = 1000;
    private static final int MSG_APK_DOWNLOAD_START = 1;
    private static final int MSG_APK_DOWNLOAD_END = 2;
    private static final int MSG_APK_DOWNLOAD_ERROR = 3;
    private static final int MSG_APK_DOWNLOADING_TIPS_LOOP = 4;

    private static final int MSG_RES_DOWNLOAD_START = 101;
    private static final int MSG_RES_DOWNLOADING = 102;
    private static final int MSG_RES_DOWNLOAD_END = 103;
    private static final int MSG_RES_DOWNLOAD_ERROR = 104;
    private static final int MSG_RES_DOWNLOADING_TIPS_LOOP = 105;

    private static final int INTERVAL_DOWNLOADING = 15 * PER_SECOND;

    /**
     * Last foreground state reported by a content start or update message; read only by the
     * content loop.
     */
    private boolean isForeground = false;

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_APK_DOWNLOAD_START:
                removeMessages(MSG_APK_DOWNLOADING_TIPS_LOOP);
                // The first package reminder fires after INTERVAL_DOWNLOADING (15000 ms).
                sendEmptyMessageDelayed(MSG_APK_DOWNLOADING_TIPS_LOOP, INTERVAL_DOWNLOADING);
                break;
            case MSG_APK_DOWNLOADING_TIPS_LOOP:
                // The result is used directly as an array index, so it must fall within the tips
                // array.
                int index = BaseCommonUtils.makeRandom(SysAudioConstant.SYS_APK_DOWNLOAD_TIPS.length);
                VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_APK_DOWNLOAD_TIPS[index]);

                sendEmptyMessageDelayed(MSG_APK_DOWNLOADING_TIPS_LOOP, INTERVAL_DOWNLOADING);
                break;
            case MSG_APK_DOWNLOAD_END:
            // End and error are handled the same way; both just cancel the package loop.
            case MSG_APK_DOWNLOAD_ERROR:
                removeMessages(MSG_APK_DOWNLOADING_TIPS_LOOP);
                break;

            case MSG_RES_DOWNLOAD_START:
                // arg1 carries the flag as encoded by sendMsg: 1 means foreground.
                isForeground = msg.arg1 == 1;
                removeMessages(MSG_RES_DOWNLOADING_TIPS_LOOP);
                sendEmptyMessageDelayed(MSG_RES_DOWNLOADING_TIPS_LOOP, INTERVAL_DOWNLOADING);
                break;
            case MSG_RES_DOWNLOADING:
                isForeground = msg.arg1 == 1;
                break;
            case MSG_RES_DOWNLOADING_TIPS_LOOP:
                LogUtil.d(TAG, "MSG_RES_DOWNLOADING_TIPS_LOOP-isForeground=" + isForeground);
                if (isForeground) {
                    index = BaseCommonUtils.makeRandom(SysAudioConstant.SYS_RES_DOWNLOAD_TIPS.length);
                    VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_RES_DOWNLOAD_TIPS[index]);
                }
                // The loop reschedules even when silent, so a later update to foreground resumes
                // speech at the next tick without a restart.
                sendEmptyMessageDelayed(MSG_RES_DOWNLOADING_TIPS_LOOP, INTERVAL_DOWNLOADING);
                break;
            case MSG_RES_DOWNLOAD_END:
            case MSG_RES_DOWNLOAD_ERROR:
                removeMessages(MSG_RES_DOWNLOADING_TIPS_LOOP);
                break;
            default:
                break;
        }
    }

    /**
     * 开始下载Apk提示语
     */
    public void startDownloadApkTips() {
        sendEmptyMessage(MSG_APK_DOWNLOAD_START);
    }

    /**
     * 停止下载APK提示语
     */
    public void stopDownloadApkTips() {
        sendEmptyMessage(MSG_APK_DOWNLOAD_END);
    }

    /**
     * 开始下载绘本提示语
     *
     * @param isForeground
     */
    public void startDownloadResTips(boolean isForeground) {
        sendMsg(MSG_RES_DOWNLOAD_START, isForeground);
    }

    /**
     * 下载中，更新前后台状态
     *
     * @param isForeground
     */
    public void updateDownloadResState(boolean isForeground) {
        sendMsg(MSG_RES_DOWNLOADING, isForeground);
    }

    /**
     * 结束下载绘本提示语
     */
    public void stopDownloadResTips() {

        // The end message's handler never reads arg1, so the flag passed has no effect.
        sendMsg(MSG_RES_DOWNLOAD_END, true);
    }

    private void sendMsg(int msgId, boolean isForeground) {
        Message msg = new Message();
        msg.what = msgId;
        // The boolean is packed into arg1, with true as 1 and false as 0, since Message has no
        // boolean field.
        msg.arg1 = isForeground ? 1 : 0;
        sendMessage(msg);
    }


}
