/*
 * Builds the reading activity against the local test server and waits until the refused licence
 * and its retries are logged. It then reaches MainFragment's child pages. PreviewFragment must
 * fill its image and link lists from the banner answer, and ignore answers and errors that arrive
 * after it is removed. UnityFragment's cartoon request must be accepted by the server. RxJava's
 * global hooks set by a test are reset in tearDown.
 */
package com.solvevex.huiben.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import com.cp.huiben.R;
import com.solvevex.huiben.TestSupport;
import com.solvevex.huiben.activity.VTBRU3dActivity;
import com.squareup.picasso.PicassoProvider;

import io.reactivex.Observable;
import io.reactivex.plugins.RxJavaPlugins;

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

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The reading screen's pages: the banner list of the preview page and the home page's cartoon request. */
@RunWith(RobolectricTestRunner.class)
public class BannerAndCartoonTest {
    private ActivityController<VTBRU3dActivity> reading;

    @Before
    public void setUp() {
        TestSupport.startServer();
        TestSupport.idleUntil(() -> false, 500); // late answers for earlier tests' screens
        // The log is cleared after the wait, so counts only see lines from this test.
        ShadowLog.clear();
        TestSupport.grantAllPermissions();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
        Robolectric.setupContentProvider(PicassoProvider.class);
        reading = Robolectric.buildActivity(VTBRU3dActivity.class).setup();
        // the licence (always refused) and its three retries are answered
        assertTrue(TestSupport.idleUntil(() -> logs("BRBaseActivity", "code=") == 4, 10000));
    }

    @After
    public void tearDown() {
        reading.pause(); // lets go of the SDK's shared audio
        // The error handler and assembly hook are static, so without this reset they would reach
        // later tests.
        RxJavaPlugins.reset();
    }

    private static long logs(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.contains(text)).count();
    }

    private <T extends Fragment> T page(Class<T> type) {
        // Looks up MainFragment by its simple class name and searches its child fragment manager.
        // A missing page fails the test with an AssertionError.
        Fragment main = reading.get().getSupportFragmentManager().findFragmentByTag(MainFragment.class.getSimpleName());
        for (Fragment f : main.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void bannerListIsFilledFromServerAnswer() {
        String base = RuntimeEnvironment.getApplication().getString(R.string.server_base_url);
        PreviewFragment preview = page(PreviewFragment.class);

        preview.getBanner();

        // Both banners arrive, with image and link URLs built on the server base URL.
        assertTrue(TestSupport.idleUntil(() -> preview.imgUrlList.size() == 2, 10000));
        assertEquals(Arrays.asList(base + "files/banner1.png", base + "files/banner2.png"), preview.imgUrlList);
        assertEquals(Arrays.asList(base + "files/advert.html", base + "files/advert.html"), preview.urlLinkList);
    }

    @Test
    public void bannerAnswerAndErrorAfterThePageIsGoneAreDropped() {
        List<Throwable> errors = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(errors::add);
        PreviewFragment preview = page(PreviewFragment.class);
        preview.getBanner();
        // After the first request, every Retrofit-built observable is replaced with a
        // ConnectException, so the second request fails. The page is removed synchronously before
        // either finishes. The 2 s wait for two errors runs out, and the empty list shows neither
        // outcome reached the global handler.
        RxJavaPlugins.setOnObservableAssembly(o -> o.getClass().getName().startsWith("retrofit2.")
                ? Observable.error(new ConnectException("offline")) : o);
        preview.getBanner();
        preview.getFragmentManager().beginTransaction().remove(preview).commitNow();
        TestSupport.idleUntil(() -> errors.size() == 2, 2000);
        assertEquals(Collections.emptyList(), errors);
    }

    @Test
    public void homePageSendsSignedCartoonRequest() {
        // Only ensures UnityFragment exists; the request is sent by the page itself.
        page(UnityFragment.class);
        // err_code 0 only for a complete request with a valid sign
        assertTrue(TestSupport.idleUntil(() -> logs("Cartoon", "\"err_code\":0.0") == 1
                && logs("Cartoon", "placeholder cartoon") == 1, 10000));
    }
}
