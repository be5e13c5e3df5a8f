/*
 * Runs the shared VTBaseSDKManager against the test server. Licence initialisation and QR licence
 * activation must both fail with a code that is not an HTTP error and with a non-empty message.
 * Frames given to recognizeFrame are answered through the RecognizeCallback. Callback and recorder
 * events all land as strings in one log list, which the tests wait on and compare. recorder is
 * public and static so that other tests can log any listener interface with it.
 */
package com.dravaren.basesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dravaren.basesdk.api.InitializeCallback;
import com.dravaren.basesdk.api.QRCodeAuthCallback;
import com.dravaren.basesdk.api.RecognizeCallback;
import com.dravaren.basesdk.network.base.HttpErrCode;
import com.solvevex.huiben.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
public class VTBaseSDKManagerTest {
    private final List<String> log = new ArrayList<>();
    /**
     * getInstance returns the process-wide manager, so the callback set in setUp is cleared again
     * in tearDown.
     */
    private final VTBaseSDKManager sdk = VTBaseSDKManager.getInstance();

    /** A listener that adds "method arg arg..." to the log for every call and answers false. */
    @SuppressWarnings("unchecked")
    public static <T> T recorder(Class<T> type, List<String> log) {
        // A dynamic proxy implements the interface without a class per listener. Each call becomes
        // one line of the method name and its args, with arrays written by Arrays.toString, so
        // int[]{0, 2} logs as "[0, 2]".
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, m, args) -> {
            StringBuilder s = new StringBuilder(m.getName());
            for (Object a : args == null ? new Object[0] : args) {
                s.append(' ').append(a instanceof int[] ? Arrays.toString((int[]) a)
                        : a instanceof Object[] ? Arrays.toString((Object[]) a) : a);
            }
            log.add(s.toString());
            // Methods returning boolean get false, and every other method gets null, so only
            // interfaces whose methods return void, boolean or an object can be recorded.
            return m.getReturnType() == boolean.class ? false : null;
        });
    }

    @Before
    public void setUp() {
        TestSupport.startServer();
        sdk.attach(RuntimeEnvironment.getApplication());
        sdk.setRecognizeCallback(new RecognizeCallback() {
            @Override
            public void onRecognizeSuccess(com.dravaren.basesdk.network.entity.RecognizeEntity.BrsBean brs, long ms) {
                // A success line holds the page id, book id and security id, for example "page
                // 100203 book 1002 sec-1002-b81c".
                log.add("page " + brs.getData().getPage().getPageId() + " book " + brs.getData().getBook().getBookId()
                        + " " + brs.getData().getBook().getSecurityId());
            }

            @Override
            public void onRecognizeFail(int code, String msg) {
                log.add("fail " + code + " " + msg);
            }
        });
    }

    @After
    public void tearDown() {
        sdk.setRecognizeCallback(null);
    }

    @Test
    public void licenceInitialisationAndActivationAreRefused() {
        sdk.initialize("any-app-key", recorder(InitializeCallback.class, log));
        VTBaseSDKManagerExt.getInstance().getLicense("LC-0123", recorder(QRCodeAuthCallback.class, log));
        // The two answers come from separate requests and may arrive in either order. The test
        // waits for both and sorts them; "onInitFail" sorts before "onQRCodeAuthFail".
        assertTrue(TestSupport.idleUntil(() -> log.size() == 2, 10000));
        Collections.sort(log);
        assertTrue(log.toString(), log.get(0).startsWith("onInitFail ") && log.get(1).startsWith("onQRCodeAuthFail "));
        for (String s : log) {
            // Each line reads "method code message", and a limit of 3 keeps any spaces inside the
            // message.
            String[] parts = s.split(" ", 3);
            assertFalse(s, HttpErrCode.isHttpErr(Integer.parseInt(parts[1])));
            assertFalse(s, parts[2].isEmpty());
        }
    }

    @Test
    public void catalogueFrameIsRecognisedAsItsPageAndUnknownFrameAnswersBook() throws Exception {
        for (String image : new String[]{"pages/1002_p2.png", "fixtures/unknown.png"}) {
            byte[] f = TestSupport.nv21Frame(image);
            sdk.recognizeFrame(f);      // motion against the previous frame
            sdk.recognizeFrame(f);      // still: uploaded
            // Each image waits for exactly one more log entry before the next image is shown; for
            // the first image n is 1.
            int n = log.size() + 1;
            assertTrue(TestSupport.idleUntil(() -> log.size() == n, 10000));
        }
        // The catalogue page is answered with its page and book, and the unknown image fails with
        // code 1001 and message "book".
        assertEquals(Arrays.asList("page 100203 book 1002 sec-1002-b81c", "fail 1001 book"), log);
    }
}
