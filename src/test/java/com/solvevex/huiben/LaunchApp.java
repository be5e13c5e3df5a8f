/*
 * Starts the test server, grants permissions and registers Picasso's provider, then follows the
 * app from its launcher intent through at most four activities. For each screen it prints the
 * visible texts and identified images of the view tree, any showing dialog and the latest toast.
 * Each hop builds the activity named by the intent and lets about three seconds of both wall time
 * and looper time pass. It then takes the next intent started by the activity or the application,
 * and stops when none was started.
 */
package com.solvevex.huiben;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command (mvn -Plaunch test): starts the stand-in server, launches the app from
 * its launcher intent as a user would and prints each screen it reaches. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        TestSupport.startServer();
        TestSupport.grantAllPermissions();
        Robolectric.setupContentProvider(PicassoProvider.class); // a device creates it at start; Robolectric does not
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (int hop = 0; hop < 4 && intent != null; hop++) {
            // The intent's component must name an Activity class on the test classpath; otherwise
            // the cast or Class.forName fails.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Each round sleeps 100 ms for other threads and advances the looper clock by 100 ms;
            // 30 rounds give three seconds of each.
            for (int i = 0; i < 30; i++) { // let three seconds pass: network answers, Picasso, delayed starts
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            System.out.println("=== screen: " + type.getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
            print(activity.getWindow().getDecorView(), "  ");
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("  dialog:");
                print(dialog.getWindow().getDecorView(), "    ");
            }
            if (ShadowToast.shownToastCount() > 0) {
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            }
            // Cleared so that the next screen prints only its own toast.
            ShadowToast.reset();
            // Starts made from an application context are recorded on the application's shadow,
            // not the activity's, so that is checked second.
            intent = shadowOf(activity).getNextStartedActivity();
            if (intent == null) {
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
        }
    }

    private static void print(View view, String indent) {
        // Returning here skips the whole subtree of a hidden view, not just the view itself.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "text: " + ((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null && view.getId() != View.NO_ID) {
            System.out.println(indent + "image: " + view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children keep the parent's indent, so the printed tree is flat.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
