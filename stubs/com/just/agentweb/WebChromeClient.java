// Stand-in for AgentWeb's WebChromeClient (com.just.agentweb, not served): a chrome client whose
// onReceivedTitle hands on to the next client in AgentWeb's chain (the middleware), if any.
package com.just.agentweb;

import android.webkit.WebView;

public class WebChromeClient extends android.webkit.WebChromeClient {
    android.webkit.WebChromeClient next;

    @Override
    public void onReceivedTitle(WebView view, String title) {
        if (next != null) {
            next.onReceivedTitle(view, title);
        }
    }
}
