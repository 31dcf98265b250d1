/*
 * Drives WebViewActivity through Robolectric's activity controller and checks how it wires its
 * MyWebView, WebPageClient and FullscreenChromeClient together: start-up layout and URL, link
 * handling by scheme, the bridge injected for page script, alert handling, fullscreen video, the
 * file input flow from permission request through chooser to the pending callback, back
 * navigation, orientation changes and lifecycle forwarding. Each test gets a freshly launched
 * activity from launch(), and shadows of the web view, toasts, log and started activities let
 * results be read back.
 */
package app.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import androidx.core.content.FileProvider;

import com.ofcms.ofcms_demo.MyWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import live.sailing.t669857.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * Order matters: the grant results passed to onRequestPermissionsResult line up with this
     * array by index, camera first.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Kept so tests can pause, stop, destroy or reconfigure the same activity instance.
     */
    private ActivityController<WebViewActivity> controller;
    private WebViewActivity activity;
    private MyWebView webView;
    /**
     * Collects each value the file chooser callback receives, null included, in call order; tests
     * index into it by call.
     */
    private final List<Uri[]> chosen = new ArrayList<>();

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(WebViewActivity.class).setup();
        activity = controller.get();
        webView = activity.webView;
    }

    private int windowFlags() {
        return activity.getWindow().getAttributes().flags;
    }

    private void chooseFile() {
        // FileProvider caches its roots across tests, and each test has its own external storage.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Opens a single image file input as a page would, with chosen::add as the callback the
        // activity must answer later; only the mode and accept types carry real values.
        activity.webChromeClient.onShowFileChooser(webView, chosen::add, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        });
    }

    @Test
    public void launchFillsTheScreenWithTheWebViewAndLoadsTheStartUrl() {
        // The web view sits in a container that is the first child of the content view, and that
        // same container is the one the chrome client uses for fullscreen.
        ViewGroup container = (ViewGroup) webView.getParent();
        assertSame(container, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, webView.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, webView.getLayoutParams().height);
        ShadowWebView shadow = shadowOf(webView);
        assertSame(activity.webViewClient, shadow.getWebViewClient());
        assertSame(activity.webChromeClient, shadow.getWebChromeClient());
        assertSame(container, activity.webChromeClient.container);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // The loaded URL comes from the start_url string resource.
        assertEquals(activity.getString(R.string.start_url), shadow.getLastLoadedUrl());
    }

    @Test
    public void linksLoadWebUrlsAndHandOnOrRefuseOtherSchemes() {
        WebPageClient client = activity.webViewClient;
        // http, https and file links return false, so the web view loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://localhost/a"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://localhost/a"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///sdcard/a.html"));

        // Both schemes in the handler table are consumed by returning true, each with a toast
        // whose text names the scheme.
        assertTrue(client.shouldOverrideUrlLoading(webView, "wtloginmqq://login"));
        assertEquals("您的APP尚未支持 wtloginmqq:// 协议", ShadowToast.getTextOfLatestToast());
        assertTrue(client.shouldOverrideUrlLoading(webView, "weixin://pay"));
        assertEquals("您的APP尚未支持 weixin:// 协议", ShadowToast.getTextOfLatestToast());

        // Replacing the first handler entry with tel shows how an entry is handed to another app
        // through an ACTION_VIEW intent.
        client.schemeHandlers[0] = new UrlScheme("tel", "tel");
        // With activity checking on, no app resolves the intent, so the client shows a different
        // toast naming the scheme instead of starting anything.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel://10086"));
        assertEquals("没有找到 tel:// 协议的APP", ShadowToast.getTextOfLatestToast());
        // With checking off the start succeeds, and the intent carries the full URL as its data.
        shadowOf(activity.getApplication()).checkActivities(false);
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel://10086"));
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("tel://10086"), intent.getData());

        // onPageFinished leaves visibility alone unless showOnFinish is set, and then makes the
        // web view visible.
        webView.setVisibility(View.GONE);
        client.onPageFinished(webView, "http://localhost/a");
        assertEquals(View.GONE, webView.getVisibility());
        client.showOnFinish = true;
        client.onPageFinished(webView, "http://localhost/a");
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void pageScriptCommandsAreReportedAsUnknown() {
        // The bridge is registered under the name injectedOfcmsObject; command "1" is answered
        // with a toast ending in that command.
        JavaScriptBridge bridge = (JavaScriptBridge) shadowOf(webView).getJavascriptInterface("injectedOfcmsObject");
        bridge.startFunction("1");
        assertEquals("异常指令:1", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageAlertIsToastedAndConfirmed() {
        boolean[] confirmed = {false};
        // JsResult reports confirm or cancel through this callback; confirmed records the outcome.
        JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
        // onJsAlert returns true to claim the alert, toasts the message and confirms the result so
        // page script can continue.
        assertTrue(activity.webChromeClient.onJsAlert(webView, "http://localhost/", "hello", result));
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        assertTrue(confirmed[0]);
    }

    @Test
    public void fullscreenVideoCoversTheWindowUntilHidden() {
        FullscreenChromeClient chrome = activity.webChromeClient;
        View video = new View(activity);
        int[] hidden = {0, 0};
        // Showing a video sets the fullscreen and keep-screen-on flags, hides the web view, paints
        // the container black and places the video in a FullscreenContainer attached to the decor
        // view.
        chrome.onShowCustomView(video, () -> hidden[0]++);
        FullscreenContainer fullscreen = chrome.fullscreenContainer;
        assertTrue((windowFlags() & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((windowFlags() & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertEquals(Color.BLACK, ((ColorDrawable) chrome.container.getBackground()).getColor());
        assertSame(fullscreen, video.getParent());
        assertSame(activity.getWindow().getDecorView(), fullscreen.getParent());

        // A second show while one is active is refused: its own callback fires once at once and
        // the first video stays current.
        chrome.onShowCustomView(new View(activity), () -> hidden[1]++);
        assertEquals(1, hidden[1]);
        assertSame(video, chrome.customView);

        // Hiding clears both window flags, requests portrait, detaches the container, calls the
        // first callback once and makes the web view visible again.
        chrome.onHideCustomView();
        assertEquals(0, windowFlags() & (WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertNull(fullscreen.getParent());
        assertEquals(1, hidden[0]);
        assertEquals(View.VISIBLE, webView.getVisibility());
        // A second hide with nothing shown does nothing, so the callback count stays at one.
        chrome.onHideCustomView();
        assertEquals(1, hidden[0]);

        // The loading progress view is a FrameLayout that fills its parent.
        View progress = chrome.getVideoLoadingProgressView();
        assertTrue(progress instanceof FrameLayout);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, progress.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, progress.getLayoutParams().height);
    }

    @Test
    public void fileInputAsksForPermissionsThenOffersGalleryAndCamera() {
        // Only storage is granted at first, so choosing a file makes the activity request
        // permissions with code 3301.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chooseFile();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(3301, shadow.getLastRequestedPermission().requestCode);
        // Drains the permission request from the started-activity queue so later reads see only
        // the chooser.
        shadow.getNextStartedActivityForResult(); // the permission request itself

        // Both denied: the activity logs a message under the ofcms_debug tag and starts nothing.
        activity.onRequestPermissionsResult(3301, PERMISSIONS, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ofcms_debug");
        assertEquals("请求权限被拒绝", logs.get(logs.size() - 1).msg);
        assertNull(shadow.getNextStartedActivityForResult());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Camera granted at index 0 is enough here, since storage was already granted to the app.
        activity.onRequestPermissionsResult(3301, PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // The chooser starts with code 1234; its main intent picks from the gallery and its first
        // initial intent captures a photo into cameraImageUri, a FileProvider uri under the
        // package's authority.
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(1234, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        assertEquals(Intent.ACTION_PICK, ((Intent) started.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Intent camera = (Intent) started.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(activity.webChromeClient.cameraImageUri, output);
        assertEquals("live.sailing.t669857.fileprovider", output.getAuthority());
    }

    @Test
    public void fileInputResultAnswersThePendingCallbackOnce() {
        // With camera granted up front, chooseFile goes straight to the chooser, so each result
        // with code 1234 answers the callback set by the chooseFile just before it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Uri picked = Uri.parse("content://media/external/images/1");

        chooseFile();
        // RESULT_OK with no data answers with the camera image uri and clears the pending
        // callback.
        activity.onActivityResult(1234, Activity.RESULT_OK, null);
        assertEquals(activity.webChromeClient.cameraImageUri, chosen.get(0)[0]);
        assertNull(activity.webChromeClient.filePathCallback);
        chooseFile();
        // An intent carrying a uri answers with that uri.
        activity.onActivityResult(1234, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, chosen.get(1)[0]);
        chooseFile();
        // An intent without data, like a cancel below, answers with null rather than an empty
        // array.
        activity.onActivityResult(1234, Activity.RESULT_OK, new Intent());
        assertNull(chosen.get(2));
        chooseFile();
        activity.onActivityResult(1234, Activity.RESULT_CANCELED, null);
        assertNull(chosen.get(3));

        // With no pending callback a further result delivers nothing, so the list still holds four
        // entries.
        activity.onActivityResult(1234, Activity.RESULT_OK, null);
        assertEquals(4, chosen.size());
    }

    @Test
    public void backGoesBackInHistoryElseAsksForASecondPress() {
        // When the web view has history, back goes back in it and shows no toast.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertNull(ShadowToast.getLatestToast());

        shadowOf(webView).setCanGoBack(false);
        // With no history, the first back press only shows a toast and the activity keeps running.
        activity.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void landscapeIsFullscreenAndPortraitIsNot() {
        // Copies the current configuration so only the orientation differs.
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(config);
        // The same instance remains, so the activity handles the change itself instead of being
        // recreated.
        assertSame(activity, controller.get());
        // Landscape sets FLAG_FULLSCREEN without FLAG_FORCE_NOT_FULLSCREEN; portrait below is the
        // reverse.
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                windowFlags() & (WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN));

        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(config);
        assertEquals(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                windowFlags() & (WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN));
    }

    @Test
    public void lifecycleReachesTheWebView() {
        ShadowWebView shadow = shadowOf(webView);
        // setup() already resumed the activity and with it the web view; pause and destroy are
        // forwarded the same way.
        assertTrue(shadow.wasOnResumeCalled());
        assertFalse(shadow.wasOnPauseCalled());
        controller.pause();
        assertTrue(shadow.wasOnPauseCalled());
        controller.stop().destroy();
        assertTrue(shadow.wasDestroyCalled());
    }
}
