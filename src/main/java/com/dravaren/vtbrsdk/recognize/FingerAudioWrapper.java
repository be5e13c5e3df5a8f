/*
 * Drives finger reading, in which a touch point on a page is matched to configured hot zones and
 * that zone's audio is played. loadFingerAudioConfig parses a per-book JSON file into a map from
 * page id to frame list, and checkFingerAudioResUpdatable uses that load to compare timestamps.
 * preparePlay flattens a page's zone outlines and asks VTBaseSDKManager which zones contain the
 * point. playFingerAudio then either plays a short system cue first or goes straight to the zone
 * audio. When the hot-zone cue finishes, onAudioComplete starts the zone audio, which is why init
 * must register this object with VTAudioCtrl before playback.
 */
package com.dravaren.vtbrsdk.recognize;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.dravaren.basesdk.VTBaseSDKManager;
import com.dravaren.basesdk.network.entity.BookInfoEntity;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.dravaren.vtbrsdk.audio.base.AudioConfig;
import com.dravaren.vtbrsdk.audio.base.AudioItem;
import com.dravaren.vtbrsdk.base.RealVTDownload;
import com.dravaren.vtbrsdk.listener.IAudioStateListener;
import com.dravaren.vtbrsdk.model.FingerAudioBean;
import com.dravaren.vtbrsdk.model.FingerAudioBean.PagesBean;
import com.dravaren.vtbrsdk.model.FingerAudioBean.PagesBean.FramesBean;
import com.dravaren.vtbrsdk.model.FingerAudioBean.PagesBean.FramesBean.PositionBean;
import com.dravaren.vtbrsdk.model.FingerAudioBean.Shape;
import com.dravaren.vtbrsdk.utils.LogUtil;
import com.dravaren.vtbrsdk.utils.PathUtil;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

class FingerAudioWrapper implements IAudioStateListener {

    private static final String TAG = FingerAudioWrapper.class.getSimpleName();
    /**
     * Effect kinds passed to playFingerEffect: a cue for touching a zone, and a cue for touching
     * outside any zone.
     */
    private static final int TYPE_EFFECT_HOT_ZONE = 1;
    private static final int TYPE_EFFECT_NONE_HOT_ZONE = 2;

    /**
     * This cue carries an id so onAudioComplete can recognise when it has finished; the no-zone
     * cue below has no id and triggers nothing on completion.
     */
    public static final AudioItem SYS_FINGER_HOTZONE_EF =
            new AudioItem.Builder()
                    .setFilePath("sys_finger_hotzone_ef.mp3")
                    .setPriority(600)
                    .setId(FingerAudioWrapper.ID_SYS_EF_HOTZONE_FINGER_AUDIO).build();

    public static final AudioItem SYS_FINGER_NONEHOTZONE_EF =
            new AudioItem.Builder()
                    .setFilePath("sys_finger_nonehotzone_ef.mp3")
                    .setType(AudioItem.TYPE_EFFECT)
                    .setPriority(600)
                    .build();

    /**
     * 指尖阅读热区系统音效的ID
     */
    private static final int ID_SYS_EF_HOTZONE_FINGER_AUDIO = 0x10001;
    private Context mContext;

    private String mBookResPath;    // 书籍资源路径

    private int mCurBookId; // 当前加载的书籍ID

    private long mCurResTimeStamp = 0;  // 当前书籍资源的时间戳

    private Handler mHandler;

    @Nullable
    private SparseArray<List<FramesBean>> mFingerAudios;

    /**
     * Shared by both cue kinds, so any cue suppresses every other cue for the next 1000 ms.
     */
    private long mLastFingerEffectTick = 0; // 上一次播放指尖阅读音效的时刻

    /**
     * The frame whose audio is pending or playing; onAudioComplete reads it to know which audio
     * follows the cue.
     */
    private FramesBean mCurFrameData;


    FingerAudioWrapper(Context ctx) {
        mContext = ctx;
        mHandler = new Handler();
    }

