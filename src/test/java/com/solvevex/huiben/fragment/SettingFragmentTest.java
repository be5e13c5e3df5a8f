package com.solvevex.huiben.fragment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import com.cp.huiben.R;
import com.solvevex.huiben.TestSupport;
import com.solvevex.huiben.activity.FeedBackActivity;
import com.solvevex.huiben.activity.VTBRU3dActivity;
import com.solvevex.huiben.activity.WebActivity;
import com.solvevex.huiben.fragment.dialog.CopyrightDialogFragment;
import com.solvevex.huiben.utils.SharedPrefsUtil;
import com.solvevex.huiben.view.SwitchButtonView;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<VTBRU3dActivity> controller;
    private VTBRU3dActivity activity;
    private long mark;

    @Before
    public void setUp() {
        TestSupport.startServer();
        TestSupport.grantAllPermissions();
        Robolectric.setupContentProvider(PicassoProvider.class);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
        mark = TestSupport.EVENTS.length();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /** The reading screen with its drawer opened by the settings button, as a user opens it. */
    private void openDrawer() {
        controller = Robolectric.buildActivity(VTBRU3dActivity.class).setup();
        activity = controller.get();
        shadowOf(getMainLooper()).idle();
        activity.findViewById(R.id.iv_setting).performClick();
        assertTrue(((DrawerLayout) activity.findViewById(R.id.vt_drawer_layout)).isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void versionLabelAndKeptEyeSwitchOffThenOn() {
        SharedPrefsUtil.setOpenEyeMode(app, true);
        openDrawer();
        assertEquals(app.getApplicationInfo().loadLabel(app.getPackageManager()) + " V1.0.7",
                ((TextView) activity.findViewById(R.id.tv_version_name)).getText().toString());
        SwitchButtonView eye = activity.findViewById(R.id.switch_eye);
        View overlay = activity.findViewById(R.id.translate);
        assertTrue(eye.isOpened());
        assertEquals(View.VISIBLE, overlay.getVisibility());

        eye.performClick();
        assertFalse(SharedPrefsUtil.getOpenEyeMode(app));
        assertEquals(View.GONE, overlay.getVisibility());
        assertTrue(TestSupport.idleUntil(() -> TestSupport.eventStored(mark,
                "click_btn_burgermenu_protectioneyemode", "CLOSE"), 5000));

        eye.performClick();
        assertTrue(SharedPrefsUtil.getOpenEyeMode(app));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(0.4f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        assertTrue(TestSupport.idleUntil(() -> TestSupport.eventStored(mark,
                "click_btn_burgermenu_protectioneyemode", "OPEN"), 5000));
    }

    @Test
    public void feedbackCopyrightAndPrivacyTaps() {
        openDrawer();
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.ll_feedback).performClick();
        assertNull(shadow.peekNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(FeedBackActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(TestSupport.idleUntil(() -> TestSupport.eventStored(mark,
                "click_btn_burgermenu_feedback", "CLICK"), 5000));

        activity.findViewById(R.id.ll_copyright).performClick();
        shadowOf(getMainLooper()).idle();
        DialogFragment copyright = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(SettingFragment.class.getSimpleName()).getChildFragmentManager()
                .findFragmentByTag(CopyrightDialogFragment.class.getSimpleName());
        assertTrue(copyright.getDialog().isShowing());
        copyright.getDialog().findViewById(R.id.tv_copyright_close).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(copyright.isAdded());

        activity.findViewById(R.id.Privacy).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(WebActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }
}
