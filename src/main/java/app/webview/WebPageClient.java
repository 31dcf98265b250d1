/*
 * Decides where the WebView's links go: http, https and file load in place, schemes listed in
 * schemeHandlers go to an external app through ACTION_VIEW, and every other scheme is stopped with
 * a toast. The constructor also registers a JavaScript object named injectedOfcmsObject, whose
 * startFunction shows a toast for every command, as "1" falls through into default. onPageFinished
 * makes the view visible when showOnFinish is set.
 */
package app.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class WebPageClient extends WebViewClient {

    public String initialUrl = "";
    /**
     * Nothing in this class sets it to true.
     */
    public boolean showOnFinish = false;
    public Activity activity = null;
    public Context appContext = null;
    public WebView webView = null;

    public void showToast(String msg) {
        Toast.makeText(this.appContext, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Each entry's supportedScheme is compared with the text before the first "://" of a URL.
     */
    public final UrlScheme[] schemeHandlers = {
            new UrlScheme("http", "http")
    };

    public WebPageClient(Activity activity, WebView webView, String initialUrl) {
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 300 : {
                        WebPageClient.this.webView.setVisibility(View.GONE);
                        WebPageClient.this.webView.loadUrl(WebPageClient.this.initialUrl);
                    }
                }
            }
        };
        this.activity = activity;
        this.appContext = activity.getApplicationContext();
        this.webView = webView;
        this.initialUrl = initialUrl;
        webView.addJavascriptInterface(new JavaScriptBridge(this.appContext) {
            @Override
            @JavascriptInterface
            public void startFunction(final String command) {
                switch (command) {
                    case "1":
                    default: {
                        showToast("异常指令:" + command);
                    }
                    break;
                }
            }
        }, "injectedOfcmsObject");
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load the URL itself.
        if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("file:")) {
            return false;
        }
        if (url.startsWith("wtloginmqq:")) {
            showToast("您的APP尚未支持 wtloginmqq:// 协议");
            return true;
        }

        final String protocol = url.split("://")[0];
        for (int i = 0; i < this.schemeHandlers.length; i++) {
            if (this.schemeHandlers[i].supportedScheme.equals(protocol)) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // NEW_TASK is needed because the activity is started from the application
                    // context, not an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    this.appContext.startActivity(intent);
                } catch (Exception e) {
                    showToast("没有找到 " + protocol + ":// 协议的APP");
                    e.printStackTrace();
                }
                // Returns true even when no app could open the URL, so the WebView never tries to
                // load it.
                return true;
            }
        }

        showToast("您的APP尚未支持 " + protocol + ":// 协议");
        // Unlisted schemes are blocked, never loaded in the WebView.
        return true;
    }

    @Override
    public void onReceivedError(WebView webview, int errorCode, String description, String failingUrl) {

    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (this.showOnFinish) {
            view.setVisibility(View.VISIBLE);
        }
        super.onPageFinished(view, url);
    }

}
