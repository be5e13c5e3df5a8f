/*
 * Application class that, once per process, stores the application context in a static field and
 * registers APP_ID with the IWXAPI instance. It keeps that registration current through a
 * broadcast receiver, then sets the Beta upgrade options and calls Bugly.init.
 */
package com.solvevex.huiben;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.cp.huiben.R;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class VTApp extends MultiDexApplication {
    /**
     * Set in onCreate and returned by getContext(), so it is null until onCreate has run.
     */
    private static Context mContext;
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    public static long lastPlayAudioTime;
    private IWXAPI api;

    @Override
    public void onCreate() {
        super.onCreate();
        MultiDex.install(this);
        mContext = getApplicationContext();
        regToWx();
        initbugly();
    }

    /**
     * Registers once at startup; the receiver stays registered for the application's lifetime and
     * repeats registerApp with the same APP_ID on every ACTION_REFRESH_WXAPP broadcast.
     */
    private void regToWx() {
        // 通过WXAPIFactory工厂获取IWXAPI的实例
        api = WXAPIFactory.createWXAPI(this, APP_ID, true);
        // 将应用的appId注册到微信
        api.registerApp(APP_ID);

        //建议动态监听微信启动广播进行注册到微信
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                api.registerApp(APP_ID);
            }
        }, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    public static Context getContext() {
        return mContext;
    }


    private void initbugly() {
        // All Beta fields are assigned before Bugly.init at the end, so the init call sees them:
        // automatic upgrade checks off and a 1 * 1000 ms init delay.
        Beta.autoInit = true;
        Beta.autoCheckUpgrade = false;
        Beta.initDelay = 1 * 1000;

/**
 * 设置通知栏大图标，largeIconId为项目中的图片资源；
 */
        Beta.largeIconId = R.mipmap.app_icon;
/**
 * 设置状态栏小图标，smallIconId为项目中的图片资源id;
 */
        Beta.smallIconId = R.mipmap.app_icon;
/**
 * 设置更新弹窗默认展示的banner，defaultBannerId为项目中的图片资源Id;
 */
        Beta.defaultBannerId = R.mipmap.app_icon;
/**
 * 设置sd卡的Download为更新资源保存目录;
 */
        Beta.storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
/**
 *  设置是否显示消息通知；
 */
        Beta.showInterruptedStrategy = false;
        Bugly.init(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }
}
