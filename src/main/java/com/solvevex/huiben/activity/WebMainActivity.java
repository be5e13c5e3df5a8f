/*
 * Opens the address passed in the "banner" extra in a WebView and closes when the header row is
 * tapped. Settings match the agreement screen, with DOM storage also enabled. http and https links
 * load in the same view, and other schemes are refused. Lifecycle callbacks pause, resume and
 * destroy the WebView.
 */
package com.solvevex.huiben.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.cp.huiben.R;

public class WebMainActivity extends BaseActivity {

    private WebView mWeb_view;
    private WebSettings mWebSettings;

    private String mUri;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_main);
        mWeb_view = (WebView) findViewById(R.id.web_view);

        // Despite its id, this is a LinearLayout that acts as the close button.
        LinearLayout releLayout = findViewById(R.id.relativeLayout);
        releLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // getExtras returns null when the intent has no extras, which leaves mUri null.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mUri = bundle.getString("banner");
            Log.i("WebMainActivity", "--:" + mUri);
        }

        mWebSettings = mWeb_view.getSettings();
        mWebSettings.setJavaScriptEnabled(true);//设置使用够执行JS脚本
        // DOM storage lets pages use localStorage and sessionStorage.
        mWebSettings.setDomStorageEnabled(true);
        mWebSettings.setAppCacheEnabled(true);
        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setLoadWithOverviewMode(true);
        mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);//设置网页的缓存与后退
        mWebSettings.setAppCacheEnabled(true);

        // Without an address, nothing is loaded and the view stays blank; the cache path is
        // likewise set only here, to the app's internal cache directory.
        if (mUri != null) {

            mWebSettings.setAppCachePath(getCacheDir().getAbsolutePath());//设置缓存路径
            mWeb_view.loadUrl(mUri);
        }

        mWeb_view.setWebChromeClient(new MapleWebChromeClient());
        mWeb_view.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The prefix check is case-sensitive, so only lowercase http: and https: addresses
                // load in this view.
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    view.loadUrl(url);
                    return false;
                }

                // Non-http links are not loaded in the WebView
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Returning true stops WebView from loading the non-http address, so the current
                // page stays on screen.
                return true;
            }

            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // pauseTimers pauses JavaScript timers for all WebViews in the process.
        mWeb_view.pauseTimers();
        mWeb_view.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWeb_view.resumeTimers();
        mWeb_view.onResume();
    }

    @Override
    protected void onDestroy() {
        // super.onDestroy runs first here, then the WebView is released and the field cleared.
        super.onDestroy();
        mWeb_view.destroy();
        mWeb_view = null;
    }

    public class MapleWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }
    }
}
