package com.ofcms.ofcms_demo;

import android.content.Context;
import android.webkit.WebView;

/**
 * The web view that WebViewActivity fills its screen with. JavaScript is on, since pages call the
 * injected bridge and alert().
 */
public class MyWebView extends WebView {

    public MyWebView(Context context) {
        super(context);
        // This is set in the constructor, so script is on before WebViewActivity loads the start
        // URL.
        getSettings().setJavaScriptEnabled(true);
    }
}
