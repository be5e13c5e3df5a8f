/*
 * Robolectric tests of how VTBRU3dActivity reacts to connectivity broadcasts and phone call
 * states. The tests switch the shadow ConnectivityManager's active network, broadcast
 * CONNECTIVITY_ACTION and advance main-looper time. They then read the effects from Robolectric's
 * captured logs: sounds are counted by VTAudioCtrl lines naming the file, and licence attempts by
 * BRBaseActivity lines. Recognition, download tasks and call handling are read through reflection
 * on SDK objects and public activity fields. Most tests start from launchRefused, so that later
 * counts reflect only the network or call change.
 */
package com.solvevex.huiben.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.cp.huiben.R;
import com.dravaren.basesdk.VTBaseSDKManager;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.dravaren.vtbrsdk.base.VTDownloadMgr;
import com.solvevex.huiben.TestSupport;
import com.solvevex.huiben.constant.SysAudioConstant;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.time.Duration;

/** Network loss and return, and phone calls, on the reading screen. */
@RunWith(RobolectricTestRunner.class)
public class NetworkAndPhoneTest {
    private static final String DISCONNECT_TIP = "sys_network_disconnection.mp3";
    private static final String STARTUP_TIP = "sys_startup_network_off.mp3";
    private Application app;
    private ConnectivityManager cm;
    private NetworkInfo online;
    /**
     * The duration every ShadowMediaPlayer source reports. The provider lambda reads this field
     * when each source is set up, so changing it affects only sounds played afterwards.
     */
    private int soundMs = 200;

