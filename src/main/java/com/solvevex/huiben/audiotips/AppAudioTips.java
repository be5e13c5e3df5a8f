/*
 * Plays repeating spoken network alerts by posting messages to itself. startNetDisconnectTips
 * plays the disconnect clip at once and then every 12 s. startNoNetTips plays the startup-offline
 * clip at once and then every 15 s. stopNetDisconnectTips cancels both loops. All timing runs on
 * the looper this handler is bound to, so the public methods only post a message and return.
 */
package com.solvevex.huiben.audiotips;

import android.os.Handler;
import android.os.Message;

import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.dravaren.vtbrsdk.utils.LogUtil;
import com.solvevex.huiben.constant.SysAudioConstant;

public class AppAudioTips extends Handler {
    private static final String TAG = AppAudioTips.class.getSimpleName();

    private static final int PER_SECOND = 1000;
    private static final int MSG_NETWORK_AVAILABLE = 1001;
    private static final int MSG_NETWORK_DISCONNECT = 1002;
    private static final int MSG_NETWORK_DISCONNECT_LOOP = 1003;
    private static final int MSG_STARTUP_NETWORK_OFF = 1004;
    private static final int MSG_STARTUP_NETWORK_OFF_LOOP = 1005;

    /**
     * 12 * 1000 = 12000 ms between repeated disconnect clips.
     */
    private static final int TIMEOUT_NETWORK_DISCONNECT = 12 * PER_SECOND;
    private static final int INTERVAL_STARTUP_NETWORK_OFF = 15 * PER_SECOND;

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_NETWORK_DISCONNECT://网络断开
                LogUtil.w(TAG, "MSG_NETWORK_DISCONNECT play disconnection audio");
                // Removing any pending loop first keeps repeated disconnect calls from stacking
                // two 12 s loops.
                removeMessages(MSG_NETWORK_DISCONNECT_LOOP);
                sendEmptyMessageDelayed(MSG_NETWORK_DISCONNECT_LOOP, TIMEOUT_NETWORK_DISCONNECT);

                VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_NETWORK_DISCONNECTION);
                break;
            case MSG_NETWORK_DISCONNECT_LOOP:
                LogUtil.d(TAG, "MSG_NETWORK_DISCONNECT_LOOP play disconnection audio");
                // The loop reschedules itself each tick and ends only when MSG_NETWORK_AVAILABLE
                // removes it.
                sendEmptyMessageDelayed(MSG_NETWORK_DISCONNECT_LOOP, TIMEOUT_NETWORK_DISCONNECT);

                VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_NETWORK_DISCONNECTION);
                break;
            case MSG_NETWORK_AVAILABLE://连接可用
                LogUtil.d(TAG, "MSG_NETWORK_AVAILABLE");
                // Both loops are cancelled, so this also silences the startup-offline reminder.
                removeMessages(MSG_NETWORK_DISCONNECT_LOOP);
                removeMessages(MSG_STARTUP_NETWORK_OFF_LOOP);
                break;
            case MSG_STARTUP_NETWORK_OFF:
                LogUtil.w(TAG, "MSG_STARTUP_NETWORK_OFF");
                // As with the disconnect case, clearing a pending loop prevents duplicate 15 s
                // cycles.
                removeMessages(MSG_STARTUP_NETWORK_OFF_LOOP);

                VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_STARTUP_NETWORK_OFF);
                sendEmptyMessageDelayed(MSG_STARTUP_NETWORK_OFF_LOOP, INTERVAL_STARTUP_NETWORK_OFF);
                break;
            case MSG_STARTUP_NETWORK_OFF_LOOP:
                LogUtil.w(TAG, "MSG_STARTUP_NETWORK_OFF_LOOP");

                VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_STARTUP_NETWORK_OFF);
                sendEmptyMessageDelayed(MSG_STARTUP_NETWORK_OFF_LOOP, INTERVAL_STARTUP_NETWORK_OFF);
                break;
            default:
                break;
        }
    }

    /**
     * 启动提示未联网提示语
     */
    public void startNoNetTips() {
        sendEmptyMessage(MSG_STARTUP_NETWORK_OFF);
    }

    /**
     * 网络断开
     */
    public void startNetDisconnectTips() {
        sendEmptyMessage(MSG_NETWORK_DISCONNECT);
    }

    public void stopNetDisconnectTips() {
        sendEmptyMessage(MSG_NETWORK_AVAILABLE);
    }
}
