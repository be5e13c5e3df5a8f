/*
 * Robolectric tests of LoginActivity's QR-code login against the test server. The activity fetches
 * a QR code and a token (mToken), shows the image through Picasso, and polls the token's status on
 * the main looper through mQrRunnable. The tests steer that loop in three ways: by calling server
 * GET endpoints with the token, by overwriting private fields through reflection, and by hooking
 * RxJavaPlugins to delay or fail Retrofit observables. tearDown resets those global hooks between
 * tests. Further tests check the WeChat auth request and the agreement link, which opens
 * WebActivity; there the back key walks the WebView history before finishing.
 */
package com.solvevex.huiben.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Message;
import android.os.MessageQueue;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cp.huiben.R;
import com.solvevex.huiben.TestSupport;
import com.solvevex.huiben.fragment.dialog.ErrorDialog;
import com.solvevex.huiben.utils.Utils;
import com.squareup.picasso.PicassoProvider;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import io.reactivex.Observable;
import io.reactivex.plugins.RxJavaPlugins;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
        // Picasso gets its application context through this provider, so without it the QR image
        // load could not run under Robolectric.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @After
    public void tearDown() {
        // Undoes setErrorHandler and setOnObservableAssembly from the tests below; both are global
        // and would otherwise carry over into the next test.
        RxJavaPlugins.reset();
    }

    /** Lets time pass on the main looper (the status poll and Picasso are delayed) until the condition holds. */
    private static boolean passTimeUntil(BooleanSupplier condition) {
        // Each check first advances the main looper by 100 ms so the delayed poll and image
        // callbacks can run. The outer wait gives up after 15000 ms and returns false.
        return TestSupport.idleUntil(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        }, 15000);
    }

    /** Reads a private field, first setting it when a value is given. */
    private static Object field(Object target, String name, Object... value) {
        try {
            // getDeclaredField finds only fields declared on the target's own class, not inherited
            // ones. Reflection failures become AssertionError, so the test fails and shows the
            // cause.
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            // The varargs decide between read and write: field(o, "x") only reads, while field(o,
            // "x", v) sets the field first and then returns the value now stored.
            if (value.length > 0) {
                f.set(target, value[0]);
            }
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The stand-in keeps each posted error log as a file. */
    private static boolean errorLogStored(String imei) {
        // A missing directory makes listFiles return null, which is treated as empty. A log counts
        // only when it contains both the device id and "getLicense".
        File[] logs = new File("target/stub-server-store/postERRLOGT").listFiles();
        for (File f : logs == null ? new File[0] : logs) {
            try {
                String json = new String(Files.readAllBytes(f.toPath()), "UTF-8");
                if (json.contains(imei) && json.contains("getLicense")) {
                    return true;
                }
            } catch (Exception ignored) {
                // still being written
            }
        }
        return false;
    }

    @Test
    public void scannedQrCodeGoesToLicenceWhoseRefusalIsShownAndLogged() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ImageView qr = login.findViewById(R.id.QR_code);
        // The QR image appearing means a token was fetched and the status polling has begun.
        assertTrue(passTimeUntil(() -> qr.getDrawable() != null));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500)); // polled: 307, not scanned yet

        // Marks the current token as scanned on the server, so a later poll moves on to the
        // licence step; that step is refused and shows an ErrorDialog.
        TestSupport.stubGet("stub/scan?token=" + field(login, "mToken"));
        assertTrue(passTimeUntil(() -> ShadowDialog.getLatestDialog() instanceof ErrorDialog));
        String msg = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.msg)).getText().toString();
        assertTrue(msg, msg.startsWith("activation refused"));
        // The posted error log is expected to carry Utils.getAndroidId, so stored logs are matched
        // against it.
        String imei = Utils.getAndroidId();
        assertTrue(passTimeUntil(() -> errorLogStored(imei)));
        // The refusal appears only in the dialog; no toast may have been shown.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void expiredAndNotActivatedStatusesFetchANewQrCode() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(passTimeUntil(() -> field(login, "mToken") != null));
        // 306: the server does not know the token
        field(login, "mToken", "0ff");
        assertTrue(passTimeUntil(() -> !"0ff".equals(field(login, "mToken"))));
        // 300: the message is toasted as well
        String token = (String) field(login, "mToken");
        // Makes the server answer this token's poll with 300. The test then expects both the toast
        // and a token that differs from this one.
        TestSupport.stubGet("stub/refuse?token=" + token + "&code=300");
        assertTrue(passTimeUntil(() -> "用户尚未激活，需要前往公众号激活兑换码".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(passTimeUntil(() -> !token.equals(field(login, "mToken"))));
    }

    /** How often the main looper holds this runnable. */
    private static int queued(Object runnable) throws Exception {
        // Walks the queue's private message list while holding the queue's own lock, which
        // MessageQueue also uses. Matches are by identity on each message's callback.
        MessageQueue queue = getMainLooper().getQueue();
        Field head = MessageQueue.class.getDeclaredField("mMessages");
        Field next = Message.class.getDeclaredField("next");
        head.setAccessible(true);
        next.setAccessible(true);
        int n = 0;
        synchronized (queue) {
            for (Message m = (Message) head.get(queue); m != null; m = (Message) next.get(m)) {
                n += m.getCallback() == runnable ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void newQrCodeWhileTheStatusIsPolledKeepsOnePollGoing() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(passTimeUntil(() -> field(login, "mToken") != null));
        // Fetching again while a poll is already queued must replace that poll, not add a second
        // one.
        login.getQCcode(); // as the five-minute refresh does
        int most = 0;
        // Forty rounds of 100 ms looper time plus 20 ms real sleep let network answers land. most
        // keeps the peak count, which must be exactly 1: 2 would mean doubled polls, and 0 would
        // mean polling stopped.
        for (int i = 0; i < 40; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            most = Math.max(most, queued(field(login, "mQrRunnable")));
        }
        assertEquals(1, most);
    }

    @Test
    public void qrCodeArrivingAfterTheScreenIsGoneIsDropped() {
        List<Throwable> errors = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(errors::add);
        // Delays subscription to every Retrofit observable by 300 ms so the answer comes after the
        // destroy below; any error that reaches RxJavaPlugins is recorded.
        RxJavaPlugins.setOnObservableAssembly(o -> o.getClass().getName().startsWith("retrofit2.")
                ? o.delaySubscription(300, TimeUnit.MILLISECONDS) : o);
        Robolectric.buildActivity(LoginActivity.class).setup().pause().stop().destroy();
        // Waits up to 2000 ms for an error and ignores the result, because the expectation is that
        // none arrives.
        TestSupport.idleUntil(() -> !errors.isEmpty(), 2000);
        assertEquals(Collections.emptyList(), errors);
    }

    @Test
    public void networkErrorShowsToast() {
        // Makes every Retrofit call fail at once with ConnectException, which should end in the
        // toast checked below.
        RxJavaPlugins.setOnObservableAssembly(o -> o.getClass().getName().startsWith("retrofit2.")
                ? Observable.error(new ConnectException("offline")) : o);
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertTrue(TestSupport.idleUntil(() -> "网络错误".equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    @Test
    public void weChatButtonSendsAuthRequest() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        List<Object> sent = new ArrayList<>();
        // Replaces the private WeChat API with a proxy that records sendReq arguments. Methods
        // returning boolean answer true and all others answer null, so any boolean check the click
        // makes succeeds.
        field(login, "api", Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) {
                        sent.add(args[0]);
                    }
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                }));
        login.findViewById(R.id.login).performClick();
        // One click must send exactly one request, with these exact scope and state strings.
        assertEquals(1, sent.size());
        assertEquals("snsapi_userinfo", ((SendAuth.Req) sent.get(0)).scope);
        assertEquals("wechat_cp_login", ((SendAuth.Req) sent.get(0)).state);
    }

    @Test
    public void agreementOpensPrivacyPageWhoseBackWalksHistory() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.agreement).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());

        WebActivity web = Robolectric.buildActivity(WebActivity.class, next).setup().get();
        assertEquals("隐私协议", ((TextView) web.findViewById(R.id.title_text)).getText().toString());
        ShadowWebView page = shadowOf((WebView) web.findViewById(R.id.web_view));
        assertEquals("https://app.example/static/agreement.html", page.getLastLoadedUrl());
        // Two history entries make a goBack possible, so the first back press goes back one page
        // and must not finish the activity.
        page.pushEntryToHistory(page.getLastLoadedUrl());
        page.pushEntryToHistory(page.getLastLoadedUrl() + "#part-2"); // a link followed inside the page
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, down));
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(web.isFinishing());
        // Once the history is used up, the back key falls to Activity's default handling, which
        // finishes only on a tracked, uncancelled up event; hence FLAG_TRACKING on the up event.
        web.onKeyDown(KeyEvent.KEYCODE_BACK, down);
        web.onKeyUp(KeyEvent.KEYCODE_BACK, KeyEvent.changeFlags(
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK), KeyEvent.FLAG_TRACKING));
        assertTrue(web.isFinishing());
    }
}
