package com.solvevex.huiben.activity;

import android.content.res.Configuration;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * Creates the Unity player that draws the home page and forwards the activity's lifecycle to it.
 * Its view is placed by UnityFragment, which also resumes it while its page is shown.
 */
public abstract class UnityPlayerActivity extends BRBaseActivity {

    public static UnityPlayer mUnityPlayer;
    /** This activity's own player; the static one is the newest activity's. */
    private UnityPlayer mPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPlayer = new UnityPlayer(this);
        mUnityPlayer = mPlayer;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPlayer.pause();
    }

    @Override
    protected void onDestroy() {
        // This activity quits its own player; UnityFragment only pauses the shared one.
        mPlayer.quit();
        if (mUnityPlayer == mPlayer) {
            mUnityPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mPlayer.lowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            mPlayer.lowMemory();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mPlayer.configurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mPlayer.windowFocusChanged(hasFocus);
    }
}
