/*
 * Drives VTRecognizeMgr under Robolectric with camera frames built from page images, then checks
 * the entries that start(sdk, log) adds to log, the sounds gathered in played and the files left
 * under the book folder. seed copies a book's files from stubs/server/data/sdk/books into the app
 * files path, as if it had been downloaded earlier. The tests cover five cases: pruning old books
 * when free space is low, playing a seeded page, downloading again when local resources are older,
 * unmarked or unparsable, and reporting download and unzip failures. tearDown restores the default
 * path and the disk sizes, so each test starts from the same storage.
 */
package com.dravaren.vtbrsdk.recognize;

import static com.dravaren.vtbrsdk.recognize.FingerAudioWrapperTest.play;
import static com.dravaren.vtbrsdk.recognize.FingerAudioWrapperTest.playUntil;
import static com.dravaren.vtbrsdk.recognize.FingerAudioWrapperTest.recordPlayed;
import static com.dravaren.vtbrsdk.recognize.FingerAudioWrapperTest.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import com.dravaren.vtbrsdk.VTBRSDKManager;
import com.dravaren.vtbrsdk.utils.PathUtil;
import com.solvevex.huiben.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Recognition and page reading through the SDK as VTBRSDKManager joins it, against the stand-in cloud. */
@RunWith(RobolectricTestRunner.class)
public class VTRecognizeMgrTest {
    /**
     * Entries are compared by exact text, such as "onDownloading 100 1001 true", and by index
     * where order matters.
     */
    private final List<String> log = new ArrayList<>();
    /**
     * Tests clear this between steps so that only what a later step plays is counted.
     */
    private final List<DataSource> played = recordPlayed();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Fixed when the test object is built, so a later PathUtil.customizeAppFilesPath call does not
     * move it.
     */
    private final File books = new File(PathUtil.getAppFilesDirPath(app));
    private final VTBRSDKManager sdk = new VTBRSDKManager(app);

    @After
    public void tearDown() {
        sdk.stopRecognize();
        sdk.exit();
        // Undoes the redirect made in downloadAndUnzipErrorsReachTheListener. The next line drops
        // sizes registered with ShadowStatFs, so later tests in the same JVM see the default disk
        // again.
        PathUtil.customizeAppFilesPath(null);
        ShadowStatFs.reset();
    }

