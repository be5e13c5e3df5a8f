/*
 * Launch screen that checks runtime permissions and stored authorization, then opens either
 * LoginActivity or VTBRU3dActivity. onCreate asks SplashActivityPermissionsDispatcher to check
 * permissions, which leads to onCreateAction or to a non-cancelable error dialog. With a stored
 * license, Login posts a signed request; if the server reports success, testAuth exchanges the
 * returned code through the SDK, and each outcome ends in Action(1) or Action(0). Action chooses
 * the target, stores it in the shared intent field and either starts it at once or posts a delayed
 * message to IntentHandler, whose handler calls startToIntent.
 */
package com.solvevex.huiben.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.cp.huiben.R;
import com.dravaren.basesdk.VTBaseSDKManagerExt;
import com.dravaren.basesdk.api.QRCodeAuthCallback;
import com.dravaren.vtbrsdk.utils.LogUtil;
import com.solvevex.huiben.VTApp;
import com.solvevex.huiben.fragment.dialog.ErrorDialog;
import com.solvevex.huiben.interfaces.WXAuthBean;
import com.solvevex.huiben.utils.AppManager;
import com.solvevex.huiben.utils.BaseSubsribe;
import com.solvevex.huiben.utils.RetrofitUtil;
import com.solvevex.huiben.utils.SharedPrefsUtil;
import com.solvevex.huiben.utils.SignatureUtil;
import com.solvevex.huiben.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Field;
import java.util.SortedMap;
import java.util.TreeMap;

