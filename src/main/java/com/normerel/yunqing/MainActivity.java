package com.normerel.yunqing;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the web front end at app_url in a WebView, with AppUpdateBridge open to its JavaScript.
 */
public class MainActivity extends Activity {
    private AppUpdateBridge appUpdateBridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        appUpdateBridge = new AppUpdateBridge(this);
        webView.addJavascriptInterface(appUpdateBridge, "AppUpdateBridge");
        setContentView(webView);
        webView.loadUrl(getString(R.string.app_url));
    }

    @Override
    protected void onDestroy() {
        appUpdateBridge.onDestroy();
        super.onDestroy();
    }
}
