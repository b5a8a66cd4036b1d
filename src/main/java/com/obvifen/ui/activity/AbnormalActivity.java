/*
 * Shows a web page in a WebView, with the title bar text and the page address taken from the
 * launching intent's "name" and "URL" extras. onCreate reads both extras, builds the title bar,
 * then configures and loads the WebView. The left title-bar icon and the hardware back key both
 * step back through the WebView's history first, and only close the activity once there is no
 * earlier page. onDestroy detaches and destroys the WebView and clears the field.
 */
package com.obvifen.ui.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.utils.NetworkUtils;
import com.obvifen.utils.TitleBarUtils;

public class AbnormalActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Address from the "URL" extra, passed as-is to loadUrl.
     */
    String url;
    private TextView tv_title_name;
    private ImageView iv_left;
    private ImageView iv_right;
    private String title;
    /**
     * Set in onCreate and set to null in onDestroy, so callbacks after destruction would find no
     * view.
     */
    WebView wv;


    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_title_name.setText(title);
        iv_left.setOnClickListener(this);
        iv_right.setVisibility(View.GONE);
        TitleBarUtils.setupTitleBar(findViewById(R.id.fg_title_layout), iv_left, tv_title_name);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_abnormal);
        wv = (WebView) findViewById(R.id.wv);
        // Both extras must be read before initTitleBar and initWebView run, because those methods
        // use title and url.
        title = getIntent().getStringExtra("name");
        url = getIntent().getStringExtra("URL");
        initTitleBar();
        initWebView();

    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {

        WebSettings settings = wv.getSettings();
        // JavaScript, wide viewport and overview mode let pages lay themselves out for a phone
        // screen. Pinch zoom works while the on-screen zoom buttons stay hidden.
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);

        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);

        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        // File access is switched off in all three forms, so pages cannot read local files through
        // file: URLs.
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);

        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        settings.setLoadsImagesAutomatically(true);

        settings.setDefaultTextEncodingName("utf-8");

        // The cache mode depends on connectivity when the page is set up. Online, the normal HTTP
        // caching rules apply. Offline, any cached copy is used even if stale, and the network is
        // tried only when nothing is cached.
        if (NetworkUtils.isNetworkAvailable()) {

            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAppCacheEnabled(true);

        wv.loadUrl(url);

        // Returning false lets this WebView load clicked links itself instead of handing them to
        // another app.
        wv.setWebViewClient(new WebViewClient() {
                                // 重写shouldOverrideUrlLoading方法，使点击链接后不使用其他的浏览器打开。
                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    //如果不需要其他对点击链接事件的处理返回true，否则返回false
                                    return false;
                                }
                            }
        );
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                // Back navigation stays inside the page history until it runs out, and then the
                // activity closes.
                if (wv.canGoBack()) {
                    wv.goBack();
                } else {
                    finish();
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //覆盖Activity类的onKeyDown(int keyCode, KeyEvent event)方法
        if ((keyCode == KeyEvent.KEYCODE_BACK) && wv.canGoBack()) {
            //点击返回按钮的时候判断有没有上一页
            wv.goBack(); // goBack()表示返回WebView的上一页面
            // Returning true consumes the back key so the activity is not finished while there is
            // an earlier page.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (wv != null) {
            // The WebView is removed from its parent before it is stopped, cleared and destroyed.
            // The null check on wv keeps a second call from touching a destroyed view.
            ViewParent parent = wv.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(wv);
            }
            wv.stopLoading();
            wv.getSettings().setJavaScriptEnabled(false);
            wv.clearHistory();
            wv.clearView();
            wv.removeAllViews();
            wv.destroy();
            wv = null;
        }
    }
}
