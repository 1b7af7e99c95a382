/*
 * A base for pages that show a web URL through AgentWeb. buildAgentWeb asks the subclass for the
 * parent view, the indicator colour and height, both clients and the URL. It builds a web view
 * that fills the parent and loads the URL at once, so each getter must be ready when it is called.
 */
package com.torbenex.lib_common.base;

import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.just.agentweb.AgentWeb;
import com.just.agentweb.MiddlewareWebChromeBase;
import com.just.agentweb.WebChromeClient;
import com.just.agentweb.WebViewClient;

/**
 * Web页面容器基类：子类设置布局后调用buildAgentWeb()，网页标题交给setTitle(WebView, String)
 */

public abstract class BaseAgentWebActivity extends AppCompatActivity {

    protected AgentWeb mAgentWeb;

    protected void buildAgentWeb() {
        mAgentWeb = AgentWeb.with(this)
                .setAgentWebParent(getAgentWebParent(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                .useDefaultIndicator(getIndicatorColor(), getIndicatorHeight())
                .setWebChromeClient(getWebChromeClient())
                .setWebViewClient(getWebViewClient())
                // 页面自己的WebChromeClient之后再把标题交给setTitle
                .useMiddlewareWebChrome(new MiddlewareWebChromeBase() {
                    @Override
                    public void onReceivedTitle(WebView view, String title) {
                        // The super call passes the title on through the chrome chain first, and
                        // only then does setTitle receive it.
                        super.onReceivedTitle(view, title);
                        setTitle(view, title);
                    }
                })
                .createAgentWeb()
                .ready()
                .go(getUrl());
    }

    /**
     * The web view is added here with match-parent size, so this group must already be in the
     * layout.
     */
    protected abstract ViewGroup getAgentWebParent();

    protected abstract int getIndicatorColor();

    protected abstract int getIndicatorHeight();

    protected abstract WebViewClient getWebViewClient();

    protected abstract WebChromeClient getWebChromeClient();

    protected abstract String getUrl();

    /**
     * Does nothing by default; override it to show the page title, for example in a toolbar.
     */
    protected void setTitle(WebView view, String title) {
    }
}
