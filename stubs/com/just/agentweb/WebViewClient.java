// Stand-in for AgentWeb's WebViewClient (com.just.agentweb, not served): a plain android.webkit.WebViewClient.
package com.just.agentweb;

public class WebViewClient extends android.webkit.WebViewClient {
}
