/*
 * Base for the app's activities: sets up a full-screen, keep-awake window, picks an autosize base
 * axis by orientation, and creates a shared Gson. It also runs the open-screen advert.
 * ShowOpenScreen fills a dialog with the cached local image, or else the remote URL, and starts a
 * countdown on mHandler through OpenRunnable. getADVERT requests signed advert data, keeps the
 * link and downloads a changed image for later shows. The dialog, the counter open, mUrlLink and
 * the single runnable are shared between these paths, and onDestroy stops the countdown and closes
 * the dialog.
 */
package com.solvevex.huiben.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cp.huiben.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.picasso.Picasso;
import com.solvevex.huiben.VTApp;
import com.solvevex.huiben.interfaces.DownloadCallBack;
import com.solvevex.huiben.interfaces.OpenBean;
import com.solvevex.huiben.utils.BaseSubsribe;
import com.solvevex.huiben.utils.Constants;
import com.solvevex.huiben.utils.FileDownLoad;
import com.solvevex.huiben.utils.GPSUtils;
import com.solvevex.huiben.utils.RetrofitUtil;
import com.solvevex.huiben.utils.ScreenUtil;
import com.solvevex.huiben.utils.SharedPrefsUtil;
import com.solvevex.huiben.utils.SignatureUtil;
import com.solvevex.huiben.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.SortedMap;
import java.util.TreeMap;

import me.jessyan.autosize.AutoSizeConfig;

public class BaseActivity extends AppCompatActivity {


