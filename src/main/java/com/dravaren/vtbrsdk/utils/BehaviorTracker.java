package com.dravaren.vtbrsdk.utils;

import android.content.Context;

import com.dravaren.basesdk.VTBaseSDKManager;
import com.dravaren.vtbrsdk.VTBRSDKManager;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Records which pages are read, for how long, and how long their page audio played, and uploads
 * the records as JSON to <server_base_url>sdk/behavior. Called from the recognition, audio and
 * main threads, so every state change is synchronized.
 */
public class BehaviorTracker {
    private static final String TAG = "BehaviorTracker";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final BehaviorTracker sInstance = new BehaviorTracker();

    private final List<PageRecord> mRecords = new ArrayList<>();
    private PageRecord mCurPage;
    private int mAudioId;
    private long mAudioStartAt;     // 0: no page audio playing
    private OkHttpClient mClient;

    private BehaviorTracker() {
    }

    public static BehaviorTracker getInstance() {
        return sInstance;
    }

    /**
     * A page seen anew ends the record of the previous page and opens one for this page; the same
     * page again changes nothing.
     */
    public synchronized void track(int bookId, int pageId, int pageType, int mode) {
        if (mCurPage != null && mCurPage.bookId == bookId && mCurPage.pageId == pageId) {
            return;
        }
        endCurrentPage();
        mCurPage = new PageRecord(bookId, pageId, pageType, mode);
        mRecords.add(mCurPage);
    }

    /**
     * Called as each voice item of a page starts; the next item of the same page keeps the first
     * item's start time.
     */
    public synchronized void startPageAudio(int id) {
        if (mAudioStartAt != 0) {
            if (id == mAudioId) {
                return;
            }
            stopPageAudio(mAudioId);
        }
        mAudioId = id;
        mAudioStartAt = System.currentTimeMillis();
    }

    public synchronized void stopPageAudio(int id) {
        if (mAudioStartAt == 0 || id != mAudioId) {
            return;
        }
        if (mCurPage != null) {
            mCurPage.audioTime += System.currentTimeMillis() - mAudioStartAt;
        }
        mAudioStartAt = 0;
    }

    /**
     * Ends the current page (and its running audio) now; the next track opens a new record.
     */
    public synchronized void stopTrack() {
        endCurrentPage();
        mCurPage = null;
    }

    /**
     * Ends the current page and sends every finished record on OkHttp's thread; records that fail
     * to send are kept for the next upload.
     */
    public void uploadData() {
        final List<PageRecord> records;
        synchronized (this) {
            stopTrack();
            if (mRecords.isEmpty()) {
                return;
            }
            records = new ArrayList<>(mRecords);
            mRecords.clear();
        }
        String url = getBehaviorUrl();
        if (url == null) {
            LogUtil.w(TAG, "no server address, behaviour data kept");
            restore(records);
            return;
        }
        Map<String, Object> body = new HashMap<>();
        body.put("deviceId", VTBaseSDKManager.getInstance().getDeviceID());
        body.put("records", records);
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(JSON, new Gson().toJson(body))).build();
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.w(TAG, "upload failed: " + e.getMessage());
                restore(records);
            }

            @Override
            public void onResponse(Call call, Response response) {
                LogUtil.d(TAG, "upload " + records.size() + " records: " + response.code());
                if (!response.isSuccessful()) {
                    restore(records);
                }
                response.close();
            }
        });
    }

    /**
     * Drops the current page and the records not yet uploaded.
     */
    public synchronized void destory() {
        mRecords.clear();
        mCurPage = null;
        mAudioStartAt = 0;
    }

    private void endCurrentPage() {
        if (mCurPage == null) {
            return;
        }
        long now = System.currentTimeMillis();
        if (mAudioStartAt != 0) {
            mCurPage.audioTime += now - mAudioStartAt;
            mAudioStartAt = 0;
        }
        mCurPage.endTime = now;
    }

    private synchronized void restore(List<PageRecord> records) {
        mRecords.addAll(0, records);
    }

    private synchronized OkHttpClient getClient() {
        if (mClient == null) {
            mClient = new OkHttpClient();
        }
        return mClient;
    }

    private static String getBehaviorUrl() {
        Context context = VTBRSDKManager.getContext();
        if (context == null) {
            return null;
        }
        int resId = context.getResources().getIdentifier("server_base_url", "string", context.getPackageName());
        if (resId == 0) {
            return null;
        }
        return context.getString(resId) + "sdk/behavior";
    }

    private static class PageRecord {
        int bookId;
        int pageId;
        int pageType;
        int mode;
        long startTime;
        long endTime;
        long audioTime;

        PageRecord(int bookId, int pageId, int pageType, int mode) {
            this.bookId = bookId;
            this.pageId = pageId;
            this.pageType = pageType;
            this.mode = mode;
            this.startTime = System.currentTimeMillis();
        }
    }
}
