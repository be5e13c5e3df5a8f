/*
 * Wraps one android MediaPlayer at a time for subclasses: play builds a fresh player for a url,
 * prepares it synchronously and starts it, while pause, resume and stop drive it and record its
 * state in mState. Player callbacks update the same state, and replaced or finished players are
 * released on a single background thread. Failures come back as negative return codes and through
 * the optional IPlayerListener.
 */
package com.dravaren.vtbrsdk.audio.base;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.text.TextUtils;

import com.dravaren.vtbrsdk.VTBRSDKManager;
import com.dravaren.vtbrsdk.utils.LogUtil;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 基础播放器
 */
public class BasePlayer
        implements MediaPlayer.OnPreparedListener,
                    MediaPlayer.OnCompletionListener,
                    MediaPlayer.OnErrorListener{
    private static final String TAG = "BasePlayer";
    protected static final int PER_SECOND = 1000;
    /**
     * Lifecycle values kept in mState; isPlaying and pause compare against them rather than asking
     * MediaPlayer.
     */
    public static final int IDLE            = 0;
    public static final int INITIALIZED     = 1;
    public static final int PREPARING       = 2;
    public static final int PREPARED        = 3;
    public static final int PLAYING         = 4;
    public static final int PAUSED          = 5;
    public static final int STOPPED         = 6;
    public static final int COMPLETED       = 7;
    public static final int RELEASED        = 8;
    public static final int ERROR           = 9;

    public static final int ERROR_URL_INVALID = -1;
    public static final int ERROR_INITIALIZE = -2;
    public static final int ERROR_RELEASE = -3;
    public static final int ERROR_CHECK_PLAYING = -4;
    public static final int ERROR_AUDIOS_EMPTY = -5;
    public static final int ERROR_MEDIA_ONERROR = -6;

    protected int mState;

    private MediaPlayer mMediaPlayer;
    private AssetManager mAssertMgr = null;
    /**
     * One thread, so releases run off the caller's thread and in the order they were queued.
     */
    private ExecutorService mReleaseExecutor = Executors.newSingleThreadExecutor();
    protected String mUrl;
    protected IPlayerListener mListener;

    protected BasePlayer(){}

    public void setListener(IPlayerListener listener){
        mListener = listener;
    }

    /**
     * Blocks until prepare finishes; returns 0 once playback has started, or a negative code. An
     * empty or null url is rejected before the current player is touched.
     */
    protected int play(String url, boolean loop, boolean isLocal){
        LogUtil.d(TAG, "url=" + url + ", isLocal=" + isLocal);
        if (TextUtils.isEmpty(url)){
            if (mListener != null){
                mListener.onError(url, ERROR_URL_INVALID, "url is invalid");
            }
            return ERROR_URL_INVALID;
        }
        // Releases the previous player first, so each instance has only one active MediaPlayer.
        stop();
        LogUtil.d(TAG, "stop finish");

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mUrl = url;
        LogUtil.d(TAG, "init finish");

        mMediaPlayer.reset();
        mState = IDLE;

        try {

            if (isLocal){
                if (mAssertMgr == null){
                    if (VTBRSDKManager.getContext() == null){
                        // Without a context there is no AssetManager; returns -1, the same value
                        // as ERROR_URL_INVALID, without calling the listener and with mState left
                        // at IDLE.
                        return -1;
                    }
                    // Fetched once and reused for later local plays.
                    mAssertMgr = VTBRSDKManager.getContext().getAssets();
                }

                // MediaPlayer keeps its own copy of the descriptor, so closing it once
                // setDataSource returns or throws is allowed.
                try (AssetFileDescriptor afd = mAssertMgr.openFd(url)) {
                    mMediaPlayer.setDataSource(afd.getFileDescriptor(),
                            afd.getStartOffset(), afd.getLength());
                }
            } else {
                mMediaPlayer.setDataSource(url);
            }
            LogUtil.d(TAG, "setDataSource finish");
            mState = INITIALIZED;

            // Set before prepare; while looping is on, MediaPlayer does not report completion at
            // the end of the track.
            mMediaPlayer.setLooping(loop);
        } catch (IOException e){
            e.printStackTrace();
            if (mListener != null){
                mListener.onError(url, ERROR_INITIALIZE, "initialize occur exception");
            }
            return ERROR_INITIALIZE;
        }

        mState = PREPARING;
        try {
            mMediaPlayer.prepare();
            mState = PREPARED;

            mMediaPlayer.start();
            LogUtil.d(TAG, "prepare and start finish");
            mState = PLAYING;
            return 0;
        } catch (IOException e){
            e.printStackTrace();
            // Only a prepare failure sets ERROR; an initialize failure returns with mState still
            // IDLE.
            mState = ERROR;
            if (mListener != null){
                mListener.onError(url, ERROR_INITIALIZE, "prepare occur exception");
            }
            return ERROR_INITIALIZE;
        }
    }

    protected void pause(){
        if (mMediaPlayer != null && isPlaying()){
            mMediaPlayer.pause();
            mState = PAUSED;
        }
    }

    protected void resume(){
        if (mState == PAUSED && mMediaPlayer != null && !mMediaPlayer.isPlaying()){
            mMediaPlayer.start();
            mState = PLAYING;
        }
    }

    protected void stop(){
        if (mMediaPlayer != null){
            try{
                // isPlaying and stop throw IllegalStateException on a player in a state that
                // forbids them; the exception is ignored so the release below still happens.
                if (mMediaPlayer.isPlaying())
                    mMediaPlayer.stop();
            } catch (IllegalStateException e){
            }
            // Replaces any earlier RELEASED value, so releaseMediaPlayer below does not return
            // early.
            mState = STOPPED;
            releaseMediaPlayer(mMediaPlayer);
        }
    }

    public boolean isPlaying(){
        return mState == PLAYING;
    }

    public int getState(){
        return mState;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mState = COMPLETED;
        // The finished player is released at once, so mState ends at RELEASED rather than
        // COMPLETED.
        releaseMediaPlayer(mp);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mState = ERROR;
        // Returning false makes MediaPlayer call onCompletion next, which releases the player.
        return false;
    }

    /**
     * Queues the release and marks RELEASED immediately; the real release runs later on
     * mReleaseExecutor. A call made while mState is already RELEASED is ignored.
     */
    private synchronized void releaseMediaPlayer(MediaPlayer player){
        LogUtil.d(TAG, "mState=" + mState + ", check=" + (player == null));
        if(mState == RELEASED) {
            return;
        }
        // A one-slot array lets the lambda clear its captured reference, which an effectively
        // final local could not allow.
        final MediaPlayer[] players = {player};
        mReleaseExecutor.execute( () -> {
            if (players[0] != null) {
                try {
                    players[0].release();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    // Runs on the executor thread, so the listener is called off the caller's
                    // thread.
                    if (mListener != null){
                        mListener.onError(mUrl, ERROR_RELEASE, "release occur exception");
                    }
                } finally {
                    players[0] = null;
                }
            }
        });
        mState = RELEASED;

    }

}
