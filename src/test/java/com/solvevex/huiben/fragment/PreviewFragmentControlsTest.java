/*
 * Drives the preview page's controls on a running reading activity. After the refused licence
 * attempts, the test calls onInitSuccess, opens the camera through the preview surface and feeds
 * it page frames, so book 1001 is recognised, fetched and read aloud. With a page playing, it
 * checks the play button's delayed pause and immediate resume, replay's dependence on the network,
 * and the read-record and free-book dialogs. Click sounds are counted in the log and analytics
 * events in TestSupport.EVENTS. The media provider both sets durations and records every voice
 * file prepared, which is how page audio is seen to start.
 */
package com.solvevex.huiben.fragment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cp.huiben.R;
import com.dravaren.basesdk.VTBaseSDKManager;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.solvevex.huiben.TestSupport;
import com.solvevex.huiben.activity.VTBRU3dActivity;
import com.solvevex.huiben.preview.VTCameraPreview;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PreviewFragmentControlsTest {
    /**
     * Counts prepared sources whose name contains "_voice"; lastVoice keeps the latest one. Both
     * are atomic or volatile so the polling conditions see values written inside the media
     * provider.
     */
    private final AtomicInteger pageVoices = new AtomicInteger();
    private volatile String lastVoice = "";
    private ActivityController<VTBRU3dActivity> controller;
    private VTBRU3dActivity activity;

    @Before
    public void setUp() {
        TestSupport.startServer();
        TestSupport.grantAllPermissions();
        Robolectric.setupContentProvider(PicassoProvider.class);
        // system sounds are short; a book's sounds last a minute, so the page is still playing when pressed
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            // The data source string is read by reflection.
            String source = ReflectionHelpers.getField(ds, "dataSource");
            if (source.contains("_voice")) {
                lastVoice = source;
                pageVoices.incrementAndGet();
            }
            // Book sounds get 60 s and every other sound 200 ms.
            return new ShadowMediaPlayer.MediaInfo(source.contains("/books/") ? 60000 : 200, 0);
        });
        controller = Robolectric.buildActivity(VTBRU3dActivity.class).setup();
        activity = controller.get();
        shadowOf(getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Running pause, stop and destroy in full lets the audio engine drop this screen's
        // listeners before the next test.
        controller.pause().stop().destroy(); // the audio engine drops this screen's listeners
    }

    /** Advances the clock in 20 ms steps (sounds, delays), letting network and audio threads work, until the condition holds. */
    private static boolean advanceUntil(BooleanSupplier condition, long ms) throws InterruptedException {
        // Checks after each 20 ms looper step and returns at the first success, sleeping 20 ms of
        // real time between steps. ms bounds the device time, not the real time.
        for (long t = 0; t < ms; t += 20) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    private void show(Camera camera, String page) throws Exception {
        // The same frame is fed twice, as a page held still, which is what recognition needs.
        byte[] frame = TestSupport.nv21Frame(page);
        shadowOf(camera).invokePreviewCallback(frame);
        shadowOf(camera).invokePreviewCallback(frame); // held still: recognised
    }

    /**
     * Behind the licence, the camera sees page 1 of book 1001 (its pack is fetched), then the reader
     * turns to page 2, whose audio plays (page 1's may be refused while the download tip still holds
     * the voice: see the report).
     */
    private void readPage() throws Exception {
        // the licence refuses (first try and three retries) before the test plays its success
        assertTrue(TestSupport.idleUntil(() -> played("sys_startup_license_false") >= 4, 10000));
        // Success is reported directly, and the surface callback is called on the preview itself
        // to open the camera read below by reflection.
        activity.onInitSuccess();
        VTCameraPreview preview = activity.findViewById(R.id.sv_preview);
        preview.surfaceCreated(preview.getHolder());
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mCameraCtrl"), "mCamera");
        assertTrue(advanceUntil(() -> played("sys_br_ef_start") > 0, 3000)); // welcome over, recognition starts
        show(camera, "pages/1001_p1.png");
        ProgressBar progress = activity.findViewById(R.id.pb_download_progress);
        // Progress reaching 100 marks the book pack as downloaded before page 2 is shown.
        assertTrue(advanceUntil(() -> progress.getProgress() == 100, 15000));
        show(camera, "pages/1001_p2.png");
        // Waits for the voice the test expects for page 2, the reading-state bar and audio that is
        // not stopped.
        assertTrue(advanceUntil(() -> lastVoice.contains("p100103_voice")
                && activity.findViewById(R.id.ll_read_state).getVisibility() == View.VISIBLE
                && !VTAudioCtrl.getInstance().isVoiceStop(), 10000));
    }

    /** How often the audio engine was asked for a system sound. */
    private static long played(String sound) {
        // Substring count over the audio engine's log lines.
        return ShadowLog.getLogsForTag("VTAudioCtrl").stream().filter(l -> l.msg.contains(sound)).count();
    }

    @Test
    public void playButtonPausesAfter300msAndSecondPressResumes() throws Exception {
        readPage();
        ImageView play = activity.findViewById(R.id.iv_play_ctrl);
        TextView label = activity.findViewById(R.id.tv_play_ctrl);
        // mark is the current length of the event record, so eventStored only looks at events
        // logged after it.
        long mark = TestSupport.EVENTS.length();
        long clicks = played("sys_btn_ef_click");

        play.performClick();
        assertEquals(clicks + 1, played("sys_btn_ef_click"));
        // The label still reads 暂停 at 250 ms and switches to 播放 by 300 ms. Then the play icon
        // shows, the voice stops and the pause event is stored.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals("暂停", label.getText().toString());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals("播放", label.getText().toString());
        assertEquals(R.mipmap.ic_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        assertTrue(TestSupport.idleUntil(() -> VTAudioCtrl.getInstance().isVoiceStop(), 3000));
        assertTrue(TestSupport.idleUntil(() -> TestSupport.eventStored(mark, "click_btn_previewpage_pause", "CLICK"), 5000));

        // The second press resumes at once: label and icon change without any looper time, and the
        // voice restarts.
        play.performClick();
        assertEquals(clicks + 2, played("sys_btn_ef_click"));
        assertEquals("暂停", label.getText().toString());
        assertEquals(R.mipmap.ic_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        assertTrue(TestSupport.idleUntil(() -> !VTAudioCtrl.getInstance().isVoiceStop(), 3000));
        assertTrue(TestSupport.idleUntil(() -> TestSupport.eventStored(mark, "click_btn_previewpage_play", "CLICK"), 5000));
    }

    @Test
    public void replayPlaysThePageAgainOnlyWithNetwork() throws Exception {
        readPage();
        View replay = activity.findViewById(R.id.iv_replay);
        long mark = TestSupport.EVENTS.length();
        long clicks = played("sys_btn_ef_click");
        int voices = pageVoices.get();

        // Replay prepares page 2's voice again and logs the rereading event.
        replay.performClick();
        assertEquals(clicks + 1, played("sys_btn_ef_click"));
        assertTrue(advanceUntil(() -> pageVoices.get() > voices && lastVoice.contains("p100103_voice"), 3000));
        assertTrue(TestSupport.idleUntil(() -> TestSupport.eventStored(mark, "click_btn_previewpage_rereading", "CLICK"), 5000));

        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // With the network reported gone, replay still plays its click sound, but no new voice is
        // prepared within 1 s of device time.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        int offline = pageVoices.get();
        replay.performClick();
        assertEquals(clicks + 2, played("sys_btn_ef_click"));
        advanceUntil(() -> false, 1000);
        assertEquals(offline, pageVoices.get());
    }

    /** The dialog now on screen (checked showing); close taps its close button. */
    private static Dialog shown() {
        // Idling runs the posted show before the latest dialog is read.
        shadowOf(getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void close(Dialog dialog) {
        dialog.findViewById(R.id.iv_close).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void readRecordShowsQrOfRecordUrlAndFreeBookDialogShowsAndCloses() throws Exception {
        // No page is read here; both dialogs are opened straight after setUp.
        long clicks = played("sys_btn_ef_click");
        activity.findViewById(R.id.iv_readRecord).performClick();
        Dialog record = shown();
        Bitmap qr = ((BitmapDrawable) ((ImageView) record.findViewById(R.id.iv_readRecord_qrCode)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // Decodes the QR bitmap with ZXing and compares it with the read-record URL the SDK gives.
        assertEquals(VTBaseSDKManager.getInstance().getReadRecordQRUrl(), new MultiFormatReader().decode(new BinaryBitmap(
                new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
        close(record);

        activity.findViewById(R.id.iv_free_book).performClick();
        Dialog freeBook = shown();
        assertTrue(freeBook.findViewById(R.id.tv_free_book_title).isShown());
        close(freeBook);
        // One click sound for each of the four taps: two opens and two closes.
        assertEquals(clicks + 4, played("sys_btn_ef_click"));
    }
}
