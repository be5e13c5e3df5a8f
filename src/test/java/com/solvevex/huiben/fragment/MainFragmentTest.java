/*
 * Checks the reading activity's main fragment. Its pager holds a preview page and a Unity page,
 * opens on the index stored under "open_view", and mirrors the current page in two dot images. The
 * settings button opens the START drawer, which is unlocked while open, relocks closed when shut,
 * and holds back cover tips while open. The shared UnityPlayer runs only while the Unity page is
 * current. start() keeps the controller and MainFragment's view for the helpers and tearDown.
 */
package com.solvevex.huiben.fragment;

import static android.os.Looper.getMainLooper;
import static com.solvevex.huiben.activity.VTBRU3dActivityTest.sounds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cp.huiben.R;
import com.solvevex.huiben.TestSupport;
import com.solvevex.huiben.activity.UnityPlayerActivity;
import com.solvevex.huiben.activity.VTBRU3dActivity;
import com.solvevex.huiben.view.AutoViewPager;
import com.squareup.picasso.PicassoProvider;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The reading screen's main pane: pager with preview and Unity pages, dots, settings drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {
    private ActivityController<VTBRU3dActivity> controller;
    private View main;

    @Before
    public void setUp() {
        TestSupport.startServer();
        TestSupport.grantAllPermissions();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @After
    public void tearDown() {
        // The Unity test pauses the controller itself and clears it, so tearDown must not pause
        // again.
        if (controller != null) {
            controller.pause();     // lets go of the SDK's shared audio and listeners
        }
    }

    private VTBRU3dActivity start() {
        controller = Robolectric.buildActivity(VTBRU3dActivity.class).setup();
        main = controller.get().getSupportFragmentManager().findFragmentByTag("MainFragment").getView();
        return controller.get();
    }

    private int dot(int id) {
        // Gives the resource id the dot's drawable was created from: select_icon for the current
        // page, not_select_icon for the other.
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pagerOpensOnTheStoredPageWithDotsAndShowsItsControlsOnceStarted() {
        // The page index is written before start(), so the pager opens on page 1 instead of its
        // default.
        RuntimeEnvironment.getApplication().getSharedPreferences("huiben_prefs", Context.MODE_PRIVATE)
                .edit().putInt("open_view", 1).apply();
        start();
        AutoViewPager vp = main.findViewById(R.id.vp);
        FragmentPagerAdapter adapter = (FragmentPagerAdapter) vp.getAdapter();
        assertEquals(2, adapter.getCount());
        assertTrue(adapter.getItem(0) instanceof PreviewFragment);
        assertTrue(adapter.getItem(1) instanceof UnityFragment);
        assertEquals(1, vp.getCurrentItem());
        assertEquals(R.mipmap.select_icon, dot(R.id.iv_homepage));
        assertEquals(R.mipmap.not_select_icon, dot(R.id.iv_preview));
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_setting).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_select_point).getVisibility());
        // After start, the pager accepts swipes.
        assertTrue(ReflectionHelpers.<Boolean>getField(vp, "mCanMove"));

        // Tapping the preview dot moves to page 0 and swaps both dots.
        main.findViewById(R.id.iv_preview).performClick();
        assertEquals(0, vp.getCurrentItem());
        assertEquals(R.mipmap.not_select_icon, dot(R.id.iv_homepage));
        assertEquals(R.mipmap.select_icon, dot(R.id.iv_preview));
    }

    @Test
    public void settingsButtonOpensTheDrawerWhichPausesTheCoverTips() {
        VTBRU3dActivity a = start();
        DrawerLayout drawer = a.findViewById(R.id.vt_drawer_layout);
        main.findViewById(R.id.iv_setting).performClick();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));

        // Closing without animation relocks the drawer closed. With it shut, 31 s of device time
        // gives one cover tip.
        drawer.closeDrawer(GravityCompat.START, false);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(1, sounds("sys_br_showcover_tips_"));

        // While the drawer is open again, another 31 s adds no tip, so the count stays at one.
        main.findViewById(R.id.iv_setting).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(1, sounds("sys_br_showcover_tips_"));
    }

    @Test
    public void unityPageRunsThePlayerOnlyWhileShownAndChangeUiSendsItFaces() {
        VTBRU3dActivity a = start();
        AutoViewPager vp = main.findViewById(R.id.vp);
        // The player is a static shared instance. Its view is hosted in the Unity page's fl_unit
        // frame and stays paused until that page is current.
        UnityPlayer player = UnityPlayerActivity.mUnityPlayer;
        View unityPage = ((FragmentPagerAdapter) vp.getAdapter()).getItem(1).getView();
        assertSame(unityPage.findViewById(R.id.fl_unit), player.getView().getParent());
        assertTrue(player.isPaused());

        vp.setCurrentItem(1);
        shadowOf(getMainLooper()).idle();
        assertFalse(player.isPaused());
        vp.setCurrentItem(0);
        shadowOf(getMainLooper()).idle();
        assertTrue(player.isPaused());

        a.resumeAllAudio();         // changeUI(3, -2)
        // The player's first child shows the last message sent to it.
        assertEquals("Canvas.ChangeFace(3)", ((TextView) player.getChildAt(0)).getText().toString());

        vp.setCurrentItem(1);
        shadowOf(getMainLooper()).idle();
        assertFalse(player.isPaused());
        // the page's fragment goes: the shared player stays usable
        Fragment page = ((FragmentPagerAdapter) vp.getAdapter()).getItem(1);
        page.getFragmentManager().beginTransaction().remove(page).commitNow();
        // After the page's fragment is removed, the player still resumes. Pausing the activity
        // pauses it, and clearing the controller keeps tearDown from pausing again.
        player.resume();
        assertFalse(player.isPaused());
        controller.pause();
        controller = null;
        assertTrue(player.isPaused());
    }
}
