/*
 * Holds four independent players for voice, background music, effects and view clicks, all bound
 * to one looper. It routes each request to the matching player. Bulk pause, resume and stop leave
 * the view-click player alone, and stopAllAudiosButBgm also keeps background music running. Only
 * the voice player gets a listener, and only its priority is exposed.
 */
package com.dravaren.vtbrsdk.audio;

import android.os.Looper;
import android.support.annotation.NonNull;

import com.dravaren.vtbrsdk.audio.base.AudioItem;
import com.dravaren.vtbrsdk.audio.base.IPlayerListener;

import java.util.List;

class AudioWrapper {

    private static final String TAG = AudioWrapper.class.getSimpleName();

    private VTAudioPlayer voicePlayer;
    private VTAudioPlayer bgmPlayer;
    private VTAudioPlayer effectPlayer;
    private VTAudioPlayer viewClickPlayer;

    AudioWrapper(Looper looper) {
        voicePlayer = new VTAudioPlayer(looper);
        bgmPlayer = new VTAudioPlayer(looper);
        effectPlayer = new VTAudioPlayer(looper);
        viewClickPlayer = new VTAudioPlayer(looper);
    }

    void setVoiceListener(IPlayerListener listener) {
        voicePlayer.setListener(listener);
    }

    synchronized void playBgmAudio(@NonNull List<AudioItem> audios) {
        bgmPlayer.playAudios(audios);
    }

    synchronized void playVoiceAudio(@NonNull List<AudioItem> audios) {
        voicePlayer.playAudios(audios);
    }

    synchronized void playEffectAudio(@NonNull List<AudioItem> audios) {
        effectPlayer.playAudios(audios);
    }

    synchronized void playViewClickAudio(@NonNull List<AudioItem> audios) {
        viewClickPlayer.playAudios(audios);
    }

    synchronized void pauseAllAudios() {
        bgmPlayer.pauseAudio();
        voicePlayer.pauseAudio();
        effectPlayer.pauseAudio();
    }

    synchronized void resumeAllAudios() {
        bgmPlayer.resumeAudio();
        voicePlayer.resumeAudio();
        effectPlayer.resumeAudio();
    }

    synchronized void stopAllAudios() {
        bgmPlayer.stopAudio();
        voicePlayer.stopAudio();
        effectPlayer.stopAudio();
    }

    synchronized void stopAllAudiosButBgm() {
        voicePlayer.stopAudio();
        effectPlayer.stopAudio();
    }

    synchronized void stopEffectAudio() {
        effectPlayer.stopAudio();
    }

    synchronized boolean isAllAudiosStopButBgm() {
        // True only when neither voice nor effect is playing. Background music and view clicks do
        // not count.
        return !voicePlayer.isPlaying() && !effectPlayer.isPlaying();
    }

    synchronized boolean isVoicePlayerStop() {
        return !voicePlayer.isPlaying();
    }

    /**
     * Not synchronized, unlike the methods around it. It returns the voice player's priority,
     * which is the last started item's priority, or 0 after a stop, an error or the end of its
     * list.
     */
    int getCurrentVoicePriority() {
        return voicePlayer.getPriority();
    }
}
