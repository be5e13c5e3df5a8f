package com.dravaren.vtbrsdk.recognize;

import static android.os.Looper.getMainLooper;
import static com.dravaren.basesdk.VTBaseSDKManagerTest.recorder;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import com.dravaren.basesdk.VTBaseSDKManager;
import com.dravaren.basesdk.recognize.alg.Point2f;
import com.dravaren.vtbrsdk.VTBRConfigure;
import com.dravaren.vtbrsdk.VTBRSDKManager;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.dravaren.vtbrsdk.base.AbstractVTCameraCtrl;
import com.dravaren.vtbrsdk.listener.IAudioStateListener;
import com.dravaren.vtbrsdk.listener.IDownloadListener;
import com.dravaren.vtbrsdk.listener.IFingerDetectListener;
import com.dravaren.vtbrsdk.listener.IRecognizeListener;
import com.dravaren.vtbrsdk.utils.PathUtil;
import com.solvevex.huiben.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Finger reading through the SDK as a reader joins it: camera frames of a page with a fingertip. */
@RunWith(RobolectricTestRunner.class)
public class FingerAudioWrapperTest {
    private static final String EFFECT = "onAudioStart 1 " + 0x10001;
    private final List<String> log = new ArrayList<>();
    private List<DataSource> played;
    private Application app;
    private VTBRSDKManager sdk;
    private VTRecognizeMgr rec;

    @Before
    public void readBookPage() throws Exception {
        played = recordPlayed();
        app = RuntimeEnvironment.getApplication();
        sdk = new VTBRSDKManager(app);
        rec = start(sdk, log);
        show(rec, log, "pages/1001_p1.png");
        assertTrue(log.toString(), TestSupport.idleUntil(() -> log.contains("onUnzipComplete 1001 true"), 15000));
    }

    @After
    public void tearDown() {
        VTBRConfigure.setFingerDdEnable(true);
        sdk.stopRecognize();
        sdk.exit();
    }

