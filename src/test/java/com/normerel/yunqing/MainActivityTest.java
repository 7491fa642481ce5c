/*
 * Checks that starting MainActivity under Robolectric loads the app_url string into a
 * JavaScript-enabled WebView and exposes the bridge under the name AppUpdateBridge, whose version
 * and update flag are then read directly.
 */
package com.normerel.yunqing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsAppUrlWithTheBridge() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The manifest must name MainApplication as the application class.
        assertTrue(activity.getApplication() instanceof MainApplication);

        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView shadow = shadowOf(webView);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(activity.getString(R.string.app_url), shadow.getLastLoadedUrl());

        AppUpdateBridge bridge = (AppUpdateBridge) shadow.getJavascriptInterface("AppUpdateBridge");
        assertEquals("1.4.2", bridge.getAppVersion());
        // A freshly created bridge reports no pending update.
        assertFalse(bridge.isUpdateAvailable());
    }
}