    /** Puts a book's resources where an unzipped download leaves them; marked: with the unzip.txt marker. */
    public static File seed(Context ctx, int bookId, boolean marked) throws IOException {
        // The folder is named by the book id under the app files path, the same place books points
        // to while the path is not customised.
        File dir = new File(PathUtil.getAppFilesDirPath(ctx), String.valueOf(bookId));
        dir.mkdirs();
        // Requires a stubs folder for bookId. The copy is flat (one level) and replaces existing
        // files, so seeding again restores edited configs.
        for (File f : new File("stubs/server/data/sdk/books/" + bookId).listFiles()) {
            Files.copy(f.toPath(), new File(dir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // An unmarked seed, as 1002 in the third test, is downloaded again even though its files
        // are present.
        if (marked) {
            new File(dir, "unzip.txt").createNewFile();
        }
        return dir;
    }

    private DataSource file(String name) {
        // Resolved through books, so it names the seeded copy of 1001 only while the files path is
        // not customised.
        return DataSource.toDataSource(new File(books, "1001/" + name).getPath());
    }

    /** The camera sees the page held still (two equal frames after a moving one) until the SDK answers. */
    private void show(VTRecognizeMgr rec, String image) throws Exception {
        // The first frame is all zero bytes of the same length, so it differs from the page and
        // counts as motion; the two equal frames after it are the page held still.
        byte[] f = TestSupport.nv21Frame(image);
        // Only entries added after this index count, so an earlier recognition cannot satisfy the
        // wait.
        int n = log.size();
        rec.onPreview(new byte[f.length]);
        rec.onPreview(f);
        rec.onPreview(f);
        assertTrue(image, TestSupport.idleUntil(() -> log.subList(n, log.size()).stream()
                .anyMatch(s -> s.startsWith("onRecognize")), 10000));
    }

    private boolean awaitLog(String entry) {
        // Allows 15 s, longer than show's 10 s, because a download and unzip must finish.
        return TestSupport.idleUntil(() -> log.contains(entry), 15000);
    }

    @Test
    public void newBookPrunesTheOlderHalfWhenStorageIsLowThenDownloadsAndUnzips() throws Exception {
        // Four empty book folders, 2001 to 2004, with modification times one second apart and
        // rising, so 2001 is the oldest.
        for (int i = 1; i <= 4; i++) {
            new File(books, "200" + i).mkdirs();
            new File(books, "200" + i).setLastModified(1_600_000_000_000L + i * 1000);
        }
        ShadowStatFs.registerStats(books, 100, 10, 10);     // 40 KB left
        VTRecognizeMgr rec = start(sdk, log);
        show(rec, "pages/1001_p1.png");
        assertTrue(log.toString(), awaitLog("onUnzipComplete 1001 true"));
        // The last word differs between a book seeded current ("false" in the next test) and one
        // that has to be fetched ("true" here).
        assertTrue(log.toString(), log.indexOf("onGetBookInfoSuccess 1001 true") < log.indexOf("onDownloadStart 1001 true"));
        assertTrue(log.contains("onDownloading 100 1001 true"));

        // Of the four folders, the two oldest (2001 and 2002) must be gone and the two newest
        // kept.
        assertFalse(new File(books, "2001").exists());
        assertFalse(new File(books, "2002").exists());
        assertTrue(new File(books, "2003").exists() && new File(books, "2004").exists());
        assertTrue(new File(books, "1001/unzip.txt").exists() && new File(books, "1001/audio.json").exists());
        // list() must return an empty array. If the download folder were missing it would return
        // null and this assertion would fail too.
        assertArrayEquals(new String[0], new File(PathUtil.getDownloadDirPath(app)).list());   // the zip is gone
    }

    @Test
    public void currentBookPlaysAtOnceThenANewPagePlaysAndTheSamePageNothing() throws Exception {
        seed(app, 1001, true);
        VTRecognizeMgr rec = start(sdk, log);
        // The seed is marked and current, so the cover should play at once with no download.
        show(rec, "pages/1001_p0.png");     // the cover
        AssetFileDescriptor cover = app.getAssets().openFd("sys_br_ef_cover.mp3");
        // Book 1001's background, the page effect and voice, plus the cover effect from the app's
        // assets; playUntil only checks that all four appear, in any order.
        List<DataSource> sounds = Arrays.asList(file("b1001_bg.wav"), file("p100101_ef.wav"), file("p100101_voice.wav"),
                DataSource.toDataSource(cover.getFileDescriptor(), cover.getStartOffset(), cover.getLength()));
        assertTrue(played.toString(), playUntil(() -> played.containsAll(sounds)));
        assertTrue(log.contains("onGetBookInfoSuccess 1001 false"));
        // Any entry containing "onDownload" fails this, including start, progress and failure.
        assertFalse(log.toString(), log.toString().contains("onDownload"));

        show(rec, "pages/1001_p2.png");
        assertTrue(playUntil(() -> played.contains(file("p100103_voice.wav"))));
        // Lets the page's voice run on before the list is emptied, so only sounds from the
        // repeated page are counted.
        play(500);
        played.clear();
        // show's zero frame acts as the page moving away before the same page comes back still.
        show(rec, "pages/1001_p2.png");      // the page moves away and comes back
        play(1000);
        assertTrue(played.toString(), played.isEmpty());
    }

    @Test
    public void resourcesOlderThanTheServersOrNotFullyUnzippedAreDownloadedAgain() throws Exception {
        // Free space is large, so neither seeded book is pruned before it is checked.
        ShadowStatFs.registerStats(books, 1 << 20, 1 << 20, 1 << 20);     // 4 GB left: nothing pruned
        File audio = new File(seed(app, 1001, true), "audio.json");
        String json = new String(Files.readAllBytes(audio.toPath()), StandardCharsets.UTF_8);
        // Rewrites the stored timestamp one lower, making the local audio.json older than the
        // server's, which still holds "1700000001".
        Files.write(audio.toPath(), json.replace("1700000001", "1700000000").getBytes(StandardCharsets.UTF_8));
        seed(app, 1002, false);
        VTRecognizeMgr rec = start(sdk, log);

        show(rec, "pages/1001_p1.png");
        assertTrue(log.toString(), awaitLog("onUnzipComplete 1001 true"));
        assertTrue(log.contains("onGetBookInfoSuccess 1001 true"));
        // The downloaded audio.json has replaced the edited one.
        assertTrue(new String(Files.readAllBytes(audio.toPath()), StandardCharsets.UTF_8).contains("1700000001"));
        show(rec, "pages/1002_p1.png");
        assertTrue(log.toString(), awaitLog("onUnzipComplete 1002 true"));
        assertTrue(new File(books, "1002/unzip.txt").exists());
    }

    @Test
    public void aConfigThatParsesToNothingLeavesNoEarlierBookLoaded() throws Exception {
        // The SDK starts before any book is seeded.
        start(sdk, log);
        seed(app, 1001, true);
        File dir = seed(app, 1002, true);
        // Empty audio.json and finger.json files in an otherwise complete, marked book.
        Files.write(new File(dir, "audio.json").toPath(), new byte[0]);
        Files.write(new File(dir, "finger.json").toPath(), new byte[0]);
        assertTrue(sdk.checkBookResExists(1001));
        assertFalse(sdk.checkBookResExists(1002));
        FingerAudioWrapper finger = new FingerAudioWrapper(app);
        // The good book is loaded first, so the false for 1002 shows that the second call does not
        // report the earlier load.
        assertTrue(finger.loadFingerAudioConfig(1001));
        assertFalse(finger.loadFingerAudioConfig(1002));
    }

    @Test
    public void aTruncatedConfigAsksForTheBookAgain() throws Exception {
        File dir = seed(app, 1001, true);
        // Both configs are cut off mid-JSON, yet the unzip marker is still there.
        Files.write(new File(dir, "audio.json").toPath(), "{\"timestamp\": 17".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "finger.json").toPath(), "{\"pages\": [".getBytes(StandardCharsets.UTF_8));
        show(start(sdk, log), "pages/1001_p1.png");
        assertTrue(log.toString(), awaitLog("onUnzipComplete 1001 true"));
        assertTrue(log.contains("onGetBookInfoSuccess 1001 true"));
    }

    @Test
    public void downloadAndUnzipErrorsReachTheListener() throws Exception {
        VTRecognizeMgr rec = start(sdk, log);
        File downloads = new File(PathUtil.getDownloadDirPath(app));
        downloads.getParentFile().mkdirs();
        // A plain file takes the download folder's path, so the download has no folder to write
        // into.
        assertTrue(downloads.createNewFile());      // a file where the download folder belongs
        show(rec, "pages/1001_p1.png");
        assertTrue(log.toString(), awaitLog("onDownloadFail 1001 true"));
        assertFalse(new File(books, "1001").exists());
        int n = log.size();
        // A single still frame, with no moving frame before it, must be recognised again; the
        // first new entry has to be a success.
        rec.onPreview(TestSupport.nv21Frame("pages/1001_p1.png"));     // no motion, yet sent again: re-armed
        assertTrue(TestSupport.idleUntil(() -> log.size() > n && log.get(n).startsWith("onRecognizeSuccess"), 10000));

        // Removes the blocking file, so the download can get past its folder this time.
        downloads.delete();
        File blocker = new File(app.getFilesDir(), "blocker");
        blocker.createNewFile();
        // The files path now sits under a plain file, so no folder below it can be created.
        PathUtil.customizeAppFilesPath(blocker + "/books");     // the book folder can't be made
        show(rec, "pages/1002_p1.png");
        assertTrue(log.toString(), TestSupport.idleUntil(() -> log.stream().anyMatch(
                s -> s.startsWith("onUnzipError 1002 ") && s.endsWith(" true")), 15000));
        assertFalse(log.contains("onUnzipComplete 1002 true"));
    }
}