    /**
     * Without this registration, the hot-zone cue plays but onAudioComplete never fires, so the
     * zone's own audio never follows it.
     */
    void init() {
        // 注册音效辅助工具类的音效监听
        VTAudioCtrl.getInstance().registerAudioStateListener(this);
    }

    /**
     * Same decision as for book audio: false only when the book is downloaded, unzipped, has a
     * loadable finger config and the server timestamp is not newer; the successful load also
     * becomes the active finger data.
     */
    boolean checkFingerAudioResUpdatable(BookInfoEntity bookInfo) {
        int bookId = bookInfo.getBookId();
        String bookFilesPath = PathUtil.getBookFilesPath(mContext, bookId);

        // 已下载书籍
        if (bookFilesPath != null) {
            // 检查是否解压完成
            File unzipFile = new File(bookFilesPath, RealVTDownload.UNZIP_MARKER);
            if (!unzipFile.exists()) {
                return true;
            }

            // 本地指尖阅读音频资源加载成功才做判断
            if (loadFingerAudioConfig(bookId)) {
                LogUtil.i(TAG, "serverTimestamp=" + bookInfo.getTimestamp() + ", localTimestamp=" + mCurResTimeStamp);
                return checkTimeStamp(bookInfo.getTimestamp(), mCurResTimeStamp);
            } else {
                return true;
            }
        }

        return true;
    }

    boolean loadFingerAudioConfig(int bookId) {
        String configPath = PathUtil.getFingerAudioConfigPath(mContext, bookId);
        if (configPath == null)
            return false;

        File configFile = new File(configPath);
        if (!configFile.exists())
            return false;

        LogUtil.d(TAG, "finger json path: " + configFile.getAbsolutePath());
        mFingerAudios = null; // a config that fails to load leaves no earlier book's frames
        FingerAudioBean fingerAudioBean = null;
        try (JsonReader reader = new JsonReader(new FileReader(configFile))) {
            fingerAudioBean = new Gson().fromJson(reader, FingerAudioBean.class);
        } catch (IOException | JsonParseException e) {
            e.printStackTrace();
            LogUtil.e(TAG, "exception: " + e.getMessage());
        }

        if (fingerAudioBean != null) {
            mCurBookId = bookId;
            mBookResPath = PathUtil.getBookFilesPath(mContext, bookId);
            mCurResTimeStamp = fingerAudioBean.getTimestamp();

            mFingerAudios = new SparseArray<>();
            for (PagesBean pagesBean : fingerAudioBean.getPages()) {
                // Each page id maps to its frame list; a later page with the same id replaces the
                // earlier one.
                mFingerAudios.put(pagesBean.getPageId(), pagesBean.getFrames());
            }
        }

        return mFingerAudios != null;
    }

    @Nullable
    FramesBean[] preparePlay(float x, float y, int pageId) {
        LogUtil.d(TAG, "x=" + x + ", y=" + y + ", pageId=" + pageId);

        if (mFingerAudios == null)
            return null;

        List<FramesBean> framesBeans = mFingerAudios.get(pageId);
        if (framesBeans == null)
            return null;

        // This becomes null when any frame lacks a position or shape points, and
        // getAvailableFDFrameIDs then returns an empty array, so the whole page matches nothing.
        PointFrame pointFrame = getPointFrame(framesBeans);

        int[] index = getAvailableFDFrameIDs(pointFrame, x, y);
        if (index == null)
            return null;

        LogUtil.d(TAG, "index.length=" + index.length);
        FramesBean[] matchedFrames = new FramesBean[index.length];

        // The returned indexes point into framesBeans. setIndex writes onto the bean stored in the
        // map, so the stamped index stays on it after this call.
        for (int i = 0; i < index.length; i++) {
            matchedFrames[i] = framesBeans.get(index[i]);
            matchedFrames[i].setIndex(index[i]);
        }

        return matchedFrames;
    }

