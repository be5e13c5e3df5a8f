/*
 * Drives the splash screen under Robolectric through its exits. With no stored licence, the launch
 * goes straight to login. A stored licence is checked with the server, and when refused it also
 * ends at login without a toast. A stubbed error code 301 shows an ErrorDialog whose OK clears the
 * licence and opens login. Denied permissions show a warning whose OK finishes the activity. Tests
 * that reach the server start it and grant permissions before building the activity, so setup()
 * already sees both.
 */
package com.solvevex.huiben.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.cp.huiben.R;
import com.solvevex.huiben.TestSupport;
import com.solvevex.huiben.VTApp;
import com.solvevex.huiben.fragment.dialog.ErrorDialog;
import com.solvevex.huiben.utils.SharedPrefsUtil;
import com.solvevex.huiben.utils.Utils;
import com.tencent.bugly.beta.Beta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void launcherWithoutStoredLicenseGoesToLogin() {
        // Permissions are granted first so the splash does not stop at a permission request. The
        // package manager's launch intent stands for a tap on the launcher icon.
        TestSupport.grantAllPermissions();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();

        // The next activity is read right after setup() with no idling, so with no stored licence
        // the move to login happens synchronously.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void storedLicenseLogsInAndRefusedLicenceGoesToLogin() {
        TestSupport.startServer();
        TestSupport.grantAllPermissions();
        Application app = RuntimeEnvironment.getApplication();
        // VTApp.onCreate: WeChat registration (with its refresh receiver) and Bugly's upgrade settings
        assertSame(app, VTApp.getContext());
        // One of the application's registered receivers must filter the refresh action, and
        // Beta.largeIconId must already hold the app icon; both are set before any activity
        // starts.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(
                w -> w.intentFilter.hasAction("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP")));
        assertEquals(R.mipmap.app_icon, Beta.largeIconId);

        // The licence is stored before the activity is built, so the login attempt uses it.
        SharedPrefsUtil.setLicense(app, "LC-stored");
        ShadowActivity splash = shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get());
        // The server answers on another thread, so the test polls for up to 10 s. It peeks rather
        // than takes, so the next line can still read the intent.
        assertTrue(TestSupport.idleUntil(() -> splash.peekNextStartedActivity() != null, 10000));
        assertEquals(LoginActivity.class.getName(), splash.getNextStartedActivity().getComponent().getClassName());
        assertNull(ShadowToast.getTextOfLatestToast()); // answered, not the network-error way
    }

    @Test
    public void loginErrorCodeShowsErrorDialogWhoseOkSignsOut() throws Exception {
        TestSupport.startServer();
        TestSupport.grantAllPermissions();
        Application app = RuntimeEnvironment.getApplication();
        SharedPrefsUtil.setLicense(app, "LC-stored");
        // Primes the server with a refusal carrying this device's Android id and code 301. The
        // dialog text checked below is what the app shows for that code.
        TestSupport.stubGet("stub/refuse?imei=" + Utils.getAndroidId() + "&code=301");
        ShadowActivity splash = shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get());

        assertTrue(TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ErrorDialog, 10000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("用户帐号已过期，需重新购买", ((TextView) dialog.findViewById(R.id.msg)).getText().toString());
        // While the dialog is up, nothing is started. Only the OK click clears the stored licence
        // to the empty string and then opens login.
        assertNull(splash.peekNextStartedActivity());
        dialog.findViewById(R.id.ok).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("", SharedPrefsUtil.getLicense(app));
        assertEquals(LoginActivity.class.getName(), splash.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deniedPermissionsShowWarningWhoseOkCloses() {
        // No permissions are granted here, so setup() issues a request. The test answers every
        // permission it asked for as denied, with request code 0.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        int[] denied = new int[asked.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        splash.onRequestPermissionsResult(0, asked, denied);

        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请确认权限是否全部打开", shadowOf(warning).getMessage().toString());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted before the finishing check.
        shadowOf(getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }
}
