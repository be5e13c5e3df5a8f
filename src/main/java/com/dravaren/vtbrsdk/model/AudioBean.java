package com.dravaren.vtbrsdk.model;

import java.util.Collections;
import java.util.List;

/**
 * A book's page audio config (audio.json in its resource zip): per page the background music,
 * effects and voices with their start times in seconds.
 */
public class AudioBean {
    private long timestamp;
    private List<PagesBean> pages;

    public long getTimestame() {
        return timestamp;
    }

    public List<PagesBean> getPages() {
        return pages != null ? pages : Collections.<PagesBean>emptyList();
    }

    public static class PagesBean {
        private int pageId;
        private List<BgMusicBean> bgMusic;
        private List<EffectSoundBean> effectSound;
        private List<VoiceBean> voice;

        public int getPageId() {
            return pageId;
        }

        public List<BgMusicBean> getBgMusic() {
            return bgMusic != null ? bgMusic : Collections.<BgMusicBean>emptyList();
        }

        public List<EffectSoundBean> getEffectSound() {
            return effectSound != null ? effectSound : Collections.<EffectSoundBean>emptyList();
        }

        public List<VoiceBean> getVoice() {
            return voice != null ? voice : Collections.<VoiceBean>emptyList();
        }

        /** One sound: file name in the book folder, start time in seconds, loop 1 = repeat. */
        public static class SoundBean {
            private String fileName;
            private float startAt;
            private int loop;

            public String getFileName() {
                return fileName;
            }

            public float getStartAt() {
                return startAt;
            }

            public int getLoop() {
                return loop;
            }
        }

        public static class BgMusicBean extends SoundBean {
        }

        public static class EffectSoundBean extends SoundBean {
        }

        public static class VoiceBean extends SoundBean {
        }
    }
}