    @Nullable
    private PointFrame getPointFrame(List<FramesBean> frames) {
        if (frames == null || frames.size() == 0)
            return null;

        PointFrame pointFrame = new PointFrame();
        float[][] geometry = new float[frames.size()][];
        int[] shapeType = new int[frames.size()];

        for (int i = 0; i < frames.size(); i++) {

            PositionBean position = frames.get(i).getPosition();
            if (position == null) {
                return null;
            }

            List<Shape> shapes = position.getShape();
            if (shapes == null || shapes.size() == 0) {
                return null;
            }

            // Points are interleaved as x then y: a triangle with points (1,2), (3,4), (5,6)
            // becomes [1,2,3,4,5,6].
            geometry[i] = new float[shapes.size() * 2];
            for (int j = 0; j < shapes.size(); j++) {
                geometry[i][j * 2] = shapes.get(j).getX();
                geometry[i][j * 2 + 1] = shapes.get(j).getY();
            }

            shapeType[i] = position.getShapeType();
        }

        pointFrame.setShapes(geometry);
        pointFrame.setTypes(shapeType);

        return pointFrame;
    }

    /**
     * 根据点的坐标获取满足区域中所有热区索引
     *
     * @param fingerReadingFrame 指尖阅读热区信息
     * @param x                  横坐标
     * @param y                  纵坐标
     * @return 返回热区索引，数组大小为 0 ，表示没有任何热区
     */
    private int[] getAvailableFDFrameIDs(PointFrame fingerReadingFrame, float x, float y) {
        // An empty array, not null, signals no match, so preparePlay's null check only catches a
        // null coming back from VTBaseSDKManager.
        final int[] emptyIndex = new int[0];

        if (fingerReadingFrame == null)
            return emptyIndex;

        float[][] frames = fingerReadingFrame.getShapes();
        if (frames == null || frames.length == 0) {
            LogUtil.e(TAG, "shapes is invalid");
            return emptyIndex;
        }

        // The shape types travel with the flattened outlines so the native-side test can read each
        // outline by its type.
        return VTBaseSDKManager.getInstance().getAvailableFDFrameIndexes(frames, fingerReadingFrame.getTypes(), x, y);
    }

    void playFingerAudio(FramesBean frameBean) {
        if (frameBean == null)
            return;

        LogUtil.d(TAG, "frameId=" + frameBean.getFrameId());
        // A frame id of -1 marks a touch with no zone and only gets the no-zone cue.
        if (frameBean.getFrameId() != -1) {
            // 满足以下任一条件才处理当前帧热区
            // 条件1：当前未在播放音频
            // 条件2：热区不同
            if (VTAudioCtrl.getInstance().isVoiceStop() || mCurFrameData == null ||
                    mCurFrameData.getFrameId() != frameBean.getFrameId()) {
                // 有指尖阅读音频，先播放触发指尖阅读的音效
                mCurFrameData = frameBean;
                // If the cue was throttled, no completion callback will come, so the zone audio
                // starts at once; otherwise onAudioComplete starts it when the cue ends.
                if (!playFingerEffect(TYPE_EFFECT_HOT_ZONE)) {
                    playFingerAudioTruly(mCurFrameData.getAudios());
                }
            }
        } else {
            // 指尖没有热区，只能播放提示音效
            playFingerEffect(TYPE_EFFECT_NONE_HOT_ZONE);
        }
    }

    /**
     * A cue at 5000 ms blocks any cue until 6000 ms; a call at 5400 ms returns false without
     * updating the tick, so the caller plays the zone audio directly.
     */
    private boolean playFingerEffect(int effectType) {
        // 1s内只播放一次
        if ((System.currentTimeMillis() - mLastFingerEffectTick) < 1000)
            return false;

        mLastFingerEffectTick = System.currentTimeMillis();

        if (effectType == TYPE_EFFECT_HOT_ZONE) {
            VTAudioCtrl.getInstance().playSysAudio(SYS_FINGER_HOTZONE_EF);
        } else if (effectType == TYPE_EFFECT_NONE_HOT_ZONE) {
            VTAudioCtrl.getInstance().playSysAudio(SYS_FINGER_NONEHOTZONE_EF);
        }

        return true;
    }

