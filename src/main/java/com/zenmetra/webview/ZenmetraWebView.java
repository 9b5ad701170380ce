/*
 * A WebView that can be sized and drawn without being on screen, and that reports whether its
 * current page has finished loading. Initialize lays it out and installs a ZenmetraWebViewClient.
 * The load methods clear that client's pageHasLoaded flag before each load, so Initialize must run
 * before any loading or querying.
 */
package com.zenmetra.webview;

import android.content.Context;
import android.util.Base64;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;

public class ZenmetraWebView extends WebView {

    ZenmetraWebViewClient webViewClient;

    public ZenmetraWebView() {
        this(UnityPlayer.currentActivity);
    }

    public ZenmetraWebView(@NonNull Context context) {
        super(context);
    }


    public void Initialize(int width, int height){
        // layout gives the view its size without a parent, which drawing into an offscreen canvas
        // needs.
        layout( 0, 0, width, height);
        setDrawingCacheEnabled(true);
        clearCache(true);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT  ) {
            setLayerType(View.LAYER_TYPE_HARDWARE,null);
        } else {
            setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webViewClient = new ZenmetraWebViewClient();
        setWebViewClient(webViewClient);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
    }
    
    /**
     * Reads the same flag as isPageLoaded.
     */
    public boolean PageHasLoaded() {
        return webViewClient.pageHasLoaded;
    }

    // used by ZenmetraWebTexture.java so needs to be public:
    public boolean isPageLoaded(){
        return webViewClient.pageHasLoaded;
    }

    public void loadHtml(String html){
        // Cleared before loading, so isPageLoaded reads false until the client sets the flag again
        // for the new page.
        webViewClient.pageHasLoaded = false;
        // Base64, so that '#' and '%' in the page are not read as parts of a data URL.
        super.loadData(Base64.encodeToString(html.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=utf-8", "base64");
    }

    @Override
    public void loadUrl(String url){
        webViewClient.pageHasLoaded = false;
        super.loadUrl(url);
    }
}
