package app.webview;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * The object that page script calls. WebPageClient exposes a subclass of it to its web view.
 */
public abstract class JavaScriptBridge {

    public final Context context;

    public JavaScriptBridge(Context context) {
        this.context = context;
    }

    /**
     * Only methods carrying this annotation can be called from page script.
     */
    @JavascriptInterface
    public abstract void startFunction(String command);
}
