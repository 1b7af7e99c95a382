/*
 * Opens the web page screen through its actionStart intent and checks it against Robolectric's
 * WebView shadow. The URL loads with JavaScript on, and the page title reaches the title bar. The
 * back button walks the page history before finishing, and a page finished while offline raises a
 * toast. The chrome and view clients are called directly to simulate page events.
 */
package com.torbenex.lib_common.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.torbenex.lib_common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The web page screen as actionStart opens it, over the AgentWeb stand-in's WebView.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonHybridActivityTest {
    /**
     * Only compared with the WebView's last loaded URL.
     */
    private static final String URL = "http://127.0.0.1:18080/help.html";

    @Test
    public void opensUrlShowsTitleGoesBackAndToastsOffline() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        CommonHybridActivity.actionStart(caller, URL);
        // The intent that actionStart sent is reused to build the screen, so the URL arrives as
        // actionStart packs it.
        CommonHybridActivity activity = Robolectric.buildActivity(CommonHybridActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        WebView webView = activity.mAgentWeb.getWebCreator().getWebView();
        ShadowWebView page = shadowOf(webView);
        assertEquals(URL, page.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        // Calling the chrome client the activity installed simulates the page reporting a title.
        page.getWebChromeClient().onReceivedTitle(webView, "帮助");
        assertEquals("帮助", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());

        // Back steps through the page history first, and closes the screen when there is none.
        page.setCanGoBack(true);
        activity.findViewById(R.id.iv_back).performClick();
        // With history present, back makes one goBack call and the screen stays open.
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        page.setCanGoBack(false);
        activity.findViewById(R.id.iv_back).performClick();
        assertTrue(activity.isFinishing());

        // Offline, a finished page toasts.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        page.getWebViewClient().onPageFinished(webView, URL);
        assertEquals("当前网络连接不可用，请检查网络", ShadowToast.getTextOfLatestToast());
    }
}
