/*
 * Plays a list of timed audio items one at a time on top of BasePlayer, and times each item from
 * when the previous one started. playAudios replaces any existing queue and starts the first item.
 * Each completion then takes the next item, until the queue runs out and the listener gets
 * onComplete. The playing item's priority is kept so callers can refuse lower-priority voice. It
 * drops to 0 on stop, on error and at the end of the list. Changes to the queue happen under
 * audioQueueLock.
 */
package com.dravaren.vtbrsdk.audio;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dravaren.basesdk.common.LimitQueue;
import com.dravaren.vtbrsdk.audio.base.AudioItem;
import com.dravaren.vtbrsdk.audio.base.BasePlayer;
import com.dravaren.vtbrsdk.utils.LogUtil;

import java.util.List;

public class VTAudioPlayer extends BasePlayer {

    private static final String TAG = VTAudioPlayer.class.getSimpleName();

    private int mPriority;
    /**
     * This is the start time of the item most recently played, in the items' own time units before
     * scaling by PER_SECOND. The next item's delay is measured from it.
     */
    private float mLastAudioStartAt;
    @Nullable
    private LimitQueue<AudioItem> mAudios;
    private final Object audioQueueLock = new Object();
    private Handler mHandler;
    private int mAudioId;

    VTAudioPlayer(Looper looper) {
        if (mHandler == null) {
            mHandler = new Handler(looper);
        }
        mPriority = 0;
    }

    int getPriority() {
        return mPriority;
    }

    void playAudios(@NonNull List<AudioItem> audios) {
        LogUtil.d(TAG, "audios=" + audios);
        synchronized (audioQueueLock) {
            if (audios.isEmpty()) {
                LogUtil.e(TAG, "audios is empty");
                if (mListener != null) {
                    mListener.onError("", ERROR_AUDIOS_EMPTY, "audios is empty");
                }
                return;
            }

            mLastAudioStartAt = 0; // 表示添加新recordItem后，从头开始统计时间

            if (mAudios != null && mAudios.size() > 0) {
                mAudios.clear(); // 清空之前的audio，确保下面播放的是最新的一组audio
            }
            // Delayed plays from the old list are cancelled too.
            mHandler.removeCallbacksAndMessages(null); // the old list's delayed plays go too
            mAudios = new LimitQueue<>(10);
            mAudios.addAll(audios);
            // The first item plays at once if its start time is not positive. Otherwise it is
            // scheduled from the newly reset base of 0.
            preparePlay(mAudios.poll(), 0);
        }
    }

    private void preparePlay(AudioItem item, int delayed) {
        if (item == null) return;

        // Example: the previous item started at 2 and ran for a duration d, and the next item
        // starts at 5. The wait is then 3·PER_SECOND − d. If the previous item overran, the result
        // is negative, and Handler treats a negative delay as 0.
        long millis = (long) (item.getStartTime() * PER_SECOND - (delayed + (mLastAudioStartAt * PER_SECOND)));
        if (item.getStartTime() > 0) {
            // Items with a positive start time play after the delay. Any other item plays at once,
            // on the calling thread.
            mHandler.postDelayed(() -> playAudioTruly(item), millis);
        } else {
            playAudioTruly(item);
        }
    }

    private void playAudioTruly(AudioItem item) {
        // This start time is stored before playing so the next item's delay is measured from this
        // item.
        mLastAudioStartAt = item.getStartTime();
        mPriority = item.getPriority();
        mAudioId = item.getId();
        super.play(item.getFilePath(), item.isLoop(), item.isLocal());
    }

    void pauseAudio() {
        super.pause();
    }

    void resumeAudio() {
        super.resume();
    }

    void stopAudio() {
        super.stop();
        // Delayed plays still pending are removed, so a scheduled item cannot start after a stop.
        mHandler.removeCallbacksAndMessages(null);
        synchronized (audioQueueLock) {
            if (mAudios != null) {
                mAudios.clear();
            }
        }
        mPriority = 0;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        super.onPrepared(mp);
        if (mListener != null) {
            mListener.onPrepared(mUrl, mAudioId);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The finished item's duration becomes the delay offset passed to preparePlay for the next
        // item.
        int duration = mp.getDuration();
        super.onCompletion(mp);
        LogUtil.d(TAG, "mUrl="+mUrl+", duration="+duration);
        synchronized (audioQueueLock) {
            if (mAudios != null) {
                // An empty queue marks the end of the list. Priority is cleared and completion is
                // reported once, for the last item.
                if (mAudios.isEmpty()) {
                    mPriority = 0;
                    if (mListener != null) {
                        mListener.onComplete(mUrl, mAudioId);
                    }
                    return;
                }
                AudioItem item = mAudios.poll();
                if (item != null) {
                    preparePlay(item, duration);
                }
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        super.onError(mp, what, extra);
        mPriority = 0;
        if (mListener != null) {
            mListener.onError(mUrl, ERROR_MEDIA_ONERROR, "what="+what+", extra="+extra);
        }
        // Returning false tells MediaPlayer the error was not handled, so it also calls its
        // completion listener if one is set. When that listener is this object, the queue then
        // moves on to the next item.
        return false;
    }
}
