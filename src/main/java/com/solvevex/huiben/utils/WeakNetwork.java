package com.solvevex.huiben.utils;

import android.content.Context;
import android.os.SystemClock;

import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.solvevex.huiben.constant.SysAudioConstant;

/**
 * Judges a new page's recognition by its request's round trip (ms). Codes of checkWeakNetwork:
 * 5 normal, the page plays; 1 slow, the network-unstable tip plays and the page follows when it
 * ends (at most one tip a minute, slow results in between count as normal); 3 no network and 19 a
 * result too late to still match the book (10 s or more): the page is dropped.
 */
public class WeakNetwork {

    private static final long SLOW_MS = 3000;
    private static final long STALE_MS = 10000;
    private static final long UNSTABLE_TIP_INTERVAL_MS = 60000;
    private static final long TIMEOUT_TIP_INTERVAL_MS = 15000;

    private static long sLastUnstableTip = -UNSTABLE_TIP_INTERVAL_MS;
    private static long sLastTimeoutTip = -TIMEOUT_TIP_INTERVAL_MS;

    private final NetworkMonitor mNetMonitor;

    public WeakNetwork(Context context) {
        mNetMonitor = new NetworkMonitor(context);
    }

    public int checkWeakNetwork(long elapsed) {
        if (!mNetMonitor.checkNetworkAvailable()) {
            return 3;
        }
        if (elapsed >= STALE_MS) {
            return 19;
        }
        long now = SystemClock.elapsedRealtime();
        if (elapsed < SLOW_MS || now - sLastUnstableTip < UNSTABLE_TIP_INTERVAL_MS) {
            return 5;
        }
        sLastUnstableTip = now;
        VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_NETWORK_UNSTABLE);
        return 1;
    }

    /**
     * Plays the network-timeout tip unless it played in the last 15 s; true when it plays.
     */
    public static boolean playNetTimeOutAudio() {
        long now = SystemClock.elapsedRealtime();
        if (now - sLastTimeoutTip < TIMEOUT_TIP_INTERVAL_MS) {
            return false;
        }
        sLastTimeoutTip = now;
        VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_NETWORK_TIMEOUT);
        return true;
    }
}
