/*
 * Starts the reading activity against the local test server with a stored licence that the server
 * refuses, then checks what the start leads to. The checks cover the drawer with main and settings
 * fragments, and the first attempt plus three retries, each logged to postERRLOGT and voiced. Once
 * the test calls onInitSuccess itself, they also cover the camera, welcome sound, openid upload,
 * the version check on reconnect, APK download and installer, and the 1002 logout dialog. Helpers
 * read SDK and camera state by reflection, read server-stored request files, count logged audio
 * requests, and raise surface and connectivity events that Robolectric does not send by itself.
 * Every test goes through start(), because tearDown pauses the controller it stores.
 */
package com.solvevex.huiben.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.cp.huiben.R;
import com.dravaren.basesdk.VTBaseSDKManager;
import com.dravaren.vtbrsdk.utils.PathUtil;
import com.solvevex.huiben.TestSupport;
import com.solvevex.huiben.fragment.dialog.DeviceLogoutDialogFragment;
import com.solvevex.huiben.utils.SharedPrefsUtil;
import com.solvevex.huiben.utils.Utils;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The reading screen's start: licence, what follows it, the app update and the logout dialog. */
@RunWith(RobolectricTestRunner.class)
public class VTBRU3dActivityTest {
    private Application app;
    private String imei;
    /**
     * Creation time of this test instance. stored() skips files older than this, so requests saved
     * by earlier tests in the same directory are not counted.
     */
    private final long since = System.currentTimeMillis();
    /**
     * Captured before any test can call blockExit, so tearDown can put it back.
     */
    private final SecurityManager keptSecurity = System.getSecurityManager();
    private ActivityController<VTBRU3dActivity> controller;

    @Before
    public void setUp() {
        TestSupport.startServer();
        TestSupport.grantAllPermissions();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
        Robolectric.setupContentProvider(PicassoProvider.class);
        app = RuntimeEnvironment.getApplication();
        SharedPrefsUtil.setLicense(app, "LC-stored");
        imei = Utils.getAndroidId();
    }

    @After
    public void tearDown() throws IOException {
        controller.pause();     // lets go of the SDK's shared audio and listeners
        System.setSecurityManager(keptSecurity);
        // Re-primes the latest-version answer without the version parameter that the newer-version
        // test adds, so the next test sees the plain answer.
        TestSupport.stubGet("stub/latest?device_id=" + imei);
    }

