/*
 * Collects AudioItems for one playback request into four role lists (background music, voice,
 * effect, view-click) plus a priority. Each list stays null until its first add and is cleared and
 * nulled again by recycle, so readers must treat null as empty.
 */
package com.dravaren.vtbrsdk.audio.base;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * 语音、音效Audio配置
 */
public class AudioConfig{
    /** id */
    private long audioId = System.currentTimeMillis();
    /** 背景音乐配置 */
    public List<AudioItem> bgmItems = null;
    /** 语音配置 */
    public List<AudioItem> voiceItems = null;
    /** 音效配置 */
    public List<AudioItem> effectItems = null;
    /** 视图点击监听播放音效 */
    public List<AudioItem> viewClickItems = null;

    /** 播放优先级 */
    public int priority = 0;

    public AudioConfig(){}

    /**
     * Appends rather than replaces, so repeated calls accumulate several background items in
     * order.
     */
    public void setBgmAudio(AudioItem ai){
        if(bgmItems == null){
            bgmItems = new ArrayList<>();
        }
        bgmItems.add(ai);
    }

    public void putVoiceAudio(@NonNull AudioItem ai){
        if (voiceItems == null){
            voiceItems = new ArrayList<>();
        }
        voiceItems.add(ai);
    }

    public void putEffectAudio(@NonNull AudioItem ai){
        if (effectItems == null){
            effectItems = new ArrayList<>();
        }
        effectItems.add(ai);
    }

    public void putViewClickAudio(@NonNull AudioItem ai){
        if (viewClickItems == null){
            viewClickItems = new ArrayList<>();
        }
        viewClickItems.add(ai);
    }

    /**
     * Returns the object to its freshly built state apart from audioId, so it can be refilled
     * through the add methods.
     */
    public void recycle(){
        if (bgmItems != null){
            bgmItems.clear();
            bgmItems = null;
        }
        if (voiceItems != null){
            voiceItems.clear();
            voiceItems = null;
        }
        if (effectItems != null){
            effectItems.clear();
            effectItems = null;
        }
        if (viewClickItems != null){
            viewClickItems.clear();
            viewClickItems = null;
        }

        priority = 0;
    }

}
