/*
 * Tests the VTAudioCtrl singleton and VTAudioPlayer over Robolectric's ShadowMediaPlayer, where
 * every sound lasts 200 ms. Each MediaPlayer is recorded with its creation time in device time:
 * indexOf finds a file's player and startOf gives when it began. The state listener logs "start"
 * or "complete" with type and id, and marks any call made off the main thread. voice and page
 * build the inputs, while play and playUntil advance the audio thread and the main looper.
 * Together the tests fix voice order by start time, priority refusal, effects that skip priority,
 * pause, resume and stop, and the cancelling of queued voices.
 */
package com.dravaren.vtbrsdk.audio;

import static com.dravaren.basesdk.VTBaseSDKManagerTest.recorder;
import static com.dravaren.vtbrsdk.recognize.FingerAudioWrapperTest.play;
import static com.dravaren.vtbrsdk.recognize.FingerAudioWrapperTest.playUntil;
import static com.dravaren.vtbrsdk.recognize.FingerAudioWrapperTest.stopAudio;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;

import com.dravaren.vtbrsdk.VTBRSDKManager;
import com.dravaren.vtbrsdk.audio.base.AudioConfig;
import com.dravaren.vtbrsdk.audio.base.AudioItem;
import com.dravaren.vtbrsdk.audio.base.BasePlayer;
import com.dravaren.vtbrsdk.audio.base.IPlayerListener;
import com.dravaren.vtbrsdk.listener.IAudioStateListener;
import com.solvevex.huiben.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VTAudioCtrlTest {
    private final List<String> log = new ArrayList<>();
    /**
     * Both lists are filled by the creation hook and read by the test, so they are synchronized.
     * Index i in both lists refers to the same player.
     */
    private final List<MediaPlayer> players = Collections.synchronizedList(new ArrayList<>());
    private final List<Long> created = Collections.synchronizedList(new ArrayList<>());
    private final VTAudioCtrl ctrl = VTAudioCtrl.getInstance();

    @Before
    public void setUp() {
        new VTBRSDKManager(RuntimeEnvironment.getApplication());     // the SDK's context, for asset sounds
        // Every source lasts 200 ms; one test gives a single path -1 as the second value, which
        // makes its preparation fail.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            created.add(SystemClock.uptimeMillis());
            players.add(player);
        });
        // An earlier test may have left the singleton running, so it is stopped before init.
        stopAudio();
        ctrl.init();
        ctrl.registerAudioStateListener(new IAudioStateListener() {
            @Override
            public void onAudioStart(int type, int id) {
                // onMain adds " off-main" to calls on any other thread, so the exact log
                // comparisons below also prove main-thread delivery.
                log.add("start " + type + " " + id + onMain());
            }

            @Override
            public void onAudioComplete(int type, int id) {
                log.add("complete " + type + " " + id + onMain());
            }
        });
    }

    @After
    public void tearDown() {
        ctrl.exit();
    }

    @Test
    public void pageVoicesPlayByStartTimeAndCompleteOnceTypedAsPageOnTheMainThread() throws Exception {
        ctrl.playPageAudio(page(500, voice("/book/v1.wav", 0f, 500, 7), voice("/book/v2.wav", 1.0f, 500, 7)));
        assertTrue(log.toString(), playUntil(() -> log.contains("complete 2 7")));
        // v2 starts 1 s after v1 although v1 lasted 200 ms
        long gap = startOf("/book/v2.wav") - startOf("/book/v1.wav");
        // startTime is in seconds; the gap between player creation times shows that 1.0f means
        // 1000 ms, not the end of v1.
        assertEquals(1000, gap);
        // Each voice logs its own start, but the page sends a single completion after the last
        // voice.
        assertEquals(Arrays.asList("start 2 7", "start 2 7", "complete 2 7"), log);
    }

    @Test
    public void aVoiceBelowTheCurrentPriorityIsRefusedWhileEffectsAlwaysPlay() throws Exception {
        ctrl.playPageAudio(page(600, voice("/book/v1.wav", 0f, 600, 7)));
        assertTrue(TestSupport.idleUntil(() -> log.contains("start 2 7"), 10000));   // device time stands
        // Priority 500 is below the playing page's 600, so this sound and the next page list are
        // refused and never get a player.
        ctrl.playSysAudio(voice("/sys/low.wav", 0f, 500, 1));
        ctrl.playPageAudio(page(500, voice("/book/other.wav", 0f, 500, 8)));
        // A type 2 item plays whatever the priority and sends no start or complete to the
        // listener, as the exact log below shows.
        ctrl.playSysAudio(new AudioItem.Builder().setFilePath("/sys/effect.wav").setLocal(false).setType(2).build());
        ctrl.playSysAudio(voice("/sys/high.wav", 0f, 700, 2));         // replaces the page voice
        assertTrue(playUntil(() -> log.contains("complete 1 2")));
        // -1 means no player was ever created for that file.
        assertEquals(-1, startOf("/sys/low.wav"));
        assertEquals(-1, startOf("/book/other.wav"));
        assertTrue(startOf("/sys/effect.wav") >= 0);

        // idle again (priority 0): a sound from the assets at priority 0 plays
        ctrl.playSysAudio(new AudioItem.Builder().setFilePath("sys_btn_ef_click.mp3").setId(3).build());
        assertTrue(playUntil(() -> log.contains("complete 1 3")));
        // v1 is replaced and never logs a completion; the asset sound runs under id 3.
        assertEquals(Arrays.asList("start 2 7", "start 1 2", "complete 1 2", "start 1 3", "complete 1 3"), log);
    }

    @Test
    public void pauseHoldsTheVoiceResumeGoesOnAndStopDropsTheQueue() throws Exception {
        ctrl.playPageAudio(page(600, voice("/book/v1.wav", 0f, 600, 7), voice("/book/v2.wav", 1.0f, 600, 7)));
        assertTrue(TestSupport.idleUntil(() -> log.contains("start 2 7"), 10000));   // device time stands
        MediaPlayer v1 = players.get(indexOf("/book/v1.wav"));
        ctrl.pauseAllAudios();
        play(1000);
        // The 200 ms sound is still paused after 1000 ms, so pausing holds the player in place.
        assertEquals(State.PAUSED, shadowOf(v1).getState());
        ctrl.resumeAllAudios();
        // Resume restarts the same player object.
        assertTrue(TestSupport.idleUntil(() -> shadowOf(v1).getState() == State.STARTED, 10000));
        ctrl.stopAllAudios();
        play(2000);
        // v2's start at 1 s is long past, yet no player was made for it, so stopping dropped the
        // queued item.
        assertEquals(-1, startOf("/book/v2.wav"));
        // Stopping sends no completion.
        assertEquals(Collections.singletonList("start 2 7"), log);
    }

    @Test
    public void aNewVoiceListCancelsTheDelayedItemsOfTheOldOne() throws Exception {
        ctrl.playPageAudio(page(500, voice("/book/v1.wav", 0f, 500, 7), voice("/book/v2.wav", 1.0f, 500, 7)));
        play(500);      // v1 is over, v2 waits on the player's handler
        ctrl.playSysAudio(voice("/sys/high.wav", 0f, 700, 2));
        assertTrue(playUntil(() -> log.contains("complete 1 2")));
        // v2 would be due by now; no player was made for it, so the new list removed the delayed
        // post.
        play(1000);
        assertEquals(-1, startOf("/book/v2.wav"));
    }

    @Test
    public void aSoundThatFailsToPrepareIsReportedAsAnError() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/book/bad.wav"), new ShadowMediaPlayer.MediaInfo(200, -1));
        // Used directly on the main looper, without the controller.
        VTAudioPlayer player = new VTAudioPlayer(Looper.getMainLooper());
        player.setListener(recorder(IPlayerListener.class, log));
        player.playAudios(Collections.singletonList(voice("/book/bad.wav", 0f, 600, 7)));
        assertEquals(BasePlayer.ERROR, player.getState());
        // The listener gets the path, code -2 and a message for the failed preparation.
        assertEquals(Collections.singletonList("onError /book/bad.wav -2 prepare occur exception"), log);
    }

    private static AudioItem voice(String path, float startAt, int priority, int id) {
        return new AudioItem.Builder().setFilePath(path).setStartTime(startAt).setLocal(false)
                .setPriority(priority).setId(id).build();
    }

    private static AudioConfig page(int priority, AudioItem... voices) {
        AudioConfig config = new AudioConfig();
        for (AudioItem item : voices) {
            config.putVoiceAudio(item);
        }
        // Voices played later through playSysAudio are weighed against this page priority: 500
        // against 600 is refused, while 700 replaces the page.
        config.priority = priority;
        return config;
    }

    /** Device time at which a player for the file was made, or -1. */
    private long startOf(String path) {
        int i = indexOf(path);
        // The same index in created gives the player's creation time.
        return i < 0 ? -1 : created.get(i);
    }

    private int indexOf(String path) {
        synchronized (players) {
            for (int i = 0; i < players.size(); i++) {
                // The first player whose source matches the path wins, so a file played twice
                // reports its first start.
                if (DataSource.toDataSource(path).equals(shadowOf(players.get(i)).getDataSource())) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static String onMain() {
        return Looper.myLooper() == Looper.getMainLooper() ? "" : " off-main";
    }
}