    private void playFingerAudioTruly(FramesBean.AudiosBean audiosBean) {
        AudioConfig audioConfig = new AudioConfig();

        if (audiosBean == null)
            return;

        // 背景音乐
        if (audiosBean.getBgMusic() != null && audiosBean.getBgMusic().size() > 0) {
            for (FramesBean.AudiosBean.AudioBean audioBean : audiosBean.getBgMusic()) {
                String bgFileName = audioBean.getFileName();
                float startTime = audioBean.getStartAt();

                AudioItem bgmItem = new AudioItem.Builder()
                        .setFilePath(mBookResPath + File.separator + bgFileName)
                        .setStartTime(startTime)
                        .setLocal(false)
                        .setPriority(600)
                        .build();

                audioConfig.setBgmAudio(bgmItem);
            }
        }

        // 音效
        if (audiosBean.getEffectSound() != null && audiosBean.getEffectSound().size() > 0) {
            for (FramesBean.AudiosBean.AudioBean audioBean : audiosBean.getEffectSound()) {
                String efFileName = audioBean.getFileName();
                float startTime = audioBean.getStartAt();

                audioConfig.putEffectAudio(new AudioItem.Builder()
                        .setFilePath(mBookResPath + File.separator + efFileName)
                        .setStartTime(startTime)
                        .setLocal(false)
                        .setPriority(600)
                        .build());
            }
        }

        // 播放语音
        if (audiosBean.getVoice() != null && audiosBean.getVoice().size() > 0) {
            for (FramesBean.AudiosBean.AudioBean audioBean : audiosBean.getVoice()) {
                String voiceFile = audioBean.getFileName();
                float startTime = audioBean.getStartAt();

                audioConfig.putVoiceAudio(new AudioItem.Builder()
                        .setFilePath(mBookResPath + File.separator + voiceFile)
                        .setStartTime(startTime)
                        .setLocal(false)
                        .setPriority(600)
                        .build());
            }
        }

        audioConfig.priority = 600;

        VTAudioCtrl.getInstance().playPageAudio(audioConfig);
    }

    @Override
    public void onAudioStart(int type, int id) {

    }

    @Override
    public void onAudioComplete(int type, int id) {
        if (type == VTAudioCtrl.TYPE_SYS_AUDIO) {
            // Only the hot-zone cue's completion is acted on; other system sounds, and all
            // non-system audio, are ignored.
            if (id == SYS_FINGER_HOTZONE_EF.getId())   // 播放指尖阅读音效完毕后，再播放图书本身的音频
                playFingerAudioTruly(mCurFrameData.getAudios());
        }
    }

    /**
     * Holds the parallel outline and shape-type arrays handed to
     * VTBaseSDKManager.getAvailableFDFrameIndexes.
     */
    private class PointFrame {
        private float[][] shapes;
        private int[] types;

        public float[][] getShapes() {
            return shapes;
        }

        public void setShapes(float[][] shapes) {
            this.shapes = shapes;
        }

        public int[] getTypes() {
            return types;
        }

        public void setTypes(int[] types) {
            this.types = types;
        }
    }

    /**
     * 比较两个时间戳
     *
     * @param timestampLeft  时间戳1
     * @param timestampRight 时间戳2
     * @return true, 左边的时间戳比右边的时间戳大；false, 左边的时间戳不大于右边的时间戳
     */
    private boolean checkTimeStamp(long timestampLeft, long timestampRight) {
        // Strictly greater, so equal timestamps mean no update: a server value of 100 against a
        // local 100 gives false.
        return timestampLeft > timestampRight;
    }
}
