/*
 * Receives callbacks from the WeChat SDK: onCreate and onNewIntent hand each incoming intent to
 * the IWXAPI, which calls back onReq for requests started in WeChat or onResp for results of calls
 * the app made. onResp toasts the result code. For a login (SENDAUTH) response it signs the
 * returned code together with the device id and a random string, posts it through RetrofitUtil,
 * and passes the license from the reply to testAuth. testAuth exchanges that license through
 * VTBaseSDKManagerExt, stores the result and opens VTBRU3dActivity. Failures at either stage are
 * reported to other components as local broadcasts.
 */
package com.cp.huiben.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.cp.huiben.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessWebview;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.dravaren.basesdk.VTBaseSDKManagerExt;
import com.dravaren.basesdk.api.QRCodeAuthCallback;
import com.solvevex.huiben.VTApp;
import com.solvevex.huiben.activity.LoginActivity;
import com.solvevex.huiben.activity.VTBRU3dActivity;
import com.solvevex.huiben.interfaces.WXAuthBean;
import com.solvevex.huiben.utils.BaseSubsribe;
import com.solvevex.huiben.utils.RetrofitUtil;
import com.solvevex.huiben.utils.SharedPrefsUtil;
import com.solvevex.huiben.utils.SignatureUtil;
import com.solvevex.huiben.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static String TAG = "MicroMsg.WXEntryActivity";
    private IWXAPI api;
    private MyHandler handler;

    private void goToGetMsg() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The IWXAPI must exist before handleIntent, which dispatches to onReq or onResp; an
        // exception from that dispatch is printed and onCreate continues.
        this.api = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER", false);
        this.handler = new MyHandler(this);
        try {
            this.api.handleIntent(getIntent(), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The SDK is initialized after dispatch; testAuth only reaches it from a network callback
        // delivered on the main thread, which arrives after onCreate has returned.
        VTBaseSDKManagerExt.getInstance().initialize(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent rather than the one that
        // started the activity; unlike onCreate, an exception from handleIntent here is not
        // caught.
        setIntent(intent);
        this.api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        // Only the get-message and show-message types are handled; other types are ignored, and
        // the activity finishes either way.
        switch (req.getType()) {
            case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
                goToGetMsg();
                break;
            case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
                goToShowMsg((ShowMessageFromWX.Req) req);
                break;
        }
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        int result;
        // Every code other than the four below shows the unknown-error message.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                result = R.string.errcode_unsupported;
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = R.string.errcode_deny;
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result = R.string.errcode_cancel;
                break;
            case BaseResp.ErrCode.ERR_OK:
                result = R.string.errcode_success;
                break;
            default:
                result = R.string.errcode_unknown;
                break;
        }
        // The type-specific toasts below use LENGTH_LONG and are shown after this one.
        Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
        // Each type check casts resp to the matching response class; the type and the cast must
        // change together or a ClassCastException follows.
        if (resp.getType() == ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE) {
            SubscribeMessage.Resp subscribeMsgResp = (SubscribeMessage.Resp) resp;
            Toast.makeText(this, String.format("openid=%s\ntemplate_id=%s\nscene=%d\naction=%s\nreserved=%s", subscribeMsgResp.openId, subscribeMsgResp.templateID, subscribeMsgResp.scene, subscribeMsgResp.action, subscribeMsgResp.reserved), Toast.LENGTH_LONG).show();
        }
        if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
            WXLaunchMiniProgram.Resp launchMiniProResp = (WXLaunchMiniProgram.Resp) resp;
            Toast.makeText(this, String.format("openid=%s\nextMsg=%s\nerrStr=%s", launchMiniProResp.openId, launchMiniProResp.extMsg, launchMiniProResp.errStr), Toast.LENGTH_LONG).show();
        }
        if (resp.getType() == ConstantsAPI.COMMAND_OPEN_BUSINESS_VIEW) {
            WXOpenBusinessView.Resp businessViewResp = (WXOpenBusinessView.Resp) resp;
            Toast.makeText(this, String.format("openid=%s\nextMsg=%s\nerrStr=%s\nbusinessType=%s", businessViewResp.openId, businessViewResp.extMsg, businessViewResp.errStr, businessViewResp.businessType), Toast.LENGTH_LONG).show();
        }
        if (resp.getType() == ConstantsAPI.COMMAND_OPEN_BUSINESS_WEBVIEW) {
            WXOpenBusinessWebview.Resp webResp = (WXOpenBusinessWebview.Resp) resp;
            Toast.makeText(this, String.format("businessType=%d\nresultInfo=%s\nret=%d", webResp.businessType, webResp.resultInfo, webResp.errCode), Toast.LENGTH_LONG).show();
        }
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            final String code = ((SendAuth.Resp) resp).code;
            // TreeMap keeps keys sorted, so the signed parameters are always ordered code, imei,
            // nonce_str, whatever order they are put in.
            SortedMap<Object, Object> parameters = new TreeMap<>();
            parameters.put("code", code);
            parameters.put("imei", Utils.getAndroidId());
            parameters.put("nonce_str", SignatureUtil.getRandomStr());
            String valString = SignatureUtil.createSign(parameters);
            SignatureUtil.createSign("UTF-8", parameters);
            // sign is added after createSign has run, so it is not part of the signed data but
            // travels in the same JSON body.
            parameters.put("sign", valString);
            final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            // The request runs on an io thread and its result is delivered on the main thread.
            RetrofitUtil.getInstance().getTestService().getWXauth(RetrofitUtil.getRequestBody(gson.toJson(parameters))).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseSubsribe<WXAuthBean>() {
                @Override
                public void onSuccess(final WXAuthBean result) {
                    // Because observeOn already puts onSuccess on the main thread, runOnUiThread
                    // runs this block at once, before the log line below.
                    WXEntryActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int err_code = result.getErr_code();
                            // A nonzero server error code is sent as extra wx on a wxresult local
                            // broadcast and stops here; only 0 goes on to testAuth with the
                            // returned license.
                            if (err_code != 0) {
                                Intent intent = new Intent();
                                intent.putExtra("wx", err_code);
                                intent.setAction("wxresult");
                                LocalBroadcastManager.getInstance(WXEntryActivity.this).sendBroadcast(intent);
                                return;
                            }
                            WXEntryActivity.this.testAuth(result.getLicense());
                        }
                    });
                    Log.i("RetrofitUtil", "onSuccess---:" + result.getErr_code());
                }

                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    Log.i("RetrofitUtil", "Throwable---:" + e.getMessage());
                }
            });
        }
        // finish is called as soon as the request is subscribed, so onSuccess, onError and the
        // testAuth callbacks all run after the activity has been asked to finish.
        finish();
    }

    /**
     * Passes the license string from the server to VTBaseSDKManagerExt.getLicense; the callback
     * receives a new license on success, or an error code and message on failure.
     */
    public void testAuth(final String code) {
        VTBaseSDKManagerExt.getInstance().getLicense(code, new QRCodeAuthCallback() {
            @Override
            public void onQRCodeAuthSuccess(String license) {
                Toast.makeText(WXEntryActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                Log.i("RetrofitUtil", "onQRCodeAuthSuccess");
                // The license saved is the one the SDK returns, not the one passed into testAuth.
                SharedPrefsUtil.setLicense(VTApp.getContext(), license);
                new LoginActivity().StartIntent();
                WXEntryActivity.this.startActivity(new Intent(WXEntryActivity.this, VTBRU3dActivity.class));
                WXEntryActivity.this.finish();
            }

            @Override
            public void onQRCodeAuthFail(int errCode, String errMsg) {
                Log.i("RetrofitUtil", "code=" + errCode + ", errMsg=" + errMsg);
                // Failure is reported as a QRCodeAuthFail local broadcast carrying code and
                // errMsg; unlike success, this path does not finish the activity.
                Intent intent = new Intent();
                intent.putExtra("code", errCode);
                intent.putExtra("errMsg", errMsg);
                intent.setAction("QRCodeAuthFail");
                LocalBroadcastManager.getInstance(WXEntryActivity.this).sendBroadcast(intent);
            }
        });
    }

    private void goToShowMsg(ShowMessageFromWX.Req showReq) {
        WXMediaMessage wxMsg = showReq.message;
        // The cast assumes the message carries a WXAppExtendObject; any other media object type
        // throws ClassCastException here.
        WXAppExtendObject extendObject = (WXAppExtendObject) wxMsg.mediaObject;
        new StringBuffer().append("description: ").append(wxMsg.description).append("\n").append("extInfo: ").append(extendObject.extInfo).append("\n").append("filePath: ").append(extendObject.filePath);
        finish();
    }

    /**
     * Holds the activity only through a WeakReference, so a queued message does not keep a
     * finished activity in memory.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<WXEntryActivity> wxEntryActivityWeakReference;

        public MyHandler(WXEntryActivity wxEntryActivity) {
            this.wxEntryActivityWeakReference = new WeakReference<>(wxEntryActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only messages whose what is 1 are handled; a malformed result string or a missing
            // key throws JSONException, which is ignored.
            if (msg.what == 1) {
                Bundle bundle = msg.getData();
                try {
                    // The fields are read but their values are not used
                    JSONObject json = new JSONObject(bundle.getString("result"));
                    json.getString("openid");
                    json.getString("access_token");
                    json.getString("refresh_token");
                    json.getString("scope");
                } catch (JSONException e) {
                }
            }
        }
    }
}
