/*
 * Loads a downloaded book's per-page audio configuration from JSON and turns it into page audio
 * playback requests. checkBookAudioResUpdatable checks the downloaded files for the unzip marker.
 * It then calls loadAudioConfig, which fills the shared page map, resource path and timestamp, and
 * compares that timestamp with the server's. playPageAudio reads the same shared state, so it
 * produces nothing until a load has succeeded. Each page's background music, effects and voices
 * are packed into one AudioConfig and handed to VTAudioCtrl.
 */
package com.dravaren.vtbrsdk.recognize;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.dravaren.basesdk.network.entity.BookInfoEntity;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.dravaren.vtbrsdk.audio.base.AudioConfig;
import com.dravaren.vtbrsdk.audio.base.AudioItem;
import com.dravaren.vtbrsdk.base.RealVTDownload;
import com.dravaren.vtbrsdk.model.AudioBean;
import com.dravaren.vtbrsdk.model.AudioBean.PagesBean;
import com.dravaren.vtbrsdk.utils.LogUtil;
import com.dravaren.vtbrsdk.utils.PathUtil;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

class BookAudioWrapper {
    private static final String TAG = BookAudioWrapper.class.getSimpleName();
    private Context mContext;

    /**
     * Set from PathUtil.getBookFilesPath on every successful load; every page audio path is built
     * as this prefix plus File.separator plus the configured file name.
     */
    private String mBookResPath;    // 书籍资源路径

    private int mCurBookId; // 当前加载的书籍ID

    /**
     * Taken from the config's own timestamp on a successful load, and stays 0 until one succeeds.
     */
    private long mCurResTimeStamp = 0;  // 当前书籍资源的时间戳

    // 书籍所有页面及对应的音频信息 （静态资源：背景音乐、音效、播放语音等）
    @Nullable
    private SparseArray<PagesBean> mBookAudios;

    // 封面的音效
    public final static AudioItem SYS_BR_EF_COVER = new AudioItem.Builder()
            .setFilePath("sys_br_ef_cover.mp3")
            .setType(AudioItem.TYPE_EFFECT)
            .setPriority(500)
            .build();

    BookAudioWrapper(Context ctx) {
        mContext = ctx;
    }

    /**
     * 校验音频资源是否需要更新
     *
     * @param bookInfo 服务器上的书籍信息
     * @return true, 需要更新; false, 不需要资源更新
     */
    boolean checkBookAudioResUpdatable(BookInfoEntity bookInfo) {
        // Answers false only when the book is downloaded, the unzip marker exists, the local
        // config loads, and the server timestamp is not newer; every other path answers true.
        int bookId = bookInfo.getBookId();
        String bookFilesPath = PathUtil.getBookFilesPath(mContext, bookId);

        // 已下载书籍
        if (bookFilesPath != null) {
            // 检查是否解压完成
            File unzipFile = new File(bookFilesPath, RealVTDownload.UNZIP_MARKER);
            if (!unzipFile.exists()) {
                return true;
            }


            // 本地音频资源加载成功才做判断
            if (loadAudioConfig(bookId)) {
                LogUtil.i(TAG, "serverTimestamp=" + bookInfo.getTimestamp() + ", localTimestamp=" + mCurResTimeStamp);
                return checkTimeStamp(bookInfo.getTimestamp(), mCurResTimeStamp);
            } else {
                return true;
            }
        }

        return true;
    }

