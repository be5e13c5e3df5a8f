/*
 * Runs all SDK audio on one background handler thread and reports voice start and completion to
 * registered listeners on the thread that called init. init creates the thread, the handlers and
 * the AudioWrapper, and exit stops playback and drops them. Each request becomes an AudioConfig
 * sorted by channel. Voice is admitted only if its priority is at least the current voice
 * priority, and each channel's list is then posted to the audio thread. One shared inner listener
 * records whether the latest request was system or page audio, and that type is stamped on the
 * callbacks.
 */
package com.dravaren.vtbrsdk.audio;

import android.os.Handler;
import android.os.HandlerThread;

import com.dravaren.vtbrsdk.audio.base.AudioConfig;
import com.dravaren.vtbrsdk.audio.base.AudioItem;
import com.dravaren.vtbrsdk.audio.base.IPlayerListener;
import com.dravaren.vtbrsdk.listener.IAudioStateListener;
import com.dravaren.vtbrsdk.utils.BehaviorTracker;
import com.dravaren.vtbrsdk.utils.LogUtil;

import java.util.ArrayList;

public class VTAudioCtrl {

    private static final String TAG = VTAudioCtrl.class.getSimpleName();

    public static final int TYPE_SYS_AUDIO = 1;
    public static final int TYPE_PAGE_AUDIO = 2;

    private AudioWrapper mAudioWrapper;
    private Handler mAudioHandler;
    private Handler mMainUiHandler;
    private HandlerThread mHandlerThread;
    private AudioInnerListener mAudioListener;
    /**
     * Read from main-handler runnables and cleared by exit. Duplicates are kept, so a listener
     * registered twice is notified twice.
     */
    private ArrayList<IAudioStateListener> mAudioListeners = new ArrayList<>(10);

    private VTAudioCtrl() {
    }

    public static VTAudioCtrl getInstance() {
        return SingletonHolder.sInstance;
    }

    public void init() {
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();

        mAudioWrapper = new AudioWrapper(mHandlerThread.getLooper());
        mAudioHandler = new Handler(mHandlerThread.getLooper());
        // new Handler() binds to the looper of the calling thread, so init must run on a thread
        // that has a looper. Listener callbacks are delivered on that thread.
        mMainUiHandler = new Handler();

        mAudioListener = new AudioInnerListener();
        mAudioWrapper.setVoiceListener(mAudioListener);
    }

    public void exit() {
        // This stops playback directly on the calling thread, before the handlers and the wrapper
        // are dropped.
        mAudioWrapper.stopAllAudios();

        mAudioWrapper.setVoiceListener(null);
        mAudioListeners.clear();

        mAudioWrapper = null;

        // Pending runnables read the mAudioWrapper field when they run. They are removed here so
        // that none of them runs after the field has been cleared.
        mAudioHandler.removeCallbacksAndMessages(null);
        mAudioHandler = null;

        mMainUiHandler.removeCallbacksAndMessages(null);
        mMainUiHandler = null;

        mHandlerThread.quit();
        mHandlerThread = null;
    }

    public void registerAudioStateListener(IAudioStateListener listener) {
        mAudioListeners.add(listener);
    }

    public void playSysAudio(AudioItem item) {
        LogUtil.i(TAG, "audio: " + item);
        AudioConfig config = new AudioConfig();

        // 0: voice, 1: bgm, 2: effect, 3: view click
        switch (item.getType()) {
            case AudioItem.TYPE_VOICE:
                // Example: if the current voice priority is 5, an item with priority 3 is rejected
                // and nothing plays. An item with priority 5 passes, because equal priority is
                // allowed.
                if (!checkPriority(item.getPriority())) {
                    LogUtil.w(TAG, "priority is bellow current priority, can't play");
                    return;
                }
                config.putVoiceAudio(item);
                break;
            case AudioItem.TYPE_BGM:
                config.setBgmAudio(item);
                break;
            case AudioItem.TYPE_EFFECT:
                config.putEffectAudio(item);
                break;
            case AudioItem.TYPE_VIEW_CLICK:
                config.putViewClickAudio(item);
                break;
        }
        // The type is set when the request is made, not when the audio starts. Callbacks for a
        // voice item that is still playing from an earlier request will therefore carry this new
        // type.
        mAudioListener.setType(TYPE_SYS_AUDIO);
        playAudioConfig(config);
    }

    public void playSysAudios(AudioItem[] audios) {
        // An empty array does nothing.
        if (audios.length == 0)
            return;

        LogUtil.i(TAG, "audios[0]: " + (audios[0]));
        AudioConfig config = new AudioConfig();

        for (AudioItem item : audios) {
            switch (item.getType()) {
                case AudioItem.TYPE_VOICE:
                    // A single voice item below the current priority abandons the whole batch,
                    // including any music or effect items already collected.
                    if (!checkPriority(item.getPriority())) {
                        LogUtil.w(TAG, "priority bellow current priority, can't play");
                        return;
                    }
                    config.putVoiceAudio(item);
                    break;
                case AudioItem.TYPE_BGM:
                    config.setBgmAudio(item);
                    break;
                case AudioItem.TYPE_EFFECT:
                    config.putEffectAudio(item);
                    break;
            }
        }
        mAudioListener.setType(TYPE_SYS_AUDIO);
        playAudioConfig(config);
    }

