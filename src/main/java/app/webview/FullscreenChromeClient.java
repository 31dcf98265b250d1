/*
 * Serves a single activity's WebView: it shows HTML5 video full screen, feeds file inputs from the
 * camera or gallery, turns JavaScript alerts into toasts and supplies a blank loading view.
 * onShowCustomView lays the video view over the decor view and hides the web view;
 * onHideCustomView undoes this, and customView marks which state is current. onShowFileChooser
 * stores the page's callback and calls launchCameraChooser, which either requests permissions
 * (code 3301) or starts the chooser (code 1234). WebViewActivity finishes both round trips,
 * reading filePathCallback, cameraImageUri and cameraImagePath from here.
 */
package app.webview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.ofcms.ofcms_demo.MyWebView;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

/**
 * Handles two specific things:
 * 1. Handle HTML5 video playback in fullscreen.
 * 2. <input type=file /> picking from the camera or the gallery.
 */
public class FullscreenChromeClient extends WebChromeClient {

    /**
     * One shared params object, used both for the video view inside its container and for the
     * container inside the decor view.
     */
    public static final FrameLayout.LayoutParams MATCH_PARENT_PARAMS = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    /**
     * Non-null exactly while a video is shown full screen; both show and hide check it.
     */
    public View customView;
    /**
     * Set on each chooser request; the activity calls it with the result, then clears it.
     */
    public ValueCallback<Uri[]> filePathCallback;
    public Uri cameraImageUri;
    /**
     * Only set on the path above Android M; on M and below it keeps its earlier value.
     */
    public String cameraImagePath;
    public CustomViewCallback customViewCallback;
    public Activity activity;
    public Context appContext;
    public MyWebView webView;
    public Window window;
    public FullscreenContainer fullscreenContainer;
    public RelativeLayout container;
    public final DebugLogger logger = new DebugLogger();
    public String logTag = "ofcms_debug";
    public String cameraImageName;

    /**
     * CAMERA and WRITE_EXTERNAL_STORAGE are requested with code 3301 while CAMERA is denied, since
     * the chooser offers camera capture. With CAMERA granted, the chooser opens. The result comes
     * back through onActivityResult with code 1234.
     */
    public final void launchCameraChooser() {

        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            //申请权限
            ActivityCompat.requestPermissions(this.activity, new String[]{ Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3301);

        } else {
            // Name built from the current time with the pattern shown, for example IMG_ followed
            // by date and time digits and .jpg.
            cameraImageName = "IMG_" + DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                //适配安卓7.0以下
                logger.e("7.0-");
                File file = new File(Environment.getExternalStorageDirectory()
                        + File.separator + Environment.DIRECTORY_PICTURES
                        + File.separator + cameraImageName);

                this.cameraImageUri = Uri.fromFile(file);
            } else {
                //适配安卓7.0以上
                logger.e("7.0+");
                File file = new File(Environment.getExternalStorageDirectory(), cameraImageName);

                this.cameraImagePath = file.getAbsolutePath(); //保存拍照图片路径
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //读取
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION); //可写入
                // The authority, package name plus .fileprovider, must match a FileProvider the
                // app declares, or getUriForFile throws.
                this.cameraImageUri = FileProvider.getUriForFile(this.appContext, this.appContext.getPackageName() + ".fileprovider", file); //file转uri
            }

            // The camera writes the photo to this Uri; the activity treats a result with no data
            // Intent as a camera capture and returns this Uri.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, this.cameraImageUri);

            // The chooser offers gallery picking, with the camera capture intent added as an extra
            // initial choice.
            Intent chooser = Intent.createChooser(new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI), "Chooser");
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{
                    intent});

            activity.startActivityForResult(chooser, 1234);
        }
    }

    @Override
    public void onHideCustomView() {
        // Nothing is shown, so there is no view to remove and no stored callback to call.
        if (customView == null) {
            return;
        }
        // A mask of FLAG_FULLSCREEN with value 0 clears only that bit.
        activity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);//非全屏
        // Always returns to portrait, whatever orientation was requested before the video.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ((FrameLayout) activity.getWindow().getDecorView()).removeView(fullscreenContainer);
        this.fullscreenContainer = null ;
        customView = null;
        // The WebView is told the view is hidden only after the container has been taken off the
        // decor view.
        customViewCallback.onCustomViewHidden();
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Set before the guard, so the container turns black on every call.
        container.setBackgroundColor(Color.parseColor("#000000"));
        // A second request while a video is shown is refused at once, and the first video stays.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }

        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);//全屏
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // INVISIBLE keeps the web view's layout in place while the video covers it.
        webView.setVisibility(View.INVISIBLE);
        FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
        fullscreenContainer = new FullscreenContainer(appContext);
        fullscreenContainer.addView(view, MATCH_PARENT_PARAMS);
        decor.addView(fullscreenContainer, MATCH_PARENT_PARAMS);
        customView = view;
        customViewCallback = callback;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback , FileChooserParams fileChooserParams) {
        // Stored before the permission request, so the result can still be delivered after the
        // later permission round trip.
        this.filePathCallback = filePathCallback;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String s = fileChooserParams.getAcceptTypes()[0];
        }
        logger.e("InputFileHandle");

        launchCameraChooser();

        // Returning true means the WebView waits for filePathCallback to be called, with a value
        // or with null.
        return true ;
    }

    public FullscreenChromeClient(Activity activity, MyWebView webView, RelativeLayout container) {
        this.activity = activity;
        this.webView = webView;
        this.container = container;
        this.appContext = activity.getApplicationContext();
        window = activity.getWindow();
    }

    @Override
    public View getVideoLoadingProgressView() {

        // A blank FrameLayout filling its parent, so nothing is drawn while the video loads.
        FrameLayout frameLayout = new FrameLayout(this.appContext);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        frameLayout.setLayoutParams(params);
        return frameLayout;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

        // 使用Toast
        Toast.makeText(this.appContext, message, Toast.LENGTH_SHORT).show();

        // Confirming at once lets the page's alert() return without a dialog; returning true marks
        // the alert handled.
        result.confirm();

        return true;

    }


}
