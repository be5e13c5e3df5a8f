package com.solvevex.huiben;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.cp.huiben.R;

import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Shared test helpers: the stand-in server, permissions and waiting on the main looper. */
public final class TestSupport {
    private TestSupport() {
    }

    public static void startServer() {
        stubserver.StubServer.start();
    }

    public static void grantAllPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
    }

    /** GETs a stand-in server hook such as "stub/scan?token=..." and returns its answer. */
    public static String stubGet(String path) throws IOException {
        URL url = new URL(RuntimeEnvironment.getApplication().getString(R.string.server_base_url) + path);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }

    /** Where the stand-in server appends the SDK's recorded events (one JSON line each). */
    public static final File EVENTS = new File("target/stub-server-store/sdk/events.jsonl");

    /** Whether an event line {"eventId":id,"params":{"state":state}...} was stored after mark (EVENTS.length() before). */
    public static boolean eventStored(long mark, String id, String state) {
        try {
            byte[] all = java.nio.file.Files.readAllBytes(EVENTS.toPath());
            return new String(all, (int) mark, all.length - (int) mark, StandardCharsets.UTF_8)
                    .contains("\"eventId\":\"" + id + "\",\"params\":{\"state\":\"" + state + "\"}");
        } catch (IOException e) {
            return false;
        }
    }

    /** A 640x480 NV21 camera frame made from a grey PNG of stubs/server/data/sdk (e.g. "pages/1001_p1.png"). */
    public static byte[] nv21Frame(String png) throws IOException {
        BufferedImage img = ImageIO.read(new File("stubs/server/data/sdk/" + png));
        byte[] f = new byte[640 * 480 * 3 / 2];
        Arrays.fill(f, 640 * 480, f.length, (byte) 128);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                // rounded up, so the SDK's scaling back to 480x360 gives the image's own pixels (no false fingertip)
                f[y * 640 + x] = (byte) img.getRaster().getSample(Math.min(img.getWidth() - 1, (x * img.getWidth() + 639) / 640),
                        Math.min(img.getHeight() - 1, (y * img.getHeight() + 479) / 480), 0);
            }
        }
        return f;
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}
