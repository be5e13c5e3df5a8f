/*
 * Shows a fixed agreement page in a WebView under a title bar with a back icon and a fixed title.
 * onCreate inflates the layout, and initView binds the views that initData then uses: initData
 * wires the back icon, configures the WebView settings, starts loading the fixed address and
 * installs the clients. The progress bar is shown until the first page finishes. The back key
 * walks the WebView history before leaving the activity. The lifecycle callbacks pause and resume
 * the WebView's timers and destroy it when the activity ends.
 */
package com.solvevex.huiben.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cp.huiben.R;

public class WebActivity extends AppCompatActivity {

    private WebView mWeb_view;
    private WebSettings mWebSettings;
    private ProgressBar mProgressBar;
    private ImageView mReturn_back;
    private TextView mTitle_text;
    /**
     * Address of the agreement page; initData loads it once.
     */
    private static String uri = "https://app.example/static/agreement.html";      // 隐私协议地址

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this call precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        // initView must run first; otherwise initData would dereference null view fields.
        initView();
        initData();
    }
    // WebView初始化
    private void initView() {
        mWeb_view = (WebView) findViewById(R.id.web_view);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mReturn_back = (ImageView)findViewById(R.id.return_back);
        mTitle_text = (TextView)findViewById(R.id.title_text);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initData() {

        mReturn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTitle_text.setText("隐私协议");

        // The bar is made visible only here and hidden in onPageFinished, so it covers the first
        // load only.
        mProgressBar.setVisibility(View.VISIBLE);
        mWebSettings = mWeb_view.getSettings();
        mWebSettings.setJavaScriptEnabled(true);//设置使用够执行JS脚本

        // Wide viewport with overview mode lays the page out at its declared width and zooms it
        // out to fit the screen.
        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setLoadWithOverviewMode(true);
        // A cached copy is used even if expired; the network is used only when nothing is cached.
        mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);//设置网页的缓存与后退
        mWebSettings.setAppCacheEnabled(true);

        // The cache folder sits under the external storage root.
        String appCachePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/gefdemoweb";//设置缓存路径
        mWebSettings.setAppCachePath(appCachePath);
        mWeb_view.loadUrl(uri);
        mWeb_view.setWebChromeClient(new MapleWebChromeClient());
        mWeb_view.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the clicked address here keeps link navigation inside this view instead
                // of a browser.
                view.loadUrl(url);//这样就不会跳出WebView哪怕是点别的网页，也会显示在这个WebView界面中，而不是打开的默认的浏览器
                return super.shouldOverrideUrlLoading(view, url);
            }

            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after every finished page, but the bar is never shown again after the first
                // hide.
                mProgressBar.setVisibility(View.GONE);
            }
        });

    }

    @Override
    // 设置回退
    // 覆盖Activity类的onKeyDown（int keyCode, KeyEvent event）方法(即重写)
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With history available, one page is popped and the key is consumed; otherwise default
        // handling closes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWeb_view.canGoBack()) {
            mWeb_view.goBack(); //goBack()表示返回WebView的上一页面
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // pauseTimers is process-wide, pausing JavaScript timers for every WebView, not just this
        // one.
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
        // The WebView is destroyed before super.onDestroy, and the field is cleared afterward.
        mWeb_view.destroy();
        mWeb_view = null;
        super.onDestroy();
    }

    /**
     * Forwards progress updates to the base client and adds no behaviour.
     */
    public class MapleWebChromeClient extends WebChromeClient{
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }
    }
}
