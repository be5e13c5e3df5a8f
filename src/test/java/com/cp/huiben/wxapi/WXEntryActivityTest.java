/*
 * Checks, under Robolectric, how WXEntryActivity handles WeChat responses. A SendAuth answer
 * toasts its result, finishes the entry screen and hands over to the login screen, which later
 * shows an ErrorDialog. Any other response type only toasts its fields. loginScreenShowsAfter runs
 * one auth answer from start to end and returns the dialog text that the two auth tests compare.
 */
package com.cp.huiben.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.widget.TextView;

import com.cp.huiben.R;
import com.solvevex.huiben.TestSupport;
import com.solvevex.huiben.activity.LoginActivity;
import com.solvevex.huiben.fragment.dialog.ErrorDialog;
import com.squareup.picasso.PicassoProvider;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    private Application app;

    @Before
    public void setUp() {
        // The login flow reaches the server after an auth answer, so it must be up before either
        // activity starts.
        TestSupport.startServer();
        // Registers Picasso's provider so that Picasso has a context before any screen loads
        // images.
        Robolectric.setupContentProvider(PicassoProvider.class);
        app = RuntimeEnvironment.getApplication();
    }

    /** WeChat answers the login screen's SendAuth.Req; returns the message of the ErrorDialog the login screen then shows. */
    private String loginScreenShowsAfter(int errCode, String code) {
        // The login screen is set up first so that it is alive to take over once WXEntryActivity
        // finishes; the dialog found below is the one it shows.
        Robolectric.buildActivity(LoginActivity.class).setup();
        WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        wx.onResp(resp);
        // onResp finishes the entry screen for every auth outcome, whether it succeeded or was
        // cancelled.
        assertTrue(wx.isFinishing());
        // The dialog appears only after a server round trip, so the test polls for up to 10 s.
        assertTrue(TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ErrorDialog, 10000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.msg)).getText().toString();
    }

    @Test
    public void authCodeGoesToLicenceWhoseRefusalLoginShows() {
        // errCode 0 is WeChat's success code; the code it carries goes on to the server, and the
        // server's refusal is the text the dialog must start with.
        String msg = loginScreenShowsAfter(0, "wx-auth-code");
        assertTrue(ShadowToast.showedToast(app.getString(R.string.errcode_success)));
        assertTrue(msg, msg.startsWith("activation refused"));
    }

    @Test
    public void cancelledAuthHasNoCodeSoServerErrorIsShownByLogin() {
        // -2 is WeChat's user-cancel code. The request then goes out without a code, and the
        // server rejects it; the login screen still shows that server error rather than the
        // cancel.
        String msg = loginScreenShowsAfter(-2, null);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.errcode_cancel)));
        assertEquals("请求参数不完整", msg); // getWXauth answered 11, broadcast as "wxresult"
    }

    @Test
    public void otherResponseTypesOnlyToast() {
        // No login screen is started here, because these response types lead only to a toast each
        // and never to a dialog.
        WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        WXLaunchMiniProgram.Resp mini = new WXLaunchMiniProgram.Resp();
        // -4 is WeChat's denied code and is mapped to the deny text. The 7 used below matches no
        // known code, so it gets the unknown text.
        mini.errCode = -4;
        mini.openId = "o-1";
        mini.extMsg = "hi";
        wx.onResp(mini);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.errcode_deny)));
        // Fields are toasted as name=value lines, and a field that was never set prints as "null".
        assertEquals("openid=o-1\nextMsg=hi\nerrStr=null", ShadowToast.getTextOfLatestToast());

        SubscribeMessage.Resp subscribe = new SubscribeMessage.Resp();
        subscribe.errCode = 7;
        subscribe.openId = "o-2";
        subscribe.scene = 3;
        wx.onResp(subscribe);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.errcode_unknown)));
        assertEquals("openid=o-2\ntemplate_id=null\nscene=3\naction=null\nreserved=null", ShadowToast.getTextOfLatestToast());
        assertTrue(wx.isFinishing());
    }
}
