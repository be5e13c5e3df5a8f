/*
 * Robolectric tests of FeedBackActivity, each run with the test server started in setUp. With
 * camera permission granted, setup opens the camera held in CameraUtils' static sCamera and starts
 * its preview. A tap on the photo-feedback view makes a preview frame be sent, and the tests
 * confirm this by counting files under STORED and reading the newest one back as an image. Results
 * show up as a tip text and an ErrorDialog, and the tip's later hiding is checked by advancing
 * both wall-clock and looper time. Other tests cover the offline tip, permission denial, and the
 * delayed cancel that releases the camera.
 */
package com.solvevex.huiben.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cp.huiben.R;
import com.solvevex.huiben.TestSupport;
import com.solvevex.huiben.fragment.dialog.ErrorDialog;
import com.solvevex.huiben.utils.CameraUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class FeedBackActivityTest {
    /**
     * Counted before and after a tap, because each sent feedback photo appears here as one file.
     * Earlier tests' files stay in the directory, so the tests compare counts rather than names.
     */
    private static final File STORED = new File("target/stub-server-store/sdk/feedback");

    @Before
    public void setUp() {
        // Started before every test so the photo from a tapped frame has somewhere to go; the
        // offline test still starts it but then removes the active network.
        TestSupport.startServer();
    }

    private static Camera camera() {
        // Reads the private static camera by reflection. Two tests assert it is null, once when
        // the preview was never started and once after the camera was released.
        return ReflectionHelpers.getStaticField(CameraUtils.class, "sCamera");
    }

    private static int stored() {
        // File.list gives null while the directory does not exist yet, for example on a fresh
        // build before the first upload, so that case counts as 0 instead of throwing.
        String[] names = STORED.list();
        return names == null ? 0 : names.length;
    }

    /** Opens the screen with camera permission, taps photo feedback and lets the preview deliver frames. */
    private static FeedBackActivity tapPhotoFeedback() throws Exception {
        TestSupport.grantAllPermissions();
        FeedBackActivity activity = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        Camera camera = camera();
        // The preview must already be running after setup, otherwise the preview callbacks below
        // would reach no listener.
        assertTrue(shadowOf(camera).isPreviewing());
        activity.findViewById(R.id.tv_photo_feedback).performClick();
        byte[] frame = TestSupport.nv21Frame("pages/1001_p1.png");
        // The same frame is delivered twice, and the first test then asserts the store grew by
        // exactly one, so a second upload from the same tap would fail it.
        shadowOf(camera).invokePreviewCallback(frame);
        shadowOf(camera).invokePreviewCallback(frame); // one tap takes one frame
        return activity;
    }

    @Test
    public void photoFeedbackSendsOneJpegShowsTipAndUploadDialog() throws Exception {
        int before = stored();
        FeedBackActivity activity = tapPhotoFeedback();
        TextView tip = activity.findViewById(R.id.tv_success_tip);
        String success = activity.getString(R.string.feedback_success_tip);
        // Waits up to 10000 ms for both the dialog and the success text, because the upload answer
        // arrives asynchronously and either one may come first.
        assertTrue(TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ErrorDialog
                && success.contentEquals(tip.getText()), 10000));
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertEquals("成功", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.msg)).getText().toString());

        // the SDK cloud stored exactly one photo: the frame as a 640x480 JPEG
        assertEquals(before + 1, stored());
        // Takes the file with the latest modification time as this test's photo.
        File newest = Arrays.stream(STORED.listFiles()).max(Comparator.comparingLong(File::lastModified)).get();
        BufferedImage photo = ImageIO.read(newest);
        // With no size extras the stored JPEG is 640x480, while the next test opens the screen at
        // 320x240 and gets that width back.
        assertEquals(640, photo.getWidth());
        assertEquals(480, photo.getHeight());

        Thread.sleep(2000); // the tip's hide compares wall-clock time (System.currentTimeMillis)
        // After the real two-second sleep, the looper is advanced two more seconds so the delayed
        // hide runs and finds enough wall-clock time has passed.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, tip.getVisibility());
    }

    @Test
    public void frameOfTheSizeTheScreenWasOpenedWithIsSentAtThatSize() throws Exception {
        TestSupport.grantAllPermissions();
        // The camera id and a 320x240 size go in as intent extras, and the frame below is sized to
        // match.
        Intent small = new Intent(RuntimeEnvironment.getApplication(), FeedBackActivity.class)
                .putExtra(FeedBackActivity.INTENT_KEY_CAMERA_ID, 0)
                .putExtra(FeedBackActivity.INTENT_KEY_CAMERA_WIDTH, 320)
                .putExtra(FeedBackActivity.INTENT_KEY_CAMERA_HEIGHT, 240);
        FeedBackActivity activity = Robolectric.buildActivity(FeedBackActivity.class, small).setup().get();
        int before = stored();
        activity.findViewById(R.id.tv_photo_feedback).performClick();
        // An NV21 frame needs width*height*3/2 bytes: 320*240 = 76800 luma bytes plus 38400 chroma
        // bytes gives 115200. An all-zero frame is enough because only the stored width is
        // checked.
        shadowOf(camera()).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
        assertTrue(TestSupport.idleUntil(() -> stored() == before + 1, 10000));
        File newest = Arrays.stream(STORED.listFiles()).max(Comparator.comparingLong(File::lastModified)).get();
        assertEquals(320, ImageIO.read(newest).getWidth());
    }

    @Test
    public void offlineTapShowsFailureTip() throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network makes the tap end in the failure tip, which is asserted straight
        // away with no wait for the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        FeedBackActivity activity = tapPhotoFeedback();
        TextView tip = activity.findViewById(R.id.tv_success_tip);
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertEquals(activity.getString(R.string.feedback_failure_tip), tip.getText().toString());
    }

    @Test
    public void withoutCameraPermissionItAsksAndDenialStartsNoPreview() {
        FeedBackActivity activity = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        // Without grantAllPermissions, setup issues a runtime permission request whose first entry
        // must be CAMERA.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // Answers every requested permission with DENIED, with the array sized to the request so
        // the result is well formed.
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        // Denial leaves the preview container with no children and the static camera null, so no
        // preview was built.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.fl_preview_container)).getChildCount());
        assertNull(camera());
    }

    @Test
    public void cancelClosesAfter200msAndReleasesCamera() {
        TestSupport.grantAllPermissions();
        FeedBackActivity activity = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        // Captured before the click, because camera() reads null once the camera is released.
        Camera camera = camera();
        activity.findViewById(R.id.tv_cancel_feedback).performClick();
        // Nothing has closed at 150 ms, but it has by 200 ms in total, which pins the close delay
        // between those two points.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(150));
        assertFalse(activity.isFinishing());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(camera).isReleased());
        assertNull(camera());
    }
}
