/*
 * Sets pageHasLoaded from onPageFinished and never clears it itself.
 */
package com.zenmetra.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Notes when a page has finished loading; ZenmetraWebView reads pageHasLoaded and clears it
 * before each load.
 */
public class ZenmetraWebViewClient extends WebViewClient {
    public boolean pageHasLoaded = false;

    @Override
    public void onPageFinished(WebView view, String url) {
        pageHasLoaded = true;
    }
}