    /**
     * 加载某本书的音频配置信息
     *
     * @param bookId 书ID
     * @return true:加载成功，false:加载失败
     */
    boolean loadAudioConfig(int bookId) {
        // The whole load runs under the lock on this object, so two loads cannot interleave their
        // writes to the book id, path, timestamp and map.
        synchronized(this) {
            String filePath = PathUtil.getBookAudioConfigPath(mContext, bookId);
            if (filePath == null) {
                LogUtil.e(TAG, "filePath is null");
                return false;
            }

            LogUtil.d(TAG, "filePath=" + filePath);
            File configFile = new File(filePath);
            if (!configFile.exists()) {
                LogUtil.e(TAG, "configFile isn't exist");
                return false;
            }

            mBookAudios = null; // a config that fails to load leaves no earlier book loaded
            AudioBean audioBean = null;
            // try-with-resources closes the reader even when parsing fails; both I/O and JSON
            // errors are caught and only logged, leaving audioBean null.
            try (JsonReader reader = new JsonReader(new FileReader(configFile))) {
                audioBean = new Gson().fromJson(reader, AudioBean.class);
            } catch (IOException | JsonParseException e) {
                e.printStackTrace();
                LogUtil.e(TAG, "exception: " + e.getMessage());
            }

            // The id, path and timestamp are replaced only when parsing produced a bean, so a
            // failed parse keeps the earlier values while the map stays null.
            if (audioBean != null) {
                mCurBookId = bookId;
                mBookResPath = PathUtil.getBookFilesPath(mContext, bookId);
                mCurResTimeStamp = audioBean.getTimestame();

                mBookAudios = new SparseArray<>();
                // SparseArray.put replaces an existing key, so if two pages share an id, the later
                // one in the config wins.
                for (AudioBean.PagesBean pagesBean : audioBean.getPages()) {
                    mBookAudios.put(pagesBean.getPageId(), pagesBean);
                }
            }

            // True exactly when this call parsed a config, because the map was cleared before
            // parsing.
            return mBookAudios != null;
        }
    }

    void playPageAudio(int pageId, int pageType) {
        LogUtil.d(TAG, "pageId=" + pageId + ", pageType=" + pageType);

        AudioConfig audioConfig = new AudioConfig();

        // With no config loaded, or no entry for pageId, the method returns before VTAudioCtrl is
        // called, so nothing plays.
        if (mBookAudios == null)
            return;

        PagesBean pagesBean = mBookAudios.get(pageId);
        if (pagesBean == null)
            return;

        // 背景音乐
        for (PagesBean.BgMusicBean bgMusicBean : pagesBean.getBgMusic()) {
            String bgFileName = bgMusicBean.getFileName();
            float startTime = bgMusicBean.getStartAt();

            // A loop value of 1 turns looping on and any other value turns it off; setBgmAudio is
            // called once for each configured entry.
            AudioItem bgmItem = new AudioItem.Builder()
                    .setFilePath(mBookResPath + File.separator + bgFileName)
                    .setLoop(bgMusicBean.getLoop() == 1)
                    .setStartTime(startTime)
                    .setLocal(false)
                    .setPriority(600)
                    .build();

            audioConfig.setBgmAudio(bgmItem);
        }

        // 页面音效
        for (PagesBean.EffectSoundBean effectSoundBean : pagesBean.getEffectSound()) {
            String efFileName = effectSoundBean.getFileName();
            float startTime = effectSoundBean.getStartAt();

            audioConfig.putEffectAudio(new AudioItem.Builder()
                    .setFilePath(mBookResPath + File.separator + efFileName)
                    .setLoop(effectSoundBean.getLoop() == 1)
                    .setStartTime(startTime)
                    .setLocal(false)
                    .setPriority(600)
                    .build());
        }

        // 封面页追加封面音效
        if (pageType == VTRecognizeMgr.PAGE_TYPE_FENGMIAN) {
            audioConfig.putEffectAudio(SYS_BR_EF_COVER);
        }

        // 播放语音
        for (PagesBean.VoiceBean voiceBean : pagesBean.getVoice()) {
            String voiceFile = voiceBean.getFileName();
            float startTime = voiceBean.getStartAt();

            audioConfig.putVoiceAudio(new AudioItem.Builder()
                    .setFilePath(mBookResPath + File.separator + voiceFile)
                    .setLoop(voiceBean.getLoop() == 1)
                    .setStartTime(startTime)
                    .setLocal(false)
                    .setPriority(600)
                    .setId(pageId)
                    .build());
        }

        audioConfig.priority = 600;

        VTAudioCtrl.getInstance().playPageAudio(audioConfig);
    }

    /**
     * 比较两个时间戳
     *
     * @param timestampLeft  时间戳1
     * @param timestampRight 时间戳2
     * @return true, 左边的时间戳比右边的时间戳大；false, 左边的时间戳不大于右边的时间戳
     */
    private boolean checkTimeStamp(long timestampLeft, long timestampRight) {
        // Strictly greater: a server value of 120 against a local 100 gives true, while 100
        // against 100 gives false.
        return timestampLeft > timestampRight;
    }
}
