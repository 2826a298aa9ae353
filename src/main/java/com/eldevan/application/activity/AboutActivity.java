/*
 * Shows the bundled about page in a WebView and exposes this activity to the page's script as
 * $android, so the page can fetch its labels and the installed version name as JSON, and can call
 * back to close or to check for an app update. The update check goes through an UpdateApp that is
 * created in onCreate with a main-looper Handler and released in onDestroy. When the version code
 * is newer, or test mode is on, the check starts the update; otherwise it shows a toast. On
 * Android 6.0 and later, storage write permission is requested first, and the check stops there
 * until it is granted.
 */
package com.eldevan.application.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.eldevan.application.R;
import com.eldevan.application.bean.UpdateBean;
import com.eldevan.application.update.UpdateApp;
import com.eldevan.application.utils.ApplicationUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends Activity {

    private WebView webview;

    /**
     * Bound to the main looper and handed to UpdateApp, so anything UpdateApp posts through it
     * runs on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private UpdateApp mUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUpdate = new UpdateApp(this, mHandler);

        onInitView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Guards against onCreate not having reached the assignment before the activity is
        // destroyed.
        if (mUpdate != null)
            mUpdate.destroy();
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void onInitView() {
        setContentView(R.layout.activity_webview);

        webview = findViewById(R.id.web_view);
        webview.setWebViewClient(new WebViewClient() );
        webview.setWebChromeClient(new WebChromeClient());
        webview.loadUrl("file:///android_asset/about.html");

        // Replaces the client set just above with one that forwards page console output to logcat
        // under the tag console.
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                Log.d("console", message);
            }
        });

        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);

        // Every public method marked @JavascriptInterface becomes callable from the page as
        // $android.methodName(); these calls run on a WebView thread, not the UI thread.
        webview.addJavascriptInterface(this, "$android");
    }

    /**
     * Bundles four localized strings keyed by the names the page looks up and returns them as a
     * JSON string, since the bridge passes only simple types.
     */
    @JavascriptInterface
    public String onGetLang() throws JSONException {
        JSONObject data = new JSONObject();

        data.put("title", getResources().getString(R.string.title_about));
        data.put("app_name", getResources().getString(R.string.app_name));
        data.put("version_current", getResources().getString(R.string.version_current));
        data.put("version_check", getResources().getString(R.string.version_check));

        return data.toString();
    }

    /**
     * Wraps the installed version name in an info object, giving {"info":{"version":...}}.
     */
    @JavascriptInterface
    public String onGetData() throws JSONException {
        JSONObject info = new JSONObject();

        info.put("version", ApplicationUtil.getVersionName(this));

        JSONObject result = new JSONObject();

        result.put("info", info);

        return result.toString();
    }

    @JavascriptInterface
    public void onClickBack() {
        AboutActivity.this.finish();
    }

    /**
     * Entry point for the page's version check button.
     */
    @JavascriptInterface
    public void onClickCheckVersion() {
        // From API 23 on, storage write is a runtime permission. If it is missing, the request is
        // made and this call returns without checking, so the page has to call again after the
        // grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String PERMISSION_STORAGE[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            int REQUEST_CODE_STORAGE = 101;

            for (String str : PERMISSION_STORAGE) {
                if (this.checkSelfPermission(str) != PackageManager.PERMISSION_GRANTED) {
                    this.requestPermissions(PERMISSION_STORAGE, REQUEST_CODE_STORAGE);

                    return;
                }
            }
        }

        final Activity activity = this;

        // Failed shows its message as a short toast; Completed also routes an unreadable APK_DATE
        // there when test mode is off.
        mUpdate.check(new UpdateApp.CheckCallback() {
            @Override
            public void Completed(UpdateBean mUpdateInfo) {
                boolean bTestMode;
                boolean bNewVersion;

                // Only the exact text "true" turns on test mode; null, empty or any other text
                // leaves it off.
                if (!TextUtils.isEmpty(mUpdateInfo.getTEST_MODE()) && mUpdateInfo.getTEST_MODE().equals("true"))
                    bTestMode = true;
                else
                    bTestMode = false;

                // APK_DATE is parsed as an int and compared with the installed versionCode, e.g.
                // "20" against 19 starts the update. An empty or non-numeric value offers no
                // version: test mode still starts the update, else the check has failed.
                try {
                    if (Integer.parseInt(mUpdateInfo.getAPK_DATE()) > ApplicationUtil.getVersionCode(activity))
                        bNewVersion = true;
                    else
                        bNewVersion = false;
                } catch (NumberFormatException e) {
                    if (!bTestMode) {
                        Failed(activity.getResources().getText(R.string.error_get_version));
                        return;
                    }
                    bNewVersion = false;
                }

                // Test mode starts the update even when the version is not newer, e.g. APK_DATE
                // "19" against an installed code of 19.
                if (bTestMode || bNewVersion) {
                    mUpdate.start();
                } else {
                    Toast.makeText(activity, activity.getResources().getText(R.string.tips_latest_version), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void Failed(CharSequence string) {
                Toast.makeText(activity, string, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