    /** installApk and the logout dialog end the app with System.exit: this throws instead. */
    static void blockExit() {
        System.setSecurityManager(new SecurityManager() {
            // Allowing every other permission keeps this manager from blocking the rest of the
            // test. Only exit is refused, with the status in the exception message.
            @Override public void checkPermission(java.security.Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
    }

    /** How often the app asked to play this sound (VTAudioCtrl logs every request). */
    public static long sounds(String file) {
        // Counts log lines, so a sound requested twice counts two. A partial name such as
        // "sys_br_showcover_tips_" matches every file that begins with it.
        return ShadowLog.getLogsForTag("VTAudioCtrl").stream().filter(l -> l.msg.contains("filePath=" + file)).count();
    }

    /** Lets device time run (audio, tips) until the condition holds, for at most ms of real time. */
    static boolean runUntil(BooleanSupplier condition, long ms) throws InterruptedException {
        // Each round moves the main looper clock 50 ms and then sleeps 20 ms of real time, so
        // background threads can post their results. The condition is read once more after the
        // deadline, so a success on the last round is still reported.
        for (long end = System.currentTimeMillis() + ms; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** What the stand-in server stored of this device's calls to that app method. */
    private List<String> stored(String method) {
        List<String> found = new ArrayList<>();
        // Reads target/stub-server-store/<method>. A missing directory makes listFiles return
        // null, which is treated as no files.
        File[] files = new File("target/stub-server-store/" + method).listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (f.lastModified() < since) {
                continue;
            }
            try {
                String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                // Keeps only bodies whose JSON imei field equals this device's Android id, so
                // other devices' calls are ignored.
                if (s.contains("\"imei\":\"" + imei + "\"")) {
                    found.add(s);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return found;
    }

    static boolean recognizing(BRBaseActivity a) {
        // Reads canRecognize inside the SDK manager's recognise manager by reflection. These field
        // names must match the SDK's private fields.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(a.getVTBRSDKManager(), "mVTRecognizeMgr"), "canRecognize");
    }

    private static Camera camera(BRMainU3dActivity a) {
        // Null until the camera controller has opened a camera, and again after it releases it.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(a, "mCameraCtrl"), "mCamera");
    }

    /** The window creates or destroys the preview surface (Robolectric makes none by itself). */
    private static SurfaceHolder surface(BRMainU3dActivity a, boolean created) {
        // The shadow's fake holder is passed to every registered callback, so the activity's
        // preview sees the same surface the assertions later compare against.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) a.findViewById(R.id.sv_preview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : holder.getCallbacks()) {
            if (created) {
                c.surfaceCreated(holder);
            } else {
                c.surfaceDestroyed(holder);
            }
        }
        return holder;
    }

    /** The connection drops and comes back; the network monitor reports both. */
    private void reconnect() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // The looper is idled after each broadcast, so the receiver handles "no network" and then
        // the restored network info in that order.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        shadowOf(cm).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
    }

    private VTBRU3dActivity start() {
        // setup() runs create, start and resume. The controller is kept so tearDown can pause it.
        controller = Robolectric.buildActivity(VTBRU3dActivity.class).setup();
        return controller.get();
    }

    /** The start's licence attempts (one and three retries) are all refused and logged. */
    private void refusalsOver() {
        // Waits up to 20 s until exactly four error logs from this device are stored.
        assertTrue(TestSupport.idleUntil(() -> stored("postERRLOGT").size() == 4, 20000));
    }

    @Test
    public void startLaysOutPanesAndRetriesTheRefusedLicenceThreeTimes() throws Exception {
        VTBRU3dActivity a = start();
        DrawerLayout drawer = a.findViewById(R.id.vt_drawer_layout);
        Fragment main = a.getSupportFragmentManager().findFragmentByTag("MainFragment");
        Fragment left = a.getSupportFragmentManager().findFragmentByTag("SettingFragment");
        // The main fragment's view sits two levels below the drawer. The settings pane is the
        // START drawer, closed at start.
        assertSame(drawer, main.getView().getParent().getParent());
        View leftPane = (View) left.getView().getParent();
        assertEquals(Gravity.START, ((DrawerLayout.LayoutParams) leftPane.getLayoutParams()).gravity);
        assertFalse(drawer.isDrawerOpen(leftPane));
        // The SDK is given the Android id as its device id.
        assertEquals(imei, VTBaseSDKManager.getInstance().getDeviceID());

        // the first attempt and three retries, each refused with its tip and error log
        refusalsOver();
        // After the four arrive, 1.5 s of real time plus idling shows that no fifth attempt
        // follows. The first log names the licence failure, and each refusal plays the
        // licence-false sound once.
        Thread.sleep(1500);
        shadowOf(getMainLooper()).idle();
        assertEquals(4, stored("postERRLOGT").size());
        assertTrue(stored("postERRLOGT").get(0).contains("License InitFail"));
        assertEquals(4, sounds("sys_startup_license_false.mp3"));
        assertFalse(a.isInitSuccess());
    }

    @Test
    public void behindTheLicenceWelcomeCameraOpenIdThenUpToDateVersionStartsRecognition() throws Exception {
        VTBRU3dActivity a = start();
        // The surface is created while the licence is still pending, and no camera opens from it
        // alone.
        SurfaceHolder holder = surface(a, true);
        refusalsOver();
        assertNull(camera(a));      // the surface alone opens no camera

        // The test reports success itself, because the server always refuses. The camera then
        // opens and previews onto the holder created earlier.
        a.onInitSuccess();
        assertTrue(shadowOf(camera(a)).isPreviewing());
        assertSame(holder, shadowOf(camera(a)).getPreviewDisplay());
        assertEquals(1, sounds("sys_startup_welcome.mp3"));
        String openId = VTBaseSDKManager.getInstance().getOpenID();
        // Exactly one openid upload is stored, carrying the open id the SDK holds.
        assertTrue(TestSupport.idleUntil(() -> stored("Wtopenid").size() == 1, 10000));
        assertTrue(stored("Wtopenid").get(0).contains("\"openid\":\"" + openId + "\""));

        // the version check runs when the network monitor next reports the network
        assertFalse(recognizing(a));
        reconnect();
        // isInitSuccess and recognition turn on only after reconnect triggers the version check.
        // With the current version, no activity is started.
        assertTrue(TestSupport.idleUntil(a::isInitSuccess, 10000));
        assertTrue(recognizing(a));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void surfaceAfterTheStartOpensTheCameraAndItsLossClosesIt() {
        VTBRU3dActivity a = start();
        refusalsOver();
        a.onInitSuccess();
        // This is the reverse order: with success reported first, there is no camera until the
        // surface exists. Destroying the surface releases the camera and clears the field.
        assertNull(camera(a));
        surface(a, true);
        Camera camera = camera(a);
        assertTrue(shadowOf(camera).isPreviewing());
        surface(a, false);
        assertNull(camera(a));
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void prologueEndStartsCoverTipsSecondWelcomeAndRecognition() throws Exception {
        VTBRU3dActivity a = start();
        refusalsOver();
        a.onInitSuccess();
        // Recognition stays off until the start sound has played. runUntil lets the welcome audio
        // run its course.
        assertFalse(recognizing(a));
        assertTrue(runUntil(() -> sounds("sys_br_ef_start.mp3") == 1, 5000));
        assertTrue(recognizing(a));
        // 31 s of device time after recognition starts yields exactly one cover tip.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(1, sounds("sys_br_showcover_tips_"));
    }

    @Test
    public void newerVersionDownloadsTheApkWithTipsAndOpensTheInstaller() throws Exception {
        // Primes the latest-version answer for this device with version 1.0.8, which the app
        // treats as newer.
        TestSupport.stubGet("stub/latest?device_id=" + imei + "&version=1.0.8");
        VTBRU3dActivity a = start();
        refusalsOver();
        a.onInitSuccess();
        // blockExit comes before reconnect, so the System.exit after opening the installer throws.
        // The SecurityException surfaces from the looper run inside idleUntil, which is what
        // assertThrows catches.
        blockExit();
        reconnect();
        assertThrows(SecurityException.class, () -> TestSupport.idleUntil(() -> false, 10000));

        assertEquals(1, sounds("sys_startup_update_start.mp3"));
        // The APK is saved as update.apk in the download directory. It is offered through the
        // app's file provider as a content URI with read permission, and the activity finishes
        // with recognition off.
        assertTrue(new File(PathUtil.getDownloadDirPath(a), "update.apk").isFile());
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.solvevex.huiben.fileprovider/download/update.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(a.isFinishing());
        assertFalse(recognizing(a));
    }

    @Test
    public void failedApkDownloadPlaysItsTip() {
        VTBRU3dActivity a = start();
        // Calls the download directly with a URL of a file the server lacks. The start tip and
        // then the failure tip each play once, and no installer is opened.
        a.downloadApk(app.getString(R.string.server_base_url) + "sdk/apk/missing.apk");
        assertTrue(TestSupport.idleUntil(() -> sounds("sys_startup_update_downloadfailed.mp3") == 1, 10000));
        assertEquals(1, sounds("sys_startup_update_start.mp3"));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void logoutDialogOn1002ContinuesWithTheLicenceOrEndsTheApp() throws Exception {
        VTBRU3dActivity a = start();
        refusalsOver();
        // Two 1002 failures in a row still show one dialog and one logout tip.
        a.onRecognizeFail(1002, "device logged out");
        shadowOf(getMainLooper()).idle();
        a.onRecognizeFail(1002, "device logged out");     // shown once
        shadowOf(getMainLooper()).idle();
        DeviceLogoutDialogFragment dialog = ReflectionHelpers.getField(a, "mLogoutDialog");
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(1, sounds("sys_logout_tips.mp3"));

        // Continuing makes one more licence attempt, giving a fifth stored error log and a fifth
        // licence-false sound, and removes the dialog.
        dialog.getView().findViewById(R.id.tv_continue_read).performClick();
        assertTrue(TestSupport.idleUntil(() -> stored("postERRLOGT").size() == 5, 10000));
        assertEquals(5, sounds("sys_startup_license_false.mp3"));
        assertFalse(dialog.isAdded());

        // A later 1002 shows the dialog again. Its exit button calls System.exit, which blockExit
        // turns into an exception thrown from performClick.
        a.onRecognizeFail(1002, "device logged out");
        shadowOf(getMainLooper()).idle();
        blockExit();
        assertThrows(SecurityException.class, () -> dialog.getView().findViewById(R.id.tv_exit_app).performClick());
    }
}