    /** Every sound a player is given, 200 ms long; asset sounds named by their offset in the package. */
    public static List<DataSource> recordPlayed() {
        List<DataSource> played = Collections.synchronizedList(new ArrayList<>());
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(200, 0);
        });
        return played;
    }

    /** Starts the SDK as a reader does, with a camera whose frames the test hands in; its events go to the log. */
    public static VTRecognizeMgr start(VTBRSDKManager sdk, List<String> log) {
        TestSupport.startServer();
        stopAudio();
        VTRecognizeMgr[] camera = new VTRecognizeMgr[1];
        sdk.init();
        sdk.setRecognizeListener(recorder(IRecognizeListener.class, log));
        sdk.setDownloadListener(recorder(IDownloadListener.class, log));
        sdk.setFingerDetectListener(recorder(IFingerDetectListener.class, log));
        sdk.setAudioStateListener(recorder(IAudioStateListener.class, log));
        sdk.openCamera(new AbstractVTCameraCtrl() {
            @Override
            public void openCamera(int id, int width, int height, ICameraPreviewCallback callback) {
                camera[0] = (VTRecognizeMgr) callback;
            }

            @Override
            public void closeCamera() {
            }
        });
        sdk.startRecognize();
        return camera[0];
    }

    @Test
    public void fingertipOnHotZonePlaysEffectThenTheZoneAudio() throws Exception {
        show(rec, log, "fixtures/1001_p1_finger_zone1.png");
        // zone index 0 (the rectangle) and the whole-page frame behind every zone
        assertTrue(log.toString(), log.contains("onFingerDetectSuccess [0, 2] [zone-rect, ]"));
        assertTrue(log.toString(), playUntil(() -> log.contains("onAudioStart 2 0")));
        int effect = log.indexOf(EFFECT);
        int done = log.indexOf("onAudioComplete 1 " + 0x10001);
        assertTrue(log.toString(), effect >= 0 && done > effect && log.indexOf("onAudioStart 2 0") > done);
        assertTrue(played.contains(asset("sys_finger_hotzone_ef.mp3")));
        assertTrue(played.contains(bookFile("z100102_1.wav")));
    }

    @Test
    public void fingertipOutsideZonesPlaysTheOtherEffectAtMostOnceASecond() throws Exception {
        DataSource other = asset("sys_finger_nonehotzone_ef.mp3");
        show(rec, log, "fixtures/1001_p1_finger_none.png");
        assertTrue(log.toString(), log.contains("onFingerDetectSuccess [2] []"));
        finger(0.75f, 0.25f);       // the same second: no effect
        assertTrue(playUntil(() -> played.contains(other)));
        play(200);
        assertEquals(1, Collections.frequency(played, other));
        Thread.sleep(1000);     // the limit counts wall-clock time
        finger(0.75f, 0.25f);
        assertTrue(playUntil(() -> Collections.frequency(played, other) == 2));
        assertFalse(log.contains(EFFECT));
    }

    @Test
    public void noFingerSoundWhenSwitchedOffOrWhileADownloadRuns() throws Exception {
        VTBRConfigure.setFingerDdEnable(false);
        show(rec, log, "fixtures/1001_p1_finger_zone1.png");
        assertTrue(log.contains("onFingerDetectSuccess [0, 2] [zone-rect, ]"));   // still reported
        play(1000);

        VTBRConfigure.setFingerDdEnable(true);
        sdk.downloadBookRes("sec-1002-b81c");
        long end = System.currentTimeMillis() + 10000;
        while (!log.contains("onDownloadStart 1002 false") && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).runOneTask();
            Thread.sleep(5);
        }
        finger(0.25f, 0.30f);       // the SDK reports a fingertip on zone 0 mid-download
        assertTrue(TestSupport.idleUntil(() -> log.contains("onUnzipComplete 1002 false"), 10000));
        play(1000);
        assertFalse(log.contains(EFFECT));
        assertFalse(played.contains(bookFile("z100102_1.wav")));

        finger(0.25f, 0.30f);       // download over: it plays again
        assertTrue(playUntil(() -> log.contains(EFFECT) && played.contains(bookFile("z100102_1.wav"))));
    }

    @Test
    public void hitTestFindsEveryZoneHoldingThePoint() {
        VTBaseSDKManager base = VTBaseSDKManager.getInstance();
        float[][] zones = {
                {0.45f, 0.5f, 0.1f, 0.15f},                      // rectangle by two corners, any order
                {0.55f, 0.9f, 0.9f, 0.9f, 0.725f, 0.55f},        // triangle
                {0f, 0f, 0.6f, 0f, 0.6f, 0.6f, 0.3f, 0.2f},      // concave polygon (notch at the left)
                {0.2f, 0.2f}};                                   // one point: no area
        int[] types = {1, 2, 2, 1};
        assertArrayEquals(new int[]{0, 2}, base.getAvailableFDFrameIndexes(zones, types, 0.4f, 0.3f));
        assertArrayEquals(new int[]{0}, base.getAvailableFDFrameIndexes(zones, types, 0.2f, 0.4f));   // in the notch
        assertArrayEquals(new int[]{0}, base.getAvailableFDFrameIndexes(zones, types, 0.45f, 0.5f));  // on the corner
        assertArrayEquals(new int[]{1}, base.getAvailableFDFrameIndexes(zones, types, 0.72f, 0.8f));
        // inside the triangle's bounding box but outside the triangle; as a rectangle it would hit
        assertArrayEquals(new int[0], base.getAvailableFDFrameIndexes(zones, types, 0.58f, 0.6f));
        assertArrayEquals(new int[]{1}, base.getAvailableFDFrameIndexes(zones, new int[]{2, 1, 2, 1}, 0.58f, 0.6f));
    }

    /** Ends an audio engine (and its listeners) that an earlier test left running. */
    public static void stopAudio() {
        try {
            VTAudioCtrl.getInstance().exit();
        } catch (NullPointerException notRunning) {
            // not started
        }
    }

    /** Shows a page to the camera until the SDK has answered it. */
    public static void show(VTRecognizeMgr rec, List<String> log, String image) throws Exception {
        byte[] f = TestSupport.nv21Frame(image);
        int n = log.size();
        rec.onPreview(f);
        rec.onPreview(f);
        assertTrue(image, TestSupport.idleUntil(() -> log.subList(n, log.size()).stream()
                .anyMatch(s -> s.startsWith("onRecognize")), 10000));
    }

    /** Lets the audio run for ms of device time, 50 ms a step, its thread catching up at each. */
    public static void play(long ms) {
        for (long t = 0; t <= ms; t += 50) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().getName().equals("VTAudioCtrl") && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(t < ms ? 50 : 0));
        }
    }

    /** Lets the audio run until the condition holds (at most 10 s of real time). */
    public static boolean playUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            play(50);
            Thread.sleep(5);
        }
        return done.getAsBoolean();
    }

    private DataSource asset(String name) throws IOException {
        AssetFileDescriptor afd = app.getAssets().openFd(name);
        return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    private DataSource bookFile(String name) {
        return DataSource.toDataSource(PathUtil.getBookFilesPath(app, 1001) + File.separator + name);
    }

    /** The SDK's report of a fingertip at relative (x, y) of the 480x360 image. */
    private void finger(float x, float y) {
        Point2f relative = new Point2f();
        Point2f absolute = new Point2f();
        relative.x = x;
        relative.y = y;
        absolute.x = x * 480;
        absolute.y = y * 360;
        rec.onFingerDetectSuccess(new Point2f[]{absolute}, new Point2f[]{relative});
    }
}
