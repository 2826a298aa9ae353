/*
 * Drives firmware updates for the connected device from a bundled update page in a WebView. When
 * the page asks, UpdateFw fetches update info. Its callback reads FW_DATE and the version string
 * that UsbmirrorManager reports, both as longs, and compares them. It then sends the product,
 * version, date and two flags back by running app.onLoadPackage with a JSON argument. The upgrade
 * click checks the storage permission, starts UpdateFw, and finishes the activity when UpdateFw
 * reports completion. UpdateFw is created in onCreate with a main-looper Handler and destroyed in
 * onDestroy.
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
import com.eldevan.application.update.UpdateFw;
import com.eldevan.application.utils.ApplicationUtil;
import com.eldevan.application.utils.WebviewUtil;
import com.eldevan.usbmirror.UsbmirrorManager;

import org.json.JSONObject;

public class UpdateActivity extends Activity {

    private WebView webview;

    /**
     * Main-looper Handler handed to UpdateFw, so anything UpdateFw posts through it lands on the
     * UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private UpdateFw mUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUpdate = new UpdateFw(this, mHandler);

        onInitView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mUpdate != null)
            mUpdate.destroy();
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void onInitView() {
        setContentView(R.layout.activity_webview);

        webview = findViewById(R.id.web_view);
        webview.setWebViewClient(new WebViewClient() );
        webview.setWebChromeClient(new WebChromeClient());
        webview.loadUrl("file:///android_asset/update.html");
        // Replaces the chrome client set above with one that logs page console output under the
        // tag console.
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

        webview.addJavascriptInterface(this, "$android");
    }

    /**
     * Put failures are caught here, so a partly filled object is still returned and no exception
     * reaches the bridge.
     */
    @JavascriptInterface
    public String onGetLang() {
        JSONObject data = new JSONObject();

        try {
            data.put("title", getResources().getString(R.string.title_upgrade));
            data.put("product", getResources().getString(R.string.product));
            data.put("version", getResources().getString(R.string.version));
            data.put("date", getResources().getString(R.string.date));
            data.put("tips_disconnected_device", getResources().getString(R.string.tips_disconnected_device));
            data.put("tips_latest_version", getResources().getString(R.string.tips_latest_version));
            data.put("update_start", getResources().getString(R.string.update_start));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data.toString();
    }

    /**
     * Called by the page to request package info. The answer arrives later through
     * app.onLoadPackage, not as a return value.
     */
    @JavascriptInterface
    public void onLoadPackage() {
        final Activity activity = this;

        mUpdate.check(new UpdateFw.CheckCallback() {
            @Override
            public void Completed(UpdateBean mUpdateInfo) {
                // A null result leaves the page without any reply.
                if (mUpdateInfo == null) {
                    return;
                }

                boolean bTestMode;
                boolean bNewVersion;

                // Only the exact text "true" enables test mode.
                if (!TextUtils.isEmpty(mUpdateInfo.getTEST_MODE()) && mUpdateInfo.getTEST_MODE().equals("true"))
                    bTestMode = true;
                else
                    bTestMode = false;

                // Both values stay 0 when missing or not a number. An unreadable update date
                // therefore never counts as newer, while an unreadable device version makes any
                // positive update date newer: "5" against unreadable text gives 5 > 0.
                long fFwDate = 0;

                try {
                    fFwDate = Long.parseLong(mUpdateInfo.getFW_DATE());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                long curFwDate = 0;

                try {
                    curFwDate = Long.parseLong(UsbmirrorManager.getVersion());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The comparison is strict, so equal values count as latest, e.g. 7 against 7.
                if (fFwDate > curFwDate)
                    bNewVersion = true;
                else
                    bNewVersion = false;

                JSONObject data = new JSONObject();

                try {
                    data.put("product", UsbmirrorManager.getProduct());
                    data.put("version", mUpdateInfo.getFW_VER());
                    data.put("date", ApplicationUtil.strToTimeData(mUpdateInfo.getFW_DATE()));
                    // latest is the inverse of newer. allow also opens the upgrade in test mode,
                    // even when the device already has the latest firmware.
                    data.put("latest", !bNewVersion);
                    data.put("allow", bTestMode || bNewVersion);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The JSON text is spliced into the script as a literal argument, e.g.
                // app.onLoadPackage({"product":...,"latest":true,"allow":false}).
                WebviewUtil.runJavascript(activity, webview, "app.onLoadPackage("+data.toString()+")");
            }

            @Override
            public void Failed(CharSequence string) {
                Toast.makeText(activity, string, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @JavascriptInterface
    public void onClickBack() {
        UpdateActivity.this.finish();
    }

    /**
     * If storage write is missing on API 23 and later, the permission request is made and this
     * call returns, so the page must click again once the permission is granted.
     */
    @JavascriptInterface
    public void onClickUpgrade() {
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

        // Only Completed is handled; the activity closes once UpdateFw reports it.
        mUpdate.start(new UpdateFw.UpdateCallback() {
            @Override
            public void Completed() {
                UpdateActivity.this.finish();
            }
        });

    }

}
