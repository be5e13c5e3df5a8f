/*
 * Checks the open-screen advert across SplashActivity and VTBRU3dActivity: its address and local
 * image path in SharedPrefsUtil, downloads into Constants.APP_ROOT_PATH, the counting-down dialog
 * and its taps, and a new fetch when the app goes to the background. setUp starts the test server,
 * waits for late answers and clears logs and the image folder. It also makes every sound a 200 ms
 * one. launchReading opens the reading screen and waits for its licence attempts to settle;
 * tearDown waits again and pauses it. Assertions read ShadowLog lines tagged Login and
 * BRBaseActivity, the stored preferences and files, and the dialog's views.
 */
package com.solvevex.huiben.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.cp.huiben.R;
import com.solvevex.huiben.TestSupport;
import com.solvevex.huiben.utils.Constants;
import com.solvevex.huiben.utils.SharedPrefsUtil;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    /**
     * Images served by the test server; cartoon1.png becomes the stored image, and downloads are
     * compared with these files byte for byte.
     */
    private static final File SERVER_FILES = new File("stubs/server/data/app/files");
    private Application app;
    private String base;
    private File dir;
    /**
     * Set only by launchReading, so tearDown settles and pauses only tests that opened the reading
     * screen.
     */
    private ActivityController<VTBRU3dActivity> reading;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        // answers still travelling to earlier tests' screens (the SDK is a singleton) arrive first
        TestSupport.idleUntil(() -> false, 500);
        ShadowLog.clear();
        // the reading screen plays its welcome sounds
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
        TestSupport.grantAllPermissions();
        Robolectric.setupContentProvider(PicassoProvider.class);
        app = RuntimeEnvironment.getApplication();
        base = app.getString(R.string.server_base_url);
        // The folder is emptied rather than removed. File.delete removes plain files and empty
        // folders only.
        dir = new File(Constants.APP_ROOT_PATH);
        dir.mkdirs();
        for (File f : dir.listFiles()) {
            f.delete();
        }
    }

    @After
    public void tearDown() {
        if (reading != null) {
            licenceSettled();
            reading.pause(); // lets go of the SDK's shared audio
        }
    }

    /** The reading screen, once its licence attempts (always refused) are all answered. */
    private ActivityController<VTBRU3dActivity> launchReading() {
        reading = Robolectric.buildActivity(VTBRU3dActivity.class).setup();
        licenceSettled();
        return reading;
    }

    private void licenceSettled() {
        // Settled when no retry is pending and every "license=" log line has a matching "code="
        // line, meaning each attempt was answered.
        assertTrue(TestSupport.idleUntil(() -> reading.get().retryInitCount == 0
                && logs("BRBaseActivity", "code=") == logs("BRBaseActivity", "license="), 10000));
    }

    private static long logs(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.contains(text)).count();
    }

    /** A stored open-screen image: address and local copy (a 160x160 picture). */
    private File storeOpenImage(String address) throws Exception {
        // nanoTime keeps the name unique. unchangedAdvertAddressWithoutLocationDownloadsNothing
        // checks that the folder holds only this file.
        File local = new File(dir, "kept-" + System.nanoTime() + ".png");
        Files.copy(new File(SERVER_FILES, "cartoon1.png").toPath(), local.toPath());
        SharedPrefsUtil.setOpenImage(app, address);
        SharedPrefsUtil.setOpenImagelocal(app, local.getAbsolutePath());
        return local;
    }

    private void setForeground(boolean foreground) {
        // A single process entry for the app, whose importance decides whether it counts as
        // foreground or cached.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        info.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
    }

    private static int shownImageWidth(Dialog dialog) {
        // If no drawable arrives within 80 rounds (about 0.8 s of looper time and 1.6 s of wall
        // time), the cast below fails with an exception.
        ImageView image = dialog.findViewById(R.id.opensrceen);
        // Picasso's dispatcher hands results over after a short delay on the looper clock
        for (int i = 0; i < 80 && image.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            TestSupport.idleUntil(() -> false, 20);
        }
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void newAdvertAddressWithLocationIsStoredAndDownloaded() throws Exception {
        // The GPS fix whose coordinates must appear as lat and lng in the logged advert request.
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(116.397);
        fix.setLatitude(39.908);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // A leftover file in the image folder that must be deleted once the new image is saved.
        File old = new File(dir, "old.png");
        Files.write(old.toPath(), new byte[]{1, 2, 3});
        // a stored license makes the splash screen sign in, which asks for the advert first
        SharedPrefsUtil.setLicense(app, "LC-test");

        Robolectric.buildActivity(SplashActivity.class).setup();

        assertTrue(TestSupport.idleUntil(() -> SharedPrefsUtil.getOpenImagelocal(app) != null, 10000));
        // Exactly one advert request, carrying the fix's coordinates.
        assertEquals(1, logs("Login", "getADVERT--:{lat=39.908, lng=116.397, nonce_str="));
        assertEquals(base + "files/advert_open.png", SharedPrefsUtil.getOpenImage(app));
        File local = new File(SharedPrefsUtil.getOpenImagelocal(app));
        assertEquals(dir.getAbsolutePath(), local.getParentFile().getAbsolutePath());
        assertFalse(old.exists());
        assertArrayEquals(Files.readAllBytes(new File(SERVER_FILES, "advert_open.png").toPath()),
                Files.readAllBytes(local.toPath()));
    }

    @Test
    public void failedAdvertDownloadIsTriedAgainAtTheNextAnswer() throws Exception {
        SharedPrefsUtil.setLicense(app, "LC-test");
        dir.delete();
        // A plain file now sits where the image folder belongs.
        Files.write(dir.toPath(), new byte[0]); // no image folder can be made: the download fails
        SplashActivity splash;
        try {
            splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            assertTrue(TestSupport.idleUntil(() -> logs("Login", "onSuccess-onError-3-") == 1, 10000));
        } finally {
            // Runs even if the wait fails, so later tests still find a folder.
            dir.delete();
            dir.mkdirs();
        }
        // A direct call stands in for the next answer; success is a stored local path.
        splash.getADVERT();
        assertTrue(TestSupport.idleUntil(() -> SharedPrefsUtil.getOpenImagelocal(app) != null, 10000));
    }

    @Test
    public void unchangedAdvertAddressWithoutLocationDownloadsNothing() throws Exception {
        // The stored address equals what the server answers, so nothing should be downloaded.
        File kept = storeOpenImage(base + "files/advert_open.png");
        SharedPrefsUtil.setLicense(app, "LC-test");

        Robolectric.buildActivity(SplashActivity.class).setup();

        // the server accepts the "0"/"0" request and answers
        assertTrue(TestSupport.idleUntil(() -> logs("Login", "onSuccess-getADVERT") > 0, 10000));
        // Half a second of wall time, then the looper runs, so a download that had started would
        // show up in the folder.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(kept), Arrays.asList(dir.listFiles()));
        assertEquals(kept.getAbsolutePath(), SharedPrefsUtil.getOpenImagelocal(app));
    }

    @Test
    public void openScreenShowsStoredImageCountsDownAndCloses() throws Exception {
        storeOpenImage(base + "files/advert_open.png");

        launchReading();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // 160 is the width of the stored cartoon1.png.
        assertEquals(160, shownImageWidth(dialog));
        TextView count = dialog.findViewById(R.id.text_close);
        // The count drops by one each second and the dialog closes at the third.
        assertEquals("3", count.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("2", count.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("1", count.getText().toString());
        assertTrue(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void tapOnImageWithoutLinkOnlyCloses() {
        ActivityController<VTBRU3dActivity> controller = launchReading();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // No link is stored, so the tap only closes the dialog.
        dialog.findViewById(R.id.opensrceen).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void backgroundFetchesNextAdvertShownOnReturnAndItsTapOpensLink() {
        ActivityController<VTBRU3dActivity> controller = launchReading();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Tapping the surrounding layout closes the dialog as well.
        dialog.findViewById(R.id.relativeLayout).performClick();
        assertFalse(dialog.isShowing());
        TextView count = dialog.findViewById(R.id.text_close);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The count stays at 3, so the countdown stopped when the dialog closed.
        assertEquals("3", count.getText().toString());
        // a pause for another screen of the app: no fetch, no open screen on return
        controller.pause().resume();
        licenceSettled();
        assertNull(SharedPrefsUtil.getOpenImage(app));
        assertFalse(dialog.isShowing());

        // Reported as cached, the next pause counts as leaving the app and fetches the next
        // advert.
        setForeground(false);
        controller.pause();
        assertTrue(TestSupport.idleUntil(() -> SharedPrefsUtil.getOpenImagelocal(app) != null, 10000));
        setForeground(true);
        controller.resume();

        assertTrue(dialog.isShowing());
        // A width of 180, unlike the 160 of the stored picture, shows the newly fetched image.
        assertEquals(180, shownImageWidth(dialog));
        dialog.findViewById(R.id.opensrceen).performClick();
        Intent web = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(WebMainActivity.class.getName(), web.getComponent().getClassName());
        // The web screen gets the advert page's address in its "banner" extra.
        assertEquals(base + "files/advert.html", web.getStringExtra("banner"));
        assertFalse(dialog.isShowing());
    }
}
