package com.dravaren.vtbrsdk.listener;

/**
 * Voice start and end, on the thread that called VTAudioCtrl.init. type is
 * VTAudioCtrl.TYPE_SYS_AUDIO (1) or TYPE_PAGE_AUDIO (2); id is the AudioItem id.
 */
public interface IAudioStateListener {
    void onAudioStart(int type, int id);

    void onAudioComplete(int type, int id);
}