    //显示开屏广告层
    private Dialog mDialog;
    public Gson mGson;
    /**
     * Built while the activity is constructed on the main thread, so posted runnables run on the
     * main thread.
     */
    Handler mHandler = new Handler();
    private LinearLayout mRelativeLayout;
    private TextView mTextView;
    private OpenRunnable mRunnable;
    private ImageView mOpensrceen;
    private String mUrlLink;//跳转链接地址
    /**
     * Seconds left on the open-screen countdown; ShowOpenScreen resets it to 3.
     */
    private int open = 3;
    private boolean frist = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//这个没有标题
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);//全屏显示
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//不锁屏
        //适配
        if (ScreenUtil.isLand(this)) {
            //主页面宽度适配
            AutoSizeConfig.getInstance().setBaseOnWidth(false);
        }
        mGson = new GsonBuilder().disableHtmlEscaping().create();
        Log.i("BaseActivity","onCreate");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("BaseActivity","onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("BaseActivity","onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("BaseActivity","onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i("BaseActivity","onStop");
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any pending countdown tick and closes the dialog so neither outlives the
        // activity.
        StopOpen();
        Log.i("BaseActivity","onDestroy");
    }



    /**
     * 忽略屏幕方向请求
     *
     * @param requestedOrientation 被忽略的方向
     */
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
    }

    private void StartOpen() {
        if (mRunnable == null)
            mRunnable = new OpenRunnable();
        // One runnable is reused, and a zero delay runs the first tick on the next pass of the
        // main loop.
        mHandler.postDelayed(mRunnable, 0);
    }


    private void StopOpen() {
        mHandler.removeCallbacks(mRunnable);
        dismissOpenScreen();//退出隐藏
    }

    /**
     * 监听展示开屏界面点击事件
     */
    @SuppressLint("ResourceAsColor")
    public void ShowOpenScreen() {

        // The dialog is reused across shows, but each call inflates a fresh layout as its content.
        if (mDialog == null) {
            mDialog = new Dialog(this);
        }
        String urlsource = SharedPrefsUtil.getOpenImage(VTApp.getContext());//获取启动图地址
        String urlsourcelocal = SharedPrefsUtil.getOpenImagelocal(VTApp.getContext());//获取本地启动图路径
        Log.i("ShowOpenScreen","----:"+urlsource+"\n-----:"+urlsourcelocal);
        open = 3;
        View open_image = View.inflate(VTApp.getContext(), R.layout.open_srceen, null);
        mRelativeLayout = open_image.findViewById(R.id.relativeLayout);
        mTextView = open_image.findViewById(R.id.text_close);
        mOpensrceen = open_image.findViewById(R.id.opensrceen);
        if (urlsourcelocal != null && !urlsourcelocal.isEmpty()) {
            Picasso.get()
                    .load("file:///" + urlsourcelocal)
                    .into(mOpensrceen);
        } else if (urlsource != null && !urlsource.isEmpty()) {
            Picasso.get()
                    .load(urlsource)
                    .into(mOpensrceen);
        }
        mDialog.setContentView(open_image);
        // Not cancelable, so Back does not close it; only a tap or the end of the countdown does.
        mDialog.setCancelable(false);
        mDialog.show();
        // Transparent, full-size and unpadded window, so the image covers the screen.
        mDialog.getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
        mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mDialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);

        mRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the outer layout closes the dialog and cancels the pending tick.
                dismissOpenScreen();//退出隐藏
                mHandler.removeCallbacks(mRunnable);
            }
        });
        mOpensrceen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a link from the last advert response, a tap opens it in WebMainActivity
                // under the "banner" key.
                if (mUrlLink != null && !mUrlLink.isEmpty()) {
                    Intent intent = new Intent(BaseActivity.this, WebMainActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("banner", mUrlLink);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    dismissOpenScreen();//退出隐藏
                } else {
                    dismissOpenScreen();//退出隐藏
                }
            }
        });
        StartOpen();
    }

    private void dismissOpenScreen() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    //从服务器请求加载图片
    public void getADVERT() {
        Location location = GPSUtils.getInstance(this).getLocation();
        //设置参数 ,可以根据自己的需求设置
        SortedMap<String, Object> parameters = new TreeMap<>();
        // Without a fix, lat and lng are sent as the string "0" rather than numbers.
        if (location != null) {
            Log.i("Login", location.getLatitude() + ":--1----:" + location.getLongitude() + "--IMEI--" + Utils.getAndroidId());
            parameters.put("lng", location.getLongitude());
            parameters.put("lat", location.getLatitude());
        } else {
            parameters.put("lng", "0");
            parameters.put("lat", "0");
        }
        // The TreeMap keeps keys sorted (lat, lng, nonce_str), and sign is computed over those
        // three before it is added itself.
        parameters.put("nonce_str", SignatureUtil.getRandomStr());
        parameters.put("sign", SignatureUtil.createSign(parameters));
        Log.i("Login", ":--1--getADVERT--:" + parameters);
        // The sorted map is sent as a JSON body; the request runs on the io scheduler and the
        // result arrives on the main thread.
        RetrofitUtil.getInstance().getTestService().getADVERT(RetrofitUtil.getRequestBody(mGson.toJson(parameters))).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseSubsribe<OpenBean>() {
            @Override
            public void onSuccess(final OpenBean result) {
                Log.i("Login", "onSuccess-getADVERT-3-:" + mGson.toJson(result));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //0成功，其他异常
                        if (0 == result.getErr_code()) {
                            String imgUrl = result.getOpenscreen_img().getImgUrl();
                            mUrlLink = result.getOpenscreen_img().getUrlLink();
                            String urlsource = SharedPrefsUtil.getOpenImage(VTApp.getContext());//获取启动图地址
                            // Downloads only when the stored URL is missing or differs. Example:
                            // stored "a.png" with response "a.png" skips everything. The root
                            // folder is cleared and the new URL saved before the download starts.
                            if (urlsource == null || (urlsource != null && !urlsource.equals(imgUrl))) {
                                Utils.deleteFolderFile(Constants.APP_ROOT_PATH, false);
                                SharedPrefsUtil.setOpenImage(VTApp.getContext(), imgUrl);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The file is named with the current milliseconds plus
                                        // ".png", so successive images never collide.
                                        FileDownLoad.downloadFile(RetrofitUtil.getInstance().getTestService(), 0, result.getOpenscreen_img().getImgUrl(), System.currentTimeMillis() + ".png", new DownloadCallBack() {
                                            @Override
                                            public void onProgress(int progress) {
                                                Log.i("Login", "onSuccess-onProgress-3-:" + progress);
                                            }

                                            @Override
                                            public void onCompleted(File file) {
                                                // The local path is saved only when the download
                                                // completes, and ShowOpenScreen then prefers it over
                                                // the URL.
                                                SharedPrefsUtil.setOpenImagelocal(VTApp.getContext(), file.getAbsolutePath());//保存本地启动图路径
                                                Log.i("Login", "onSuccess-onCompleted-3-:" + file.getAbsolutePath());
                                            }

                                            @Override
                                            public void onError(String msg) {
                                                Log.i("Login", "onSuccess-onError-3-:" + msg);
                                                // Forgotten, so the next answer downloads it again.
                                                SharedPrefsUtil.setOpenImage(VTApp.getContext(), null);
                                            }
                                        });
                                    }
                                }).start();
                            }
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
                        // Any request failure shows a "network error" toast.
                        Toast.makeText(BaseActivity.this, "网络错误", Toast.LENGTH_LONG).show();
                    }
                });
                Log.i("Login", "Throwable2---:" + e.getMessage());
            }
        });
    }
    /*开屏倒计时*/
    //实现Runnable接口
    private class OpenRunnable implements Runnable {
        @Override
        public void run() {
            Log.i("OpenRunnable","open:--:"+open);
            // Trace from open=3: ticks show "3", "2" and "1", each one second apart, leaving open
            // at 0. The fourth tick then calls StopOpen, so the advert stays about three seconds.
            if(open==0){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        open = 0; //把时值=0
                        StopOpen();
                    }
                });
            }
            if (open > 0) {
                if (mTextView != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The tick runs on the main thread, so runOnUiThread runs at once and
                            // shows the value before the decrement below.
                            mTextView.setText("" + open);//显示时间
                        }
                    });
                }
                // The next tick is scheduled before the decrement, and a tick that finds open at 0
                // does not reschedule.
                mHandler.postDelayed(mRunnable, 1000);//1秒后调用自己  递归！
                open--;
            }
        }
    }
}
