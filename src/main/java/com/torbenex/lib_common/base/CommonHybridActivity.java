/*
 * Shows a web page passed in by URL inside an AgentWeb-backed screen: actionStart stores the URL
 * under "web_url", getUrl reads it back, and the base class takes the container, progress
 * indicator look and the two clients from the overridden getters. onCreate sets the layout before
 * buildAgentWeb and initViews, so the findViewById lookups for container, tv_title and iv_back can
 * find their views. The resume, pause and destroy hooks keep the ActivityManager singleton told of
 * foreground state, the current activity and the set of live activities. The back key and the back
 * icon both step back through web history first and finish the activity only when no step back was
 * taken.
 */
package com.torbenex.lib_common.base;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.just.agentweb.WebChromeClient;
import com.just.agentweb.WebViewClient;
import com.torbenex.lib_common.R;
import com.torbenex.lib_common.net.NetConnectivity;
import com.torbenex.lib_common.utils.ToastUtils;

/**
 * <h6>公共的Web页面容器Activity  </h6>
 */

public class CommonHybridActivity extends BaseAgentWebActivity {
        /**
         * Client handed to the base class through getWebViewClient; its only additions are the
         * network check after a load and rejecting pages with certificate errors.
         */
        private WebViewClient webViewClient = new WebViewClient() {
        @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
                public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
                    // Runs after every finished load, so each page that ends while the device is
                    // offline shows this toast once more.
                    if(!NetConnectivity.getConnectivityManager().isConnected(CommonHybridActivity.this)){
                ToastUtils.showToast("当前网络连接不可用，请检查网络");
            }
        }

        @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // Cancelling makes the WebView stop the load for any certificate error,
                    // because this handler never calls proceed.
                    handler.cancel();//证书无效时拒绝加载
        }
    };

    /**
     * Adds nothing to the library client; the title reaches mTitleTv through the setTitle override
     * instead.
     */
    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
                public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }
    };

    private TextView mTitleTv;

    /**
     * Starts the screen from any Context; the URL travels as the "web_url" extra that getUrl
     * reads.
     */
    public static void actionStart(Context context, String weburl) {
        Intent intent = new Intent(context, CommonHybridActivity.class);
        intent.putExtra("web_url", weburl);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activitiy_common_hybrid);
        ActivityManager.getInstance().addManagedActivity(this);
        buildAgentWeb();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityManager.getInstance().setIsForeGround(true);
        ActivityManager.getInstance().setCurActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityManager.getInstance().setIsForeGround(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityManager.getInstance().removeManagedActivity(this);
    }

    private void initViews() {
        // JavaScript is switched on here, after buildAgentWeb has run in onCreate, on the settings
        // of the WebView that mAgentWeb holds.
        mAgentWeb.getWebCreator().getWebView().getSettings().setJavaScriptEnabled(true);
        mTitleTv = findViewById(R.id.tv_title);
        ImageView backIv = findViewById(R.id.iv_back);
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAgentWeb != null) {
                    // back() returning true means the page went back in its own history, so the
                    // activity stays open; false means there was nothing to go back to.
                    if (mAgentWeb.back()) {
                        //网页可后退时只在页面内后退，不关闭Activity
                    } else {
                        finish();
                    }
                } else {
                    finish();
                }
            }
        });
    }


    @Override
    protected ViewGroup getAgentWebParent() {
        return findViewById(R.id.container);
    }

    @Override
    protected int getIndicatorColor() {
        return ContextCompat.getColor(this, R.color.color_fe3a3d);
    }

    @Override
    protected int getIndicatorHeight() {
        return 3;
    }

    @Override
    protected WebViewClient getWebViewClient() {
        return webViewClient;
    }

    @Override
    protected WebChromeClient getWebChromeClient() {
        return webChromeClient;
    }

    @Override
    protected String getUrl() {
        // Returns null when the activity was started without the "web_url" extra.
        return getIntent().getStringExtra("web_url");
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When AgentWeb uses the key, for example Back with page history left, true is returned so
        // the activity does not close; other keys go to the default handling.
        if (mAgentWeb != null && mAgentWeb.handleKeyEvent(keyCode, event))
            return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void setTitle(WebView view, String title) {
        super.setTitle(view, title);
        // mTitleTv is assigned in initViews, so it is set only when this is called after onCreate
        // has finished.
        mTitleTv.setText(title);
    }
}
