/*
 * Opens a camera preview so the user can capture one frame and send it as feedback, with the
 * result shown in a tip line. onCreate reads an optional camera id and preview size from the
 * intent. It then starts the network monitor, the message handler and the SDK, and builds the
 * preview once the CAMERA permission is held. Tapping the photo action passes this activity to
 * CameraUtils as the preview callback. onPreviewFrame turns the frame into JPEG bytes and sends
 * them both to the SDK feedback call and, as a signed multipart form, to the upload service.
 * isNetAvailable, isHandleUpload and the static lastSuccessTime decide whether an upload starts
 * and when ToastHandler hides the tip.
 */
package com.solvevex.huiben.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cp.huiben.R;
import com.dravaren.basesdk.VTBaseSDKManagerExt;
import com.dravaren.basesdk.api.FeedbackCallback;
import com.dravaren.basesdk.common.DeviceConfig;
import com.solvevex.huiben.audiotips.ClickAudioListener;
import com.solvevex.huiben.fragment.dialog.ErrorDialog;
import com.solvevex.huiben.preview.CameraSurfaceView;
import com.solvevex.huiben.utils.BaseSubsribe;
import com.solvevex.huiben.utils.CameraUtils;
import com.solvevex.huiben.utils.NetworkMonitor;
import com.solvevex.huiben.utils.RetrofitUtil;
import com.solvevex.huiben.utils.SignatureUtil;
import com.solvevex.huiben.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class FeedBackActivity extends AppCompatActivity implements Camera.PreviewCallback,NetworkMonitor.INetworkStateCallback{
  public static final String TAG = "FeedBackActivity";
  public static final int REQUEST_CAMERA = 2;
  /**
   * These extras are read by setUp. If a caller leaves out any one of the three, initCamera sees
   * -1 and takes the DeviceConfig camera id and preview size for all three.
   */
  public static final String INTENT_KEY_CAMERA_ID = "INTENT_KEY_CAMERA_ID";
  public static final String INTENT_KEY_CAMERA_WIDTH = "INTENT_KEY_CAMERA_WIDTH";
  public static final String INTENT_KEY_CAMERA_HEIGHT = "INTENT_KEY_CAMERA_HEIGHT";
  /**
   * These are the `what` codes for ToastHandler: 1 finishes the activity, and 3 hides the tip
   * unless a success happened within the last 2000 ms.
   */
  private static final int HANDLER_MESSAGE_AUDIO = 1;
  public static final int HANDLER_MESSAGE_TOAST = 3;

  private TextView tvCancel;
  private TextView tvPhotoFeedback;
  private TextView tvSuccessTip;
  private FrameLayout fitCameraFrameLayout;
  private CameraSurfaceView cameraSurfaceView;
  private int mCameraId;
  private int mCameraWidth;
  private int mCameraHeight;
  /**
   * Starts false and is changed only by onAvailable and onDisconnect, so uploads are refused until
   * the monitor first reports a connection.
   */
  private boolean isNetAvailable;
  private NetworkMonitor networkMonitor;
  private ToastHandler toastHandler;
  /**
   * True while an SDK feedback call is in flight. A photo taken meanwhile still goes to Update but
   * skips the SDK call. Both SDK callbacks clear it.
   */
  private boolean isHandleUpload;
  private static long lastSuccessTime;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_feed_back);
    // setUp must run before init, because init may call initCamera at once, and initCamera reads
    // the three values that setUp fills.
    setUp();
    init();
    initView();
  }

  private void setUp() {
    if(getIntent() != null){
      mCameraId = getIntent().getIntExtra(INTENT_KEY_CAMERA_ID,-1);
      mCameraWidth = getIntent().getIntExtra(INTENT_KEY_CAMERA_WIDTH,-1);
      mCameraHeight = getIntent().getIntExtra(INTENT_KEY_CAMERA_HEIGHT,-1);
    }
  }

  private void init() {
    networkMonitor = new NetworkMonitor(this);
    networkMonitor.registerNetMonitor(this);
    toastHandler = new ToastHandler(this);
    VTBaseSDKManagerExt.getInstance().initialize(this);
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
      initCamera();
    } else {
      // The camera is not built on this path. onRequestPermissionsResult builds it if CAMERA is
      // granted, and WRITE_EXTERNAL_STORAGE is asked for in the same request.
      ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE},REQUEST_CAMERA);
    }
  }

  private boolean isRequestCamera = false;
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    isRequestCamera = true;
  }

  private void initCamera(){
    fitCameraFrameLayout = (FrameLayout) findViewById(R.id.fl_preview_container);
    // Example: an intent with camera id 1 but no width falls back to DeviceConfig for all three
    // values, not just the width.
    if(mCameraId == -1 || mCameraWidth == -1 || mCameraHeight == -1){
      cameraSurfaceView = new CameraSurfaceView(this,DeviceConfig.getCameraId(),DeviceConfig.getPreviewWidth(),DeviceConfig.getPreviewHeight());
    }else{
      cameraSurfaceView = new CameraSurfaceView(this,mCameraId,mCameraWidth,mCameraHeight);
    }
    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    fitCameraFrameLayout.addView(cameraSurfaceView, layoutParams);
    CameraUtils.startPreview();
  }

  private void initView(){
    tvPhotoFeedback = (TextView) findViewById(R.id.tv_photo_feedback);
    tvCancel = (TextView) findViewById(R.id.tv_cancel_feedback);
    tvCancel.setOnClickListener(new ClickAudioListener() {
      @Override
      public void click(View v) {
        if(toastHandler != null){
          // Closing is deferred by 200 ms through the handler; the activity finishes when
          // ToastHandler receives HANDLER_MESSAGE_AUDIO.
          toastHandler.sendEmptyMessageDelayed(HANDLER_MESSAGE_AUDIO,200);
        }
      }
    });
    tvPhotoFeedback.setOnClickListener(new ClickAudioListener() {
      @Override
      public void click(View v) {
        uploadPhoto();
      }
    });
    tvSuccessTip = (TextView) findViewById(R.id.tv_success_tip);
  }

  private void uploadPhoto() {
    CameraUtils.takePicture(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The first preview start comes from initCamera in onCreate. This restart happens only after
    // onNewIntent or a granted permission has set the flag.
    if(isRequestCamera){
      CameraUtils.startPreview();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    CameraUtils.stopPreview();
  }

  @Override
  public void finish() {
    super.finish();
    CameraUtils.releaseCamera();
    if(toastHandler != null){
      // Removing every pending message drops queued tip-hide and close messages. Nulling the
      // handler makes the later null checks skip posting.
      toastHandler.removeCallbacksAndMessages(null);
      toastHandler = null;
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    networkMonitor.unregisterNetMonitor();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == REQUEST_CAMERA) {
      // Only the first result is checked, which is CAMERA because it is listed first in the
      // request. If it is denied, no preview view is added.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        initCamera();
        isRequestCamera = true;
      }
    }
  }

  @Override
  public void onPreviewFrame(byte[] data, Camera camera) {
    CameraUtils.takePicture(null);
    // The frame is read as NV21 at the preview size the camera was opened with and compressed at
    // the maximum JPEG quality, 100.
    Camera.Size size = camera.getParameters().getPreviewSize();
    YuvImage image = new YuvImage(data, ImageFormat.NV21, size.width,
            size.height, null); //将NV21 data保存成YuvImage
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    //图像压缩
    image.compressToJpeg(new Rect(0, 0, image.getWidth(), image.getHeight()), 100, stream);
    // The same JPEG goes two ways: the SDK feedback call and the signed server upload. toByteArray
    // returns a fresh copy on each call, so each path gets its own array.
    userFeedbackUpload(stream.toByteArray());
    Update(stream.toByteArray());
  }
  private void Update(byte[] datas) {
    // The TreeMap keeps its keys sorted, so the signature input is imei then nonce_str. The same
    // two values are sent again as form fields next to the sign.
    SortedMap<Object, Object> datamap = new TreeMap<>();
    final String randomStr = SignatureUtil.getRandomStr();
    String androidId = Utils.getAndroidId();
    datamap.put("imei", androidId);
    datamap.put("nonce_str", randomStr);
    final String signature = SignatureUtil.createSign(datamap);

    RequestBody body = RequestBody.create(MediaType.parse("image/jpg"), datas);
    List<MultipartBody.Part> parts = new MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("imei", androidId)
            .addFormDataPart("nonce_str", randomStr)
            .addFormDataPart("sign", signature)
            .addFormDataPart("file", System.currentTimeMillis() + ".jpg", body)
            .build()
            .parts();

    // No observeOn is applied, so onSuccess may run off the main thread; that is why the dialog is
    // built inside runOnUiThread.
    RetrofitUtil.getInstance().getTestService().DoUpload(parts).subscribeOn(Schedulers.io()).unsubscribeOn(AndroidSchedulers.mainThread()).subscribe(new BaseSubsribe<Object>() {
      @Override
      public void onSuccess(Object o) {
        Log.i("Update", "Update----:" + Utils.getErr_code(o.toString()));
        // Only an err_code of 0 shows a dialog, with that code as its message. Every other code is
        // only logged.
        final int err_code = Utils.getErr_code(o.toString());
        switch (err_code) {
          case 0:
            FeedBackActivity.this.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                final ErrorDialog errorDialog = new ErrorDialog(FeedBackActivity.this);
                errorDialog.show();
                errorDialog.setMsg(err_code);
                errorDialog.setErrorOnClick(new ErrorDialog.setErrorOnClick() {
                  @Override
                  public void ErrorOnClick(View v) {
                    errorDialog.dismiss();
                  }
                });
              }
            });
            break;
          default:
            break;
        }
      }

      @Override
      public void onError(Throwable e) {
        super.onError(e);
        Log.i("Update", "Throwable----:" + e.getMessage());
      }
    });
  }

  private void userFeedbackUpload(byte[] photo){
    // With no connection, the failure tip shows at once and a hide message is queued for 2000 ms
    // later. Neither the SDK call nor the busy flag is touched.
    if(!isNetAvailable){
      tvSuccessTip.setVisibility(View.VISIBLE);
      tvSuccessTip.setText(getString(R.string.feedback_failure_tip));
      if(toastHandler != null){
        toastHandler.sendEmptyMessageDelayed(HANDLER_MESSAGE_TOAST,2000);
      }
      return;
    }
    if(!isHandleUpload){
      isHandleUpload = true;
      VTBaseSDKManagerExt.getInstance().userFeedback(photo, new FeedbackCallback() {
        @Override
        public void onFeedbackSuccess() {
          isHandleUpload = false;
          // Recording this time keeps the success tip up. For example, a hide message from an
          // earlier failure that lands 500 ms after this success sees 500 < 2000 and leaves the
          // tip visible.
          lastSuccessTime = System.currentTimeMillis();
          tvSuccessTip.setVisibility(View.VISIBLE);
          tvSuccessTip.setText(getString(R.string.feedback_success_tip));
          if(toastHandler != null){
            toastHandler.sendEmptyMessageDelayed(HANDLER_MESSAGE_TOAST,2000);
          }
        }

        @Override
        public void onFeedbackFail(int code, String errMsg) {
          isHandleUpload = false;
          tvSuccessTip.setText(getString(R.string.feedback_failure_tip));
          tvSuccessTip.setVisibility(View.VISIBLE);
          if(toastHandler != null){
            toastHandler.sendEmptyMessageDelayed(HANDLER_MESSAGE_TOAST,2000);
          }
        }
      });
    }
  }

  @Override
  public void onAvailable() {
    isNetAvailable = true;
  }

  @Override
  public void onDisconnect() {
    isNetAvailable = false;
  }

  public class ToastHandler extends Handler {
    private WeakReference<Activity> weakReference;

    public ToastHandler(Activity activity) {
      weakReference = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      if(weakReference.get() == null){
        return;
      }
      switch (msg.what) {
        case HANDLER_MESSAGE_AUDIO:
          finish();
          break;
        case HANDLER_MESSAGE_TOAST:
          // The tip hides only when 2000 ms or more have passed since the last success. The
          // message posted by that success arrives at least 2000 ms after it, so that message does
          // hide the tip.
          if(System.currentTimeMillis() - lastSuccessTime >= 2000){
            tvSuccessTip.setVisibility(View.GONE);
          }
          break;
      }
    }
  }
}
