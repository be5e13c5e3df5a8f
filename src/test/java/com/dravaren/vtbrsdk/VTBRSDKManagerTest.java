/*
 * Drives VTBRSDKManager the way an app does. It downloads book resources into a custom files path,
 * sets a book so that a recognised page plays its voice, uploads reading behaviour and builds the
 * read-record URL. setUp points VTBRConfigure at a my-books folder and a device id unique to each
 * run, then uses FingerAudioWrapperTest.start to bring the SDK up with a test camera and logging
 * listeners. tearDown stops recognition, exits and clears both settings. readPage is the shared
 * first step of the last two tests.
 */
package com.dravaren.vtbrsdk;

import static com.dravaren.vtbrsdk.recognize.FingerAudioWrapperTest.playUntil;
import static com.dravaren.vtbrsdk.recognize.FingerAudioWrapperTest.recordPlayed;
import static com.dravaren.vtbrsdk.recognize.FingerAudioWrapperTest.show;
import static com.dravaren.vtbrsdk.recognize.FingerAudioWrapperTest.start;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cp.huiben.R;
import com.dravaren.vtbrsdk.recognize.VTRecognizeMgr;
import com.dravaren.vtbrsdk.utils.BehaviorTracker;
import com.solvevex.huiben.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The SDK's public calls as a reading app makes them, against the stand-in cloud. */
@RunWith(RobolectricTestRunner.class)
public class VTBRSDKManagerTest {
    private final List<String> log = new ArrayList<>();
    /**
     * nanoTime keeps the id unique, so uploaded can pick this run's line out of the shared store
     * file.
     */
    private final String deviceId = "vtbr-test-" + System.nanoTime();
    private List<DataSource> played;
    private Application app;
    private File books;
    private VTBRSDKManager sdk;
    private VTRecognizeMgr camera;

    @Before
    public void setUp() {
        // The hook must be in place before any player is made so that every sound source gets
        // recorded.
        played = recordPlayed();
        app = RuntimeEnvironment.getApplication();
        books = new File(app.getFilesDir(), "my-books");
        VTBRConfigure.customizeAppFilesPath(books.getPath());
        VTBRConfigure.customizeDeviceID(deviceId);
        sdk = new VTBRSDKManager(app);
        camera = start(sdk, log);
    }

    @After
    public void tearDown() {
        sdk.stopRecognize();
        sdk.exit();
        // Both settings are set through static calls, so they are reset for later tests.
        VTBRConfigure.customizeAppFilesPath(null);
        VTBRConfigure.customizeDeviceID(null);
    }

    @Test
    public void downloadBookResFetchesTheBookIntoTheFilesPath() {
        // Book 1002 must be absent before the download, or the later check would prove nothing.
        assertFalse(sdk.checkBookResExists(1002));
        sdk.downloadBookRes("sec-1002-b81c");
        // recorder logs the listener's end event as method, book id and flag, so this line marks
        // the finished download of book 1002.
        assertTrue(log.toString(), TestSupport.idleUntil(() -> log.contains("onUnzipComplete 1002 false"), 10000));
        assertTrue(sdk.checkBookResExists(1002));
        assertTrue(new File(books, "1002/unzip.txt").isFile());

        // An unknown security id ends in onGetBookInfoFail with code 1003 and message "book not
        // found".
        sdk.downloadBookRes("sec-no-such-book");
        assertTrue(TestSupport.idleUntil(() -> log.contains("onGetBookInfoFail 1003 book not found"), 10000));
    }

    @Test
    public void setupBookIdPlaysARecognisedPageOfThatBookWithoutAskingForIt() throws Exception {
        readPage();
        // Only the entries from the unzip onward are searched: with the book id set, recognising
        // its page must not trigger any book-info request.
        assertFalse(log.toString(), log.subList(log.indexOf("onUnzipComplete 1001 false"), log.size())
                .stream().anyMatch(s -> s.startsWith("onGetBookInfo")));
    }

    @Test
    public void theReadingIsUploadedAsBehaviourDataAndTheReadRecordServed() throws Exception {
        readPage();
        BehaviorTracker.getInstance().uploadData();         // as the reading screen does on pause
        // The test server appends behaviour uploads to this file as JSON lines.
        File store = new File("target/stub-server-store/sdk/behavior.jsonl");
        assertTrue(TestSupport.idleUntil(() -> uploaded(store) != null, 10000));
        String record = uploaded(store);
        // The record must name book 1001 and page 100103, the page shown in readPage. Its
        // audioTime must start with a nonzero digit, which means play time was counted.
        assertTrue(record, record.contains("\"bookId\":1001,\"pageId\":100103,\"pageType\":5"));
        assertTrue(record, record.matches(".*\"audioTime\":[1-9].*"));

        String url = sdk.getReadRecordUrl();
        String base = app.getString(R.string.server_base_url);
        // The URL is server_base_url followed by "sdk/record?" and carries this run's device id.
        // Its path, relative to the base, is then fetched from the test server and must render
        // "Reading record".
        assertTrue(url, url.startsWith(base + "sdk/record?") && url.contains("device_id=" + deviceId));
        assertTrue(TestSupport.stubGet(url.substring(base.length())).contains("Reading record"));
    }

    /** The book picked beforehand (downloaded, set up): a page shown plays its voice. */
    private void readPage() throws Exception {
        sdk.downloadBookRes("sec-1001-7f3a");
        assertTrue(log.toString(), TestSupport.idleUntil(() -> log.contains("onUnzipComplete 1001 false"), 10000));
        assertTrue(sdk.checkBookResExists(1001));
        // Both the recognised and the manual book id point at 1001 before its page is shown.
        sdk.setupBookId(1001);
        sdk.setupManualBookId(1001);
        show(camera, log, "pages/1001_p2.png");
        // Type 2 is a page voice, and its id is the page id 100103.
        assertTrue(log.toString(), playUntil(() -> log.contains("onAudioComplete 2 100103")));
        // The player was handed that page's voice file from the book's folder under the custom
        // files path.
        assertTrue(played.contains(DataSource.toDataSource(new File(books, "1001/p100103_voice.wav").getPath())));
    }

    private String uploaded(File store) {
        try {
            // readAllLines throws until the server has written the file; returning null then lets
            // idleUntil keep polling.
            for (String line : Files.readAllLines(store.toPath(), StandardCharsets.UTF_8)) {
                if (line.contains(deviceId)) {
                    return line;
                }
            }
        } catch (Exception e) {
            // not written yet
        }
        return null;
    }
}