import me.jessyan.autosize.AutoSize;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class SplashActivity extends BaseActivity {
    private static final String TAG = SplashActivity.class.getSimpleName();
    private IntentHandler intentHandler;
    private static final int HANDLER_DELAY_START_ACTIVITY = 1;
    private static final int HANDLER_DELAY_TO_MAIN_TIME = 1000;
    private Intent intent;
    private ImageView mImageView;

    private boolean mPermissionsAllowed;
    private boolean mDenyDialogHasShow;

    private int openFirstViewId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the activity is only being brought to the front of an existing task, it finishes at
        // once so the splash flow does not run again over that task.
        if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        // The same preference is read again in Action: 0 shows the splash layout here and delays
        // the switch to the main activity by HANDLER_DELAY_TO_MAIN_TIME, 1 leaves the content view
        // unset and switches at once, and any other value starts nothing from the VTBRU3dActivity
        // branch.
        openFirstViewId = SharedPrefsUtil.getOpenView(SplashActivity.this);

        if(openFirstViewId == 0){
            setContentView(R.layout.activity_splash);
            mImageView = findViewById(R.id.sp);
        }


        AppManager.getAppManager().addActivity(this);
        intentHandler = new IntentHandler();

        mPermissionsAllowed = false;
        mDenyDialogHasShow = false;
        initEnv();
        // When every permission is already held, onCreateAction runs synchronously here, before
        // the SDK initialize call below; otherwise the system dialog is shown and the flow resumes
        // in onRequestPermissionsResult.
        SplashActivityPermissionsDispatcher.onCreateActionWithPermissionCheck(this);

        VTBaseSDKManagerExt.getInstance().initialize(this);
    }

    @Override
    @SuppressLint("NeedOnRequestPermissionsResult")
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // NOTE: delegate the permission handling to generated method
        SplashActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @NeedsPermission(
            {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE})
    void onCreateAction() {
        String license = SharedPrefsUtil.getLicense(VTApp.getContext());
        Log.i("Login", "license---:" + license);
        // A null or empty license skips the server login and goes straight to Action(0), which
        // checks the stored auth state itself.
        if (license != null && !license.isEmpty()) {
            Login();
        } else {
            Action(0);
        }
    }
    @OnPermissionDenied(
            {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE})
    void onPermissionDenied() {
        LogUtil.e(TAG, "<onPermissionDenied> mPermissionsAllowed=" + mPermissionsAllowed);
        // Both denial callbacks share the same dialog, so denying and choosing "never ask again"
        // end the same way.
        showPermissionErrorDialog();
    }

    @OnNeverAskAgain(
            {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE})
    void onPermissionNeverAskAgain() {
        LogUtil.e(TAG, "<onPermissionNeverAskAgain> mPermissionsAllowed=" + mPermissionsAllowed);
        showPermissionErrorDialog();
    }

    private void showPermissionErrorDialog() {
        // mDenyDialogHasShow is cleared in onCreate and checked here to avoid stacking a second
        // dialog.
        if (mDenyDialogHasShow) {
            LogUtil.w(TAG, "<showPermissionErrorDialog> dialog has been showed");
            return;
        }

        // Cancels AutoSize's screen adaptation for this activity before the dialog is built.
        AutoSize.cancelAdapt(this);

        // The dialog cannot be dismissed by back or outside taps; its only button finishes the
        // activity, so the user cannot continue without the permissions.
        new AlertDialog.Builder(this)
                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .setTitle("Warning")
                .setMessage("请确认权限是否全部打开")
                .show();

    }

    /**
     * 初始化运行环境
     */
    private void initEnv() {
        try {
            // Reads the installed package's version name; a lookup failure is printed and
            // otherwise ignored.
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 通过反射读取 Camera 的 mHasPermission 字段判断是否有相机权限，读取失败时按有权限处理
     */
    private boolean checkVivoCameraPermission() {
        // Opens the default camera, reads its private mHasPermission field by reflection and
        // releases the camera on both the normal and the exception path.
        Camera camera = Camera.open();
        try {

            Field field = camera.getClass().getDeclaredField("mHasPermission");
            field.setAccessible(true);
            camera.release();
            return (Boolean) field.get(camera);

        } catch (Exception e) {
            e.printStackTrace();
            try {
                camera.release();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            // Any failure, including a missing field on this device, is treated as having
            // permission.
            return true;
        }
    }


    private void startToIntent() {
        // Does nothing while intent is still null; after starting the target it asks AppManager,
        // with which onCreate registered this activity, to finish its activity.
        if (intent != null) {
            Log.i("Handler", "startToIntent" + intent.getData());
            startActivity(intent);
            AppManager.getAppManager().finishActivity();
        }
    }

    /**
     * Non-static so handleMessage can reach startToIntent and the intent field; created in
     * onCreate on the main thread, so delayed messages run there, and message codes other than
     * HANDLER_DELAY_START_ACTIVITY are ignored.
     */
    public class IntentHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HANDLER_DELAY_START_ACTIVITY:
                    Log.i("Handler", "" + msg.what);
                    startToIntent();
                    break;
            }
        }
    }

    /**
     * Camera probe used only below API 23, where a denied permission shows up as a failure to open
     * or configure the camera rather than through the runtime permission API.
     */
    public static boolean isHaveCameraPermission() {
        boolean canUse = false;
        try {
            Camera mCamera = Camera.open();
            if (mCamera == null) {
                // Camera.open() returns null when there is no back-facing camera, so the probe
                // retries with camera 0; if that is also null, the NullPointerException on the
                // next line is caught and the result stays false.
                mCamera = Camera.open(0);
            }
            Camera.Parameters mParameters = mCamera.getParameters();
            // Writing the parameters back is part of the probe; any exception from open, get or
            // set leaves canUse false.
            mCamera.setParameters(mParameters);
            mCamera.release();
            canUse = true;
        } catch (Exception e) {
        }
        return canUse;
    }

    /**
     * 登录
     **/
    public void Login() {
        getADVERT();
        // TreeMap keeps the keys sorted (imei, nonce_str), and the signature is computed over
        // those two entries before "sign" itself is added.
        SortedMap<Object, Object> map = new TreeMap<>();
        map.put("imei", Utils.getAndroidId());
        map.put("nonce_str", SignatureUtil.getRandomStr());
        map.put("sign", SignatureUtil.createSign(map));
        //访问接口
        RetrofitUtil.getInstance().getTestService().Login(RetrofitUtil.getRequestBody(mGson.toJson(map)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubsribe<WXAuthBean>() {
                    @Override
                    public void onSuccess(final WXAuthBean result) {
                        Log.i("Login", "onSuccess---:" + mGson.toJson(result));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                int code = result.getErr_code();
                                // A nonzero err_code shows ErrorDialog with that code; pressing
                                // its button clears stored preferences before routing through
                                // Action(0).
                                if (code != 0) {

                                    ErrorDialog errorDialog = new ErrorDialog(SplashActivity.this);
                                    errorDialog.show();
                                    errorDialog.setMsg(code);
                                    errorDialog.setErrorOnClick(new ErrorDialog.setErrorOnClick() {
                                        @Override
                                        public void ErrorOnClick(View view) {
                                            SharedPrefsUtil.clear(SplashActivity.this);
                                            Action(0);
                                            errorDialog.dismiss();
                                        }
                                    });


                                } else {
                                    // Only err_code 0 passes the license field from the response
                                    // on to the SDK exchange in testAuth.
                                    testAuth(result.getLicense());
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
                                // On any network failure the flow still continues through
                                // Action(0) and shows a "network error" toast.
                                Action(0);
                                Toast.makeText(SplashActivity.this, "网络错误", Toast.LENGTH_LONG).show();
                            }
                        });
                        Log.i("Login", "Throwable---:" + e.getMessage());
                    }

                });
    }

    /**
     * state 1 means the SDK has just accepted a license, and it skips the stored-auth check; state
     * 0 routes to LoginActivity when the auth flag is false or the stored license is empty.
     */
    public void Action(int state) {
        // Set to true on every call, so the gate below depends only on checkCamPermission.
        mPermissionsAllowed = true;

        Log.i("Handler", "onCreateAction");
        LogUtil.d(TAG, "<onCreateAction> mPermissionsAllowed=" + mPermissionsAllowed);
        boolean checkCamPermission = true;
        LogUtil.d(TAG, "check1=" + (Build.VERSION.SDK_INT < 23));
        // From API 23 the runtime permission result is trusted and checkCamPermission stays true;
        // below it the camera probe decides, e.g. on API 22 a failed probe sends the user to the
        // permission error dialog.
        if (Build.VERSION.SDK_INT < 23) { // android 6.0以下版本 通过打开相机检测权限
            checkCamPermission = isHaveCameraPermission();
        }
        LogUtil.d(TAG, "<onCreateAction> checkCamPermission=" + checkCamPermission);

        if (mPermissionsAllowed && checkCamPermission) {
            LogUtil.w(TAG, "Enter application");
            // With state 0, the auth flag is checked first, so the stored license is only read
            // when the flag is true.
            if (state == 0 && (!SharedPrefsUtil.getAppAuthFlag(SplashActivity.this) || SharedPrefsUtil.getLicense(this).length() == 0)) { //license 失效后也重新扫码授权
                intent = new Intent(this, LoginActivity.class);
                LogUtil.e(TAG, "QRCodeScanActivity");
                Log.i("Handler", "QRCodeScanActivity");
                // LoginActivity is started immediately, without the splash delay.
                startToIntent();
            } else {
                intent = new Intent(this, VTBRU3dActivity.class);
                LogUtil.e(TAG, "VTBRU3dActivity");
                Log.i("Handler", "VTBRU3dActivity");
                // Example: preference 0 posts HANDLER_DELAY_START_ACTIVITY with a 1000 ms delay,
                // so the splash image stays for one second before startToIntent runs.
                if (SharedPrefsUtil.getOpenView(SplashActivity.this) == 0) {
                    intentHandler.sendEmptyMessageDelayed(HANDLER_DELAY_START_ACTIVITY, HANDLER_DELAY_TO_MAIN_TIME);
                } else if (SharedPrefsUtil.getOpenView(SplashActivity.this) == 1) {
                    startToIntent();
                }

            }
        } else {
            LogUtil.e(TAG, "Permissions isn't granted");
            showPermissionErrorDialog();
        }

    }

    public void testAuth(String wxc){
        // Exchanges the code returned by the server for a license through the SDK.
        VTBaseSDKManagerExt.getInstance().getLicense(wxc, new QRCodeAuthCallback() {
            @Override
            public void onQRCodeAuthSuccess(String license) {
                Log.i("Login", "code=" + wxc + ", license=" + license);
                // Action(1) runs before the new license is saved, which is why the state 1 path
                // does not read the stored license.
                Action(1);
                SharedPrefsUtil.setLicense(VTApp.getContext(), license);
            }

            @Override
            public void onQRCodeAuthFail(int code, final String errMsg) {
                Log.i("Login", "code=" + code + ", errMsg=" + errMsg);
                // On a failed exchange, Action(0) falls back to the stored auth flag and license
                // to pick the next screen.
                Action(0);
            }
        });
    }


}
