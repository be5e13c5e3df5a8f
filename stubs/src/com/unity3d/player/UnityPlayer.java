/*
 * Stand-in for the Unity engine's com.unity3d.player.UnityPlayer (the engine is not available here).
 * A plain view: it draws no scene; it keeps the last message sent to the engine and shows it as
 * text, and it tracks the paused / quit state the activity and fragments drive.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class UnityPlayer extends FrameLayout {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile String sLastMessage = "";
    private static UnityPlayer sCurrent;

    private final TextView mText;
    private boolean mPaused = true;
    private boolean mQuit;

    public UnityPlayer(Context context) {
        super(context);
        mText = new TextView(context);
        mText.setGravity(Gravity.CENTER);
        addView(mText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        sCurrent = this;
        show();
    }

    /** Sends a message to a game object's method; the stand-in keeps the last one and shows it. */
    public static void UnitySendMessage(String gameObject, String method, String msg) {
        sLastMessage = gameObject + "." + method + "(" + msg + ")";
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showCurrent();
        } else {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    showCurrent();
                }
            });
        }
    }

    private static void showCurrent() {
        if (sCurrent != null) {
            sCurrent.show();
        }
    }

    private void show() {
        mText.setText(mQuit ? "" : sLastMessage);
    }

    public View getView() {
        return this;
    }

    public void pause() {
        mPaused = true;
    }

    public void resume() {
        if (!mQuit) {
            mPaused = false;
        }
    }

    public boolean isPaused() {
        return mPaused;
    }

    public void quit() {
        mQuit = true;
        mPaused = true;
        if (sCurrent == this) {
            sCurrent = null;
        }
        show();
    }

    public void lowMemory() {
    }

    public void windowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            requestFocus();
        }
    }

    public void configurationChanged(Configuration newConfig) {
        requestLayout();
    }
}
