package app.webview;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, the Android host: launches WebViewActivity as the launcher
 * would and prints the URL that its web view loaded. Run by name (-Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // setup() drives create, start and resume, so the start URL has already been loaded here.
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        System.out.println("WebViewActivity loaded " + shadowOf(activity.webView).getLastLoadedUrl());
    }
}
