package app.webview;

import android.util.Log;

/**
 * Writes debug messages to Android's log at error level.
 */
public class DebugLogger {

    /**
     * WebViewActivityTest looks up log messages by this literal tag, so the two must stay in step.
     */
    public static final String TAG = "ofcms_debug";

    public void e(String msg) {
        Log.e(TAG, msg);
    }
}
