// Stand-in for AgentWeb's MiddlewareWebChromeBase (com.just.agentweb, not served): a chrome client
// AgentWeb calls after the page's own one.
package com.just.agentweb;

public class MiddlewareWebChromeBase extends WebChromeClient {
}
