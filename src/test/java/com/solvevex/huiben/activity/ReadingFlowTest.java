package com.solvevex.huiben.activity;

import static android.os.Looper.getMainLooper;
import static com.dravaren.vtbrsdk.recognize.FingerAudioWrapperTest.play;
import static com.dravaren.vtbrsdk.recognize.FingerAudioWrapperTest.playUntil;
import static com.dravaren.vtbrsdk.recognize.FingerAudioWrapperTest.recordPlayed;
import static com.solvevex.huiben.activity.VTBRU3dActivityTest.recognizing;
import static com.solvevex.huiben.activity.VTBRU3dActivityTest.sounds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cp.huiben.R;
import com.dravaren.basesdk.VTBaseSDKManager;
import com.dravaren.basesdk.api.RecognizeCallback;
import com.dravaren.basesdk.network.entity.RecognizeEntity;
import com.dravaren.vtbrsdk.recognize.VTRecognizeMgrTest;
import com.dravaren.vtbrsdk.utils.PathUtil;
import com.google.gson.Gson;
import com.solvevex.huiben.TestSupport;
import com.solvevex.huiben.fragment.PreviewFragment;
import com.solvevex.huiben.preview.VTCameraPreview;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;

/** The reading screen behind the licence: camera frames of a catalogue page are read aloud. */
@RunWith(RobolectricTestRunner.class)
public class ReadingFlowTest {
    private final List<DataSource> played = recordPlayed();
    private ActivityController<VTBRU3dActivity> controller;

    @After
    public void tearDown() {
        controller.pause();
    }

    /** The reading screen once the SDK has accepted the licence and the prologue has started recognition. */
    private VTBRU3dActivity startReading() throws Exception {
        TestSupport.startServer();
        TestSupport.grantAllPermissions();
        Robolectric.setupContentProvider(PicassoProvider.class);
        controller = Robolectric.buildActivity(VTBRU3dActivity.class).setup();
        VTBRU3dActivity a = controller.get();
        // the start's licence attempt and its three retries are refused first
        assertTrue(playUntil(() -> sounds("sys_startup_license_false.mp3") == 4));
        play(500);
        a.onInitSuccess();
        VTCameraPreview preview = a.findViewById(R.id.sv_preview);
        preview.surfaceCreated(preview.getHolder());
        assertTrue(playUntil(() -> recognizing(a)));
        return a;
    }

    /** The camera sees the page held still (two equal frames after a moving one). */
    private static void show(VTBRU3dActivity a, String image) throws Exception {
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(a, "mCameraCtrl"), "mCamera");
        byte[] f = TestSupport.nv21Frame(image);
        shadowOf(camera).invokePreviewCallback(new byte[f.length]);
        shadowOf(camera).invokePreviewCallback(f);
        shadowOf(camera).invokePreviewCallback(f);
    }

    private static DataSource page(String name) {
        return DataSource.toDataSource(PathUtil.getBookFilesPath(RuntimeEnvironment.getApplication(), 1001) + "/" + name);
    }

    private static String text(VTBRU3dActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void pageFrameShowsTheBookCardAndReadsThePageAloud() throws Exception {
        VTBRU3dActivity a = startReading();
        show(a, "pages/1001_p1.png");
        // new book: book info, resource download with its tips and progress, unzip, then the page
        assertTrue(playUntil(() -> PathUtil.getBookFilesPath(a, 1001) != null && played.contains(page("p100102_voice.wav"))));
        assertTrue(new File(PathUtil.getBookFilesPath(a, 1001), "unzip.txt").exists());
        assertEquals(1, sounds("sys_res_download_ef_start.mp3"));
        assertEquals(100, ((ProgressBar) a.findViewById(R.id.pb_download_progress)).getProgress());
        assertTrue(played.contains(page("b1001_bg.wav")) && played.contains(page("p100102_ef.wav")));

        assertEquals(a.getString(R.string.book_name, "Little Bea..."), text(a, R.id.tv_bookName));
        assertEquals(a.getString(R.string.author, "Ann Placeholder"), text(a, R.id.tv_author));
        assertEquals(a.getString(R.string.publisher, "Stub Press"), text(a, R.id.tv_publisher));
        ImageView cover = a.findViewById(R.id.iv_cover_image);
        assertTrue(TestSupport.idleUntil(() -> cover.getDrawable() != null, 10000));

        // page audio started: read state; completed: play button reset and the page-turn tips start
        ImageView playCtrl = a.findViewById(R.id.iv_play_ctrl);
        assertSame(PreviewFragment.TAG_PLAY, playCtrl.getTag());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_read_state).getVisibility());
        assertTrue(playUntil(() -> playCtrl.getTag() == null));
        assertTrue(a.mRecognizeAudioTips.hasMessages(112));     // MSG_PAGETURN_TIPS, 30 s ahead

        show(a, "pages/1001_p2.png");      // a new page of the same book: no download, its audio
        assertTrue(playUntil(() -> played.contains(page("p100103_voice.wav"))));
        assertEquals(1, sounds("sys_res_download_ef_start.mp3"));
    }

    @Test
    public void coverTipsWeakNetworkAndRecognitionErrorTips() throws Exception {
        VTBRU3dActivity a = startReading();
        for (int i = 0; i < 7; i++) {      // no book yet: a cover tip every 30 s, five in all
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
            play(500);
        }
        assertEquals(5, sounds("sys_br_showcover_tips_"));

        show(a, "fixtures/unknown.png");    // 1001 "book": the book tip, at most once in 9 s
        assertTrue(playUntil(() -> sounds("sys_bs_book.mp3") == 1));
        show(a, "fixtures/unknown.png");
        play(2000);
        assertEquals(1, sounds("sys_bs_book.mp3"));
        play(7000);
        show(a, "fixtures/unknown.png");
        assertTrue(playUntil(() -> sounds("sys_bs_book.mp3") == 2));

        // network failures of a recognition as the SDK reports them: timeouts have a tip
        RecognizeCallback sdk = ReflectionHelpers.getField(VTBaseSDKManager.getInstance(), "mRecognizeCallback");
        sdk.onRecognizeFail(110, "connect failed");
        sdk.onRecognizeFail(122, "read timed out");
        play(1000);
        assertEquals(1, sounds("sys_network_timeout.mp3"));
        play(15000);
        sdk.onRecognizeFail(120, "connect timed out");
        assertTrue(playUntil(() -> sounds("sys_network_timeout.mp3") == 2));

        // a book being read; a new page's answer that took 4 s: the unstable tip, then that page
        VTRecognizeMgrTest.seed(a, 1001, true);
        show(a, "pages/1001_p1.png");
        assertTrue(playUntil(() -> played.contains(page("p100102_voice.wav"))));
        play(1000);
        Gson gson = new Gson();
        String p2 = "{'data':{'page':{'bookId':1001,'pageId':100103,'type':5,'pagination':2}}}";
        sdk.onRecognizeSuccess(gson.fromJson(p2, RecognizeEntity.BrsBean.class), 12000);    // 10 s or more: dropped
        play(1000);
        assertFalse(played.contains(page("p100103_voice.wav")));
        sdk.onRecognizeSuccess(gson.fromJson(p2, RecognizeEntity.BrsBean.class), 4000);
        assertEquals(1, sounds("sys_network_unstable.mp3"));
        assertFalse(played.contains(page("p100103_voice.wav")));
        assertTrue(playUntil(() -> played.contains(page("p100103_voice.wav"))));
    }
}
