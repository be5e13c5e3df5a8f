/*
 * Drives a login screen that shows a server-issued QR code and waits for it to be confirmed, with
 * a second path that sends an authorization request through IWXAPI. RefreshRunnable fetches a code
 * and token, then re-queues itself every 300000 ms. Each new code starts QRRunnable, which polls
 * that token's status until the server returns a license or asks for a new code. All timers run on
 * mHandler; onDestroy cancels them and nulls the handler, which both polling response handlers
 * check. A license goes to VTBaseSDKManagerExt.getLicense: success stores it and opens
 * VTBRU3dActivity, and failure comes back as a local broadcast that shows a dialog and posts an
 * error log.
 */
package com.solvevex.huiben.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cp.huiben.R;
import com.squareup.picasso.Picasso;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.dravaren.basesdk.VTBaseSDKManagerExt;
import com.dravaren.basesdk.api.QRCodeAuthCallback;
import com.solvevex.huiben.VTApp;
import com.solvevex.huiben.fragment.dialog.ErrorDialog;
import com.solvevex.huiben.interfaces.QR_Bean;
import com.solvevex.huiben.interfaces.QR_LoginBean;
import com.solvevex.huiben.interfaces.WXAuthBean;
import com.solvevex.huiben.utils.BaseSubsribe;
import com.solvevex.huiben.utils.RetrofitUtil;
import com.solvevex.huiben.utils.SharedPrefsUtil;
import com.solvevex.huiben.utils.SignatureUtil;
import com.solvevex.huiben.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

  private IWXAPI api;
  private ImageView mLogin;
  private ImageView mQR_code;
  private TextView mAgreement;
  private QRRunnable mQrRunnable;
  private RefreshRunnable mRefreshRunnable;
  /**
   * Written by getQCcode when a code arrives and sent by getQCcode_Login. Each new code replaces
   * it, and a poll reads it when it runs, so polls carry the latest token.
   */
  private String mToken;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);
    api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
    mLogin = (ImageView) findViewById(R.id.login);
    mQR_code = (ImageView) findViewById(R.id.QR_code);
    mAgreement = (TextView) findViewById(R.id.agreement);
    Button test = (Button) findViewById(R.id.test);


    mLogin.setOnClickListener(this);
    mAgreement.setOnClickListener(this);

    // Both actions are unregistered in onDestroy. "QRCodeAuthFail" is sent by testAuth in this
    // class. They are this app's own broadcasts, so other apps can neither send nor read them.
    IntentFilter filter = new IntentFilter();
    filter.addAction("wxresult");
    filter.addAction("QRCodeAuthFail");
    LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
    mQrRunnable = new QRRunnable();
    mRefreshRunnable = new RefreshRunnable();
    // The first code fetch runs as soon as the main loop is free, and RefreshRunnable re-queues
    // itself from then on.
    mHandler.post(mRefreshRunnable);
    // The SDK is initialized with the application context here, and onCreate returns before any
    // poll response can reach testAuth and its getLicense call.
    VTBaseSDKManagerExt.getInstance().initialize(VTApp.getContext());

  }

  @Override
  protected void onResume() {
    super.onResume();

  }

  /**
   * Field initializers run before onCreate, so the handler already exists when onCreate posts to
   * it. It is created on the main thread, so every runnable posted to it runs there.
   */
  Handler mHandler = new Handler();

  @Override
  protected void onDestroy() {
    super.onDestroy();
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    // Callbacks are removed before the handler is nulled; in the reverse order these calls would
    // throw.
    mHandler.removeCallbacks(mQrRunnable);
    mHandler.removeCallbacks(mRefreshRunnable);
    if(mHandler!=null){
      mHandler = null;
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.login:
        Login();
        break;
      case R.id.agreement:
        startActivity(new Intent(LoginActivity.this, WebActivity.class));
        break;
      default:
        break;
    }
  }

  //登录
  private void Login() {
    SendAuth.Req req = new SendAuth.Req();
    // The scope and state are fixed strings. The result of sendReq is not checked, and nothing in
    // this method waits for a reply.
    req.scope = "snsapi_userinfo";
    req.state = "wechat_cp_login";
    api.sendReq(req);
  }

  public class QRRunnable implements Runnable {
    @Override
    public void run() {
      // Runs one status query. The next query is queued only by the response handling in
      // getQCcode_Login, never by this runnable.
      getQCcode_Login();
    }
  }

  public class RefreshRunnable implements Runnable {
    @Override
    public void run() {
      getQCcode();
      // Removing first keeps a single refresh pending, even though onCreate and the 300 and 306
      // branches also post this runnable.
      mHandler.removeCallbacks(mRefreshRunnable);
      mHandler.postDelayed(mRefreshRunnable, 300000);//5分钟后刷新二维码
    }
  }

  BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals("wxresult")) {

        // Bundle.getInt returns 0 when the extra is missing, so such a broadcast shows a dialog
        // for code 0.
        final int err_code = intent.getExtras().getInt("wx");
        Log.i("mReceiver", "-err_code--：" + err_code);
        final ErrorDialog errorDialog = new ErrorDialog(LoginActivity.this);
        errorDialog.show();
        errorDialog.setMsg(err_code);
        errorDialog.setErrorOnClick(new ErrorDialog.setErrorOnClick() {
          @Override
          public void ErrorOnClick(View v) {
            errorDialog.dismiss();
          }
        });
      }
      if (intent.getAction().equals("QRCodeAuthFail")) {
        final String errMsg = intent.getExtras().getString("errMsg");
        final int code = intent.getExtras().getInt("code");
        Log.i("mReceiver", "-err_code--：" + errMsg);
        final ErrorDialog errorDialog = new ErrorDialog(LoginActivity.this);
        errorDialog.show();
        errorDialog.setMsg(errMsg);
        errorDialog.setErrorOnClick(new ErrorDialog.setErrorOnClick() {
          @Override
          public void ErrorOnClick(View v) {
            errorDialog.dismiss();
          }
        });

        // Each license failure is also reported to the server, and PostErrlog tags it with
        // getLicense.
        PostErrlog(code, errMsg);

      }
    }
  };

  public void StartIntent() {
    // Only closes this screen; it starts no other activity.
    finish();
  }

  public void PostErrlog(int errcode, String errmsg1) {

    Map<String, Object> err_info = new TreeMap<>();
    err_info.put("errcode", errcode);
    err_info.put("errmsg1", errmsg1);
    err_info.put("errmsg2", "getLicense");

    SortedMap<Object, Object> datamap = new TreeMap<>();
    datamap.put("origin", 1);
    // err_info enters the signed map as a JSON string, not a nested object, so it is signed as
    // text.
    datamap.put("err_info", mGson.toJson(err_info));
    datamap.put("imei", Utils.getAndroidId());
    datamap.put("nonce_str", SignatureUtil.getRandomStr());
    final String signature = SignatureUtil.createSign(datamap);
    // sign is added after createSign, so it is not part of its own input. Because of TreeMap
    // ordering, the JSON body lists err_info, imei, nonce_str, origin, then sign.
    datamap.put("sign", signature);

    RetrofitUtil.getInstance().getTestService().postERRLOGT(RetrofitUtil.getRequestBody(mGson.toJson(datamap))).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseSubsribe<WXAuthBean>() {
      @Override
      public void onSuccess(final WXAuthBean result) {
        // observeOn already delivers on the main thread, so runOnUiThread runs the block at once.
        // A zero err_code shows nothing; any other shows the server's err_msg.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (result.getErr_code() != 0) {
              Toast.makeText(LoginActivity.this, result.getErr_msg(), Toast.LENGTH_LONG).show();
            }
          }
        });
      }

      @Override
      public void onError(Throwable e) {
        super.onError(e);
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Toast.makeText(LoginActivity.this, "网络错误", Toast.LENGTH_LONG).show();
          }
        });
      }
    });
  }

  public void getQCcode() {
    Map<String, Object> datamap = new TreeMap<>();
    SortedMap<Object, Object> datamap_sign = new TreeMap<>();
    datamap_sign.put("imei", Utils.getAndroidId());
    datamap_sign.put("nonce_str", SignatureUtil.getRandomStr());
    final String signature_sign = SignatureUtil.createSign(datamap_sign);

    // As in PostErrlog, sign is added after signing, so the body holds imei, nonce_str and sign.
    datamap_sign.put("sign", signature_sign);

    RetrofitUtil.getInstance().getTestService().getQRcode(RetrofitUtil.getRequestBody(mGson.toJson(datamap_sign)))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new BaseSubsribe<QR_Bean>() {
              @Override
              public void onSuccess(final QR_Bean result) {
                Log.i("getQCcode", "onSuccess---:" + mGson.toJson(result));
                // A non-zero err_code leaves the current image and token in place until the next
                // refresh.
                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    // mHandler is null once the screen is destroyed: the answer is dropped.
                    if (result.getErr_code() == 0 && mHandler != null) {
                      String qr_img = result.getQr_img();
                      mToken = result.getToken();
                      // mToken is set before the poll is queued because QRRunnable sends it.
                      // Polling starts 200 ms after a code arrives, replacing a poll already
                      // queued, so one polling chain runs.
                      mHandler.removeCallbacks(mQrRunnable);
                      mHandler.postDelayed(mQrRunnable, 200);
                      // Picasso loads the qr_img URL into mQR_code, replacing the previous code
                      // image.
                      Picasso.get().load(qr_img).into(mQR_code);
                    }
                  }
                });
              }

              @Override
              public void onError(Throwable e) {
                super.onError(e);
                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    Toast.makeText(LoginActivity.this, "网络错误", Toast.LENGTH_LONG).show();
                  }
                });
              }
            });
  }

  public void getQCcode_Login() {
    Map<String, Object> datamap = new TreeMap<>();
    SortedMap<Object, Object> datamap_sign = new TreeMap<>();
    // Signs the token from the latest QR code with a fresh nonce.
    datamap_sign.put("token", mToken);
    datamap_sign.put("nonce_str", SignatureUtil.getRandomStr());
    final String signature_sign = SignatureUtil.createSign(datamap_sign);

    datamap_sign.put("sign", signature_sign);

    RetrofitUtil.getInstance().getTestService().getQRcode_Login(RetrofitUtil.getRequestBody(mGson.toJson(datamap_sign)))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new BaseSubsribe<QR_LoginBean>() {
              @Override
              public void onSuccess(final QR_LoginBean result) {
                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    // 0 stops both loops and activates the license. 306 stops polling and fetches
                    // a new code at once, and polling resumes when that code arrives. 300 shows
                    // the message, fetches a new code and polls again after 1000 ms. 307 and any
                    // other code poll again after 1000 ms. A network error stops polling until the
                    // next refresh. A poll already queued is replaced; after destroy nothing runs.
                    if (mHandler == null) {
                      return;
                    }
                    mHandler.removeCallbacks(mQrRunnable);
                    switch (result.getErr_code()) {
                      case 0:
                        //成功，用返回的license授权
                        mHandler.removeCallbacks(mQrRunnable);
                        mHandler.removeCallbacks(mRefreshRunnable);
                        String license = result.getLicense();
                        // The refresh loop stays stopped while the license is fetched, so the code
                        // on screen is not replaced. Neither loop is restarted from testAuth's
                        // callbacks.
                        testAuth(license);
                        break;
                      case 306:
                        mHandler.removeCallbacks(mQrRunnable);
                        mHandler.removeCallbacks(mRefreshRunnable);
                        mHandler.post(mRefreshRunnable);
                        break;
                      case 300:
                        Toast.makeText(LoginActivity.this, result.getErr_msg(), Toast.LENGTH_LONG).show();
                        mHandler.removeCallbacks(mRefreshRunnable);
                        mHandler.post(mRefreshRunnable);
                        // Example: a 300 at time 0 fetches a new code now and queues a poll at
                        // 1000 ms with the old token. If the new code arrives at 300 ms, getQCcode
                        // moves that poll to 500 ms, and it then sends the new token.
                        mHandler.postDelayed(mQrRunnable, 1000);
                        break;
                      case 307:
                        //1秒后重新查询
                        mHandler.postDelayed(mQrRunnable, 1000);
                        break;
                      default:
                        mHandler.postDelayed(mQrRunnable, 1000);
                        break;
                    }
                  }
                });
              }

              @Override
              public void onError(Throwable e) {
                super.onError(e);
                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    Toast.makeText(LoginActivity.this, "网络错误", Toast.LENGTH_LONG).show();
                  }
                });
              }
            });
  }

  public void testAuth(String code) {
    VTBaseSDKManagerExt.getInstance().getLicense(code, new QRCodeAuthCallback() {

      @Override
      public void onQRCodeAuthSuccess(String license) {
        Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
        Log.i("RetrofitUtil", "onQRCodeAuthSuccess");
        // The license handed back by the callback is stored. VTBRU3dActivity is then opened and
        // this screen finishes, which leads to onDestroy stopping the timers.
        SharedPrefsUtil.setLicense(VTApp.getContext(), license);
        Intent intent = new Intent(LoginActivity.this, VTBRU3dActivity.class);
        startActivity(intent);
        LoginActivity.this.finish();
      }

      @Override
      public void onQRCodeAuthFail(int code, String errMsg) {
        Log.i("RetrofitUtil", "code=" + code + ", errMsg=" + errMsg);

        Intent intent = new Intent();
        intent.putExtra("code", code);
        intent.putExtra("errMsg", errMsg);
        intent.setAction("QRCodeAuthFail");
        // Sending through LocalBroadcastManager makes mReceiver handle the failure on the main
        // thread, whatever thread this callback ran on. There it shows the dialog and calls
        // PostErrlog.
        LocalBroadcastManager.getInstance(LoginActivity.this).sendBroadcast(intent);
      }
    });
  }
}