    synchronized public void playPageAudio(AudioConfig config) {
        // A page configuration is checked once, using its own priority field, rather than item by
        // item.
        if (!checkPriority(config.priority)) {
            LogUtil.w(TAG, "priority bellow current priority, can't play");
            return;
        }
        // This clears queued posts and queues a stop. The plays posted below join the queue after
        // that stop, so the audio thread stops the old audio before starting the new.
        stopAllAudios(); /* 书籍音频需停止所有音频 */
        mAudioListener.setType(TYPE_PAGE_AUDIO);
        playAudioConfig(config);
    }

    public void stopAllAudios() {
        if (isAvailable()) {
            // Queued plays that have not run yet are dropped, so they cannot start after the stop.
            mAudioHandler.removeCallbacksAndMessages(null);
            mAudioHandler.post(() -> mAudioWrapper.stopAllAudios());
        }
    }

    public void pauseAllAudios() {
        // Pause and resume check nothing, so they need init to have run and exit not to have run.
        mAudioHandler.post(() -> mAudioWrapper.pauseAllAudios());
    }

    public void resumeAllAudios() {
        mAudioHandler.post(() -> mAudioWrapper.resumeAllAudios());
    }

    public boolean isVoiceStop() {
        if (mAudioWrapper != null) {
            return mAudioWrapper.isVoicePlayerStop();
        }
        // When audio is not initialised this returns false, which means "not known to be stopped".
        return false;
    }

    public boolean isAllStopButBgm() {
        if (mAudioWrapper != null) {
            return mAudioWrapper.isAllAudiosStopButBgm();
        }
        return false;
    }

    private boolean isAvailable() {
        return mAudioHandler != null && mAudioWrapper != null;
    }

    private boolean checkPriority(int priority) {
        LogUtil.i(TAG, "priority=" + priority
                + ", curPriority=" + mAudioWrapper.getCurrentVoicePriority());
        // The current value comes from the voice player only, so music and effect priorities never
        // block a request.
        return priority >= mAudioWrapper.getCurrentVoicePriority();
    }

    private void playAudioConfig(final AudioConfig config) {
        if (config == null)
            return;

        if (!isAvailable())
            return;

        // Each non-null channel list is posted as its own runnable, in the order voice, music,
        // effect, view click. All of them run one after another on the single audio thread.
        if (config.voiceItems != null) {
            mAudioHandler.post(() -> mAudioWrapper.playVoiceAudio(config.voiceItems));
        }

        if (config.bgmItems != null) {
            mAudioHandler.post(() -> mAudioWrapper.playBgmAudio(config.bgmItems));
        }

        if (config.effectItems != null) {
            mAudioHandler.post(() -> mAudioWrapper.playEffectAudio(config.effectItems));
        }

        if (config.viewClickItems != null) {
            mAudioHandler.post(() -> mAudioWrapper.playViewClickAudio(config.viewClickItems));
        }
    }

    public static class SingletonHolder {
        private static final VTAudioCtrl sInstance = new VTAudioCtrl();
    }

    private class AudioInnerListener implements IPlayerListener {

        /**
         * Starts as system audio until a request sets the type.
         */
        private int type = TYPE_SYS_AUDIO;

        public void setType(int type) {
            this.type = type;
        }

        @Override
        public void onPrepared(String url, final int audioId) {
            if (type == TYPE_PAGE_AUDIO) {
                BehaviorTracker.getInstance().startPageAudio(audioId);
            }
            // The type as it is now: a listener may play audio, changing the field, before the
            // listeners after it are told.
            final int audioType = type;
            // Listeners run on the init thread. The loop reads the size on every pass, and the
            // catch ends it quietly if exit clears the list part way through.
            mMainUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (int i = 0; i < mAudioListeners.size(); i++) {
                            mAudioListeners.get(i).onAudioStart(audioType, audioId);
                        }
                    } catch (IndexOutOfBoundsException idx) {
                    }
                }
            });
        }

        @Override
        public void onComplete(String url, final int audioId) {
            if (type == TYPE_PAGE_AUDIO) {
                // Only page audio has its start and stop recorded by the behaviour tracker.
                BehaviorTracker.getInstance().stopPageAudio(audioId);
            }
            final int audioType = type;
            mMainUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (int i = 0; i < mAudioListeners.size(); i++) {
                            mAudioListeners.get(i).onAudioComplete(audioType, audioId);
                        }
                    } catch (IndexOutOfBoundsException idx) {
                    }
                }
            });
        }

        @Override
        public void onError(String url, int ret, String err) {

        }
    }
}