    @Before
    public void setUp() {
        TestSupport.startServer();
        TestSupport.grantAllPermissions();
        Robolectric.setupContentProvider(PicassoProvider.class);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(soundMs, 0));
        app = RuntimeEnvironment.getApplication();
        cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so that network(true) can restore the original connection after
        // setActiveNetworkInfo(null).
        online = cm.getActiveNetworkInfo();
        // Answers still travelling to earlier tests' activities (the SDK is a singleton) arrive first.
        TestSupport.idleUntil(() -> false, 1000);
        ShadowLog.clear();
    }

    private ActivityController<VTBRU3dActivity> launch() {
        return Robolectric.buildActivity(VTBRU3dActivity.class).setup();
    }

    /** The licence (always refused) and its retries are over: every request answered. */
    private VTBRU3dActivity launchRefused() {
        VTBRU3dActivity a = launch().get();
        // retryInitCount back at 0, and as many "code=" answers as "license=" attempts, mean every
        // licence request has been answered.
        assertTrue(TestSupport.idleUntil(() -> a.retryInitCount == 0 && logs("BRBaseActivity", "code=") == licenceInits(), 10000));
        return a;
    }

    private void network(boolean up) {
        // A null active network reads as offline. The broadcast reaches the activity's receiver,
        // and idle() then runs it and anything it posts for the current time.
        shadowOf(cm).setActiveNetworkInfo(up ? online : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pass(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static long logs(String tag, String text) {
        // Counts every captured message under the tag that contains the text, since setUp cleared
        // the log.
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.contains(text)).count();
    }

    private static long played(String file) {
        return logs("VTAudioCtrl", "audio: [filePath=" + file);
    }

    private static long licenceInits() {
        return logs("BRBaseActivity", "license=");
    }

    private static boolean recognizing(VTBRU3dActivity a) {
        Object mgr = ReflectionHelpers.getField(a.mVTBRSDKManager, "mVTRecognizeMgr");
        // Reads the SDK's private flag by name; the cast to boolean unboxes it, so a null value
        // would throw.
        return ReflectionHelpers.getField(mgr, "canRecognize");
    }

    private static String face() {
        // The tests compare this TextView's text with the expected face call, such as
        // "Canvas.ChangeFace(8)".
        return ((TextView) UnityPlayerActivity.mUnityPlayer.getChildAt(0)).getText().toString();
    }

    /** Behind the licence: the welcome sounds end and recognition starts. */
    private static void startBehindLicence(VTBRU3dActivity a) {
        // Calling onInitSuccess directly gets past the refused licence. Each check passes one
        // second, so the welcome sounds can finish before recognition is turned on.
        a.onInitSuccess();
        assertTrue(TestSupport.idleUntil(() -> {
            pass(1);
            return recognizing(a);
        }, 10000));
    }

    @Test
    public void disconnectBeforeLicenceTipsEvery12sAndReturnInitialisesLicence() {
        VTBRU3dActivity a = launchRefused();
        long inits = licenceInits();

        network(false);
        assertEquals("Canvas.ChangeFace(8)", face());
        assertEquals(1, played(DISCONNECT_TIP));
        // Twelve seconds later the tip has played a second time, which gives the test its period.
        pass(12);
        assertEquals(2, played(DISCONNECT_TIP));
        assertFalse(recognizing(a));

        // Playing state set through onAudioStart gives the play button the tag 1, and the
        // network's return must clear it.
        a.onAudioStart(2, 1);
        View play = a.findViewById(R.id.iv_play_ctrl);
        assertEquals(1, play.getTag());
        network(true);
        // Before the licence, a return brings exactly one new licence attempt, yet recognition
        // stays off because that attempt is refused too. pass(30) then shows the tip loop has
        // stopped.
        assertEquals(inits + 1, licenceInits());
        assertNull(play.getTag());
        assertFalse(recognizing(a));
        pass(30);
        assertEquals(2, played(DISCONNECT_TIP));
    }

    @Test
    public void disconnectAfterLicenceStopsRecognitionAndReturnChecksVersionThenRecognises() {
        VTBRU3dActivity a = launchRefused();
        startBehindLicence(a);
        long inits = licenceInits();

        network(false);
        assertFalse(recognizing(a));
        assertEquals("Canvas.ChangeFace(8)", face());
        assertEquals(1, played(DISCONNECT_TIP));

        network(true);
        // After the licence, a return makes no new licence attempt; recognition resumes once the
        // version check is done.
        assertTrue(TestSupport.idleUntil(() -> recognizing(a), 10000));
        assertEquals(inits, licenceInits());

        // Version check done: the next return starts recognition at once.
        network(false);
        network(true);
        assertTrue(recognizing(a));
        pass(30);
        // Two disconnects in this test, yet only two tips after 30 more seconds, so each return
        // stopped its tip loop.
        assertEquals(2, played(DISCONNECT_TIP));
    }

    @Test
    public void repeatedDisconnectsKeepOneTipLoop() {
        VTBRU3dActivity a = launchRefused();
        network(false);
        // A second loss while already offline adds no tip and starts no second loop.
        network(false);
        assertEquals(1, played(DISCONNECT_TIP));
        // Calling onDisconnect directly plays the tip once more, but the next 12 s add only one
        // more, so the loop has not been doubled.
        a.onDisconnect();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, played(DISCONNECT_TIP));
        pass(12);
        assertEquals(3, played(DISCONNECT_TIP));
    }

    @Test
    public void disconnectStopsDownloadsAndDownloadTips() throws Exception {
        VTBRU3dActivity a = launchRefused();
        VTDownloadMgr downloads = ReflectionHelpers.getField(a, "vtDownloadMgr");
        // A socket that listens but never answers keeps the download pending, so it is still in
        // progress when the network drops.
        try (ServerSocket silent = new ServerSocket(0)) {
            a.downloadApk("http://127.0.0.1:" + silent.getLocalPort() + "/update.apk");
            assertTrue(TestSupport.idleUntil(() -> played("sys_startup_update_start.mp3") == 1, 5000));
            assertTrue(downloads.hasCurrentTask(-1));

            network(false);
            // The same hasCurrentTask(-1) query that was true before the disconnect is now false,
            // so the download task was removed.
            assertFalse(downloads.hasCurrentTask(-1));
            // Thirty-one seconds without any download tip sound shows the tips were cancelled
            // together with the download.
            pass(31);
            assertEquals(0, played("sys_apk_download_tips_"));
        }
    }

    @Test
    public void startWithoutNetworkTipsEvery15sUntilItComes() {
        // Offline from the start: the activity plays the startup tip instead of the disconnect tip
        // and makes no licence attempt.
        shadowOf(cm).setActiveNetworkInfo(null);
        VTBRU3dActivity a = launch().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Canvas.ChangeFace(8)", face());
        assertEquals(1, played(STARTUP_TIP));
        assertEquals(0, licenceInits());
        pass(15);
        assertEquals(2, played(STARTUP_TIP));
        assertEquals(0, played(DISCONNECT_TIP));

        network(true);
        assertTrue(licenceInits() >= 1);    // a quick refusal may already have brought a retry
        // The startup tip count is still 2 after 30 more seconds, so that loop ended when the
        // network came.
        pass(30);
        assertEquals(2, played(STARTUP_TIP));
    }

    @Test
    public void ringingStopsAudioAndIdleRecognisesAgain() {
        VTBRU3dActivity a = launchRefused();
        startBehindLicence(a);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Sounds set up from here on last 60 s, so the timeout tip is still playing when the phone
        // rings.
        soundMs = 60000;
        a.resumeAllAudio();
        VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_NETWORK_TIMEOUT);
        assertTrue(TestSupport.idleUntil(() -> !VTAudioCtrl.getInstance().isVoiceStop(), 5000));
        assertEquals("Canvas.ChangeFace(3)", face());

        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(TestSupport.idleUntil(() -> VTAudioCtrl.getInstance().isVoiceStop(), 5000));
        assertEquals("Canvas.ChangeFace(2)", face());

        // Clearing mReRecognize first means its true value after IDLE can only come from the idle
        // state.
        ReflectionHelpers.setField(VTBaseSDKManager.getInstance(), "mReRecognize", false);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue((boolean) ReflectionHelpers.getField(VTBaseSDKManager.getInstance(), "mReRecognize"));
    }

    @Test
    public void phoneListenerRegisteredOnResumeRemovedOnPause() {
        ActivityController<VTBRU3dActivity> c = launch();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // While paused, ringing must not reach the activity; after resume it must set
        // isPhoneRinging.
        c.pause();
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(c.get().isPhoneRinging);

        c.resume();
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(c.get().isPhoneRinging);
    }
}
