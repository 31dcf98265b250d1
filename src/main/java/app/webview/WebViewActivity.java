/*
 * Hosts one full-window MyWebView built in code, connects it to WebPageClient and
 * FullscreenChromeClient, and passes its lifecycle on. It completes the file chooser's round
 * trips: permission result 3301 retries launchCameraChooser, and activity result 1234 hands URIs
 * to the pending filePathCallback. Back moves through history or, with none left, needs two
 * presses within 2 seconds to exit. Orientation changes switch the window between fullscreen and
 * not fullscreen.
 */
package app.webview;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.ofcms.ofcms_demo.MyWebView;

import java.util.Objects;

import live.sailing.t669857.R;

public class WebViewActivity extends AppCompatActivity {

    public FullscreenChromeClient webChromeClient;
    public WebPageClient webViewClient;
    public MyWebView webView;
    public final DebugLogger debugLogger = new DebugLogger();

    /**
     * Starts at 0, so the first back press at the start of history always shows the toast.
     */
    public long lastBackPressTime;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        debugLogger.e("onActivityResult");
        debugLogger.e(String.valueOf(resultCode));

        super.onActivityResult(requestCode, resultCode, data);

        // Throws NullPointerException if a result arrives before onCreate has made the clients.
        Objects.requireNonNull(webViewClient);

        if(requestCode == 1234) {
            // No page is waiting for a file, so the result is ignored.
            if (null == webChromeClient.filePathCallback)
                return;

            webChromeClient.logger.e("返回调用方法--chooseAbove > 21");
            webChromeClient.logger.e(String.valueOf(resultCode));

            if (RESULT_OK == resultCode) {
                webChromeClient.logger.e("RESULT_OK");

                // A scan of cameraImageUri is requested on every OK result, whether the camera or
                // the gallery was used.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(webChromeClient.cameraImageUri);
                webChromeClient.activity.sendBroadcast(intent);

                // A missing data Intent is taken as a camera capture, so the Uri prepared in
                // launchCameraChooser is returned.
                if (data == null) {
                    webChromeClient.logger.e("RESULT_NO_OK");
                    Log.e(webChromeClient.logTag, "自定义结果：" + webChromeClient.cameraImageUri.toString());
                    BitmapFactory.decodeFile(webChromeClient.cameraImagePath);
                    webChromeClient.filePathCallback.onReceiveValue(new Uri[]{webChromeClient.cameraImageUri});
                } else {
                    Uri result = data.getData();
                    if (result != null) {
                        Uri  uris[] = new Uri[]{result};
                        for (Uri uri : uris) { Log.e(webChromeClient.logTag, "系统返回URI：" + uri.toString()); }
                        webChromeClient.filePathCallback.onReceiveValue(uris);
                    } else {
                        // Passing null tells the WebView the choice was cancelled, which clears
                        // the file input.
                        webChromeClient.filePathCallback.onReceiveValue(null);
                    }
                }

            } else {
                webChromeClient.filePathCallback.onReceiveValue(null);
            }
            // Cleared so a later stray result returns early above.
            webChromeClient.filePathCallback = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 3301) {
            // Only the first result, for CAMERA, is checked; a grant opens the chooser that the
            // permission request delayed.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                webChromeClient.launchCameraChooser();
            } else {
                Log.e(webChromeClient.logTag, "请求权限被拒绝");
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        if (this.webView.canGoBack()) {
            this.webView.goBack();
        } else {
            long currentTime = System.currentTimeMillis();
            // Example: a press 1500 ms after the last toast exits, while one after 2500 ms shows
            // the toast again and restarts the timer.
            if ((currentTime - lastBackPressTime) > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
            } else {
                finish();
                System.exit(0);
                Process.killProcess(Process.myPid());
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Called only when the activity handles orientation changes itself; otherwise it is
        // recreated instead.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN); //非全屏
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);//全屏
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);   //去掉全屏
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout container = new RelativeLayout(this);
        webView = new MyWebView(this);
        // The container is also handed to the chrome client, which paints it black for video.
        container.addView(webView, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(container);
        webViewClient = new WebPageClient(this, webView, getString(R.string.start_url));
        webChromeClient = new FullscreenChromeClient(this, webView, container);
        // Both clients are set before the first loadUrl, so the start page already goes through
        // them.
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        webView.loadUrl(webViewClient.initialUrl);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The WebView is destroyed last, after the activity's own teardown.
        this.webView.destroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView's own processing along with the activity; onResume below restarts it.
        this.webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.webView.onResume();
    }
}
