/*
 * Lets the user view and change mirroring options on a bundled settings page in a WebView. Reads
 * go straight to UsbmirrorManager's static getters, reporting whether a device is opened plus the
 * mirror resolution, verticalMode, verticalAutoRevolve and fullMode values. Each change from the
 * page is passed at once to the matching static setter, and no state is kept in this activity. The
 * page also closes the activity through onClickBack.
 */
package com.eldevan.application.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.eldevan.application.R;
import com.eldevan.usbmirror.UsbmirrorManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends Activity {

    private WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        onInitView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void onInitView() {
        setContentView(R.layout.activity_webview);

        webview = findViewById(R.id.web_view);
        webview.setWebViewClient(new WebViewClient() );
        webview.setWebChromeClient(new WebChromeClient());
        webview.loadUrl("file:///android_asset/setting.html");

        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);

        webview.addJavascriptInterface(this, "$android");
    }

    /**
     * Returns seven localized strings as a JSON string: the option names, a tip text, the
     * connected-device tip and an ok label.
     */
    @JavascriptInterface
    public String onGetLang() throws JSONException {
        JSONObject data = new JSONObject();

        data.put("title", getResources().getString(R.string.title_setting));
        data.put("vertical_mode", getResources().getString(R.string.vertical_mode));
        data.put("vertical_auto_revolve", getResources().getString(R.string.vertical_auto_revolve));
        data.put("full_mode", getResources().getString(R.string.full_mode));
        data.put("tips", getResources().getString(R.string.tips));
        data.put("tips_connected_device", getResources().getString(R.string.tips_connected_device));
        data.put("ok", getResources().getString(R.string.ok));

        return data.toString();
    }

    /**
     * Builds {"state":{"connected":...},"settings":{...}} from the manager's current values on
     * every call, so the page sees the present state rather than a cached copy.
     */
    @JavascriptInterface
    public String onGetData() throws JSONException {
        JSONObject state = new JSONObject();

        state.put("connected", UsbmirrorManager.isOpened());

        JSONObject settings = new JSONObject();

        settings.put("resolution", UsbmirrorManager.getMirrorResolution());
        settings.put("verticalMode", UsbmirrorManager.getVerticalMode());
        settings.put("verticalAutoRevolve", UsbmirrorManager.getVerticalAutoRevolve());
        settings.put("fullMode", UsbmirrorManager.getFullMode());

        JSONObject result = new JSONObject();

        result.put("state", state);
        result.put("settings", settings);

        return result.toString();
    }

    @JavascriptInterface
    public void onClickBack() {
        SettingActivity.this.finish();
    }

    /**
     * The page passes the vertical mode as text. It must be a decimal integer such as "1";
     * otherwise parseInt throws NumberFormatException and nothing is set.
     */
    @JavascriptInterface
    public void onChangeVerticalMode(String mode) {
        int val = Integer.parseInt(mode);

        UsbmirrorManager.setVerticalMode(val);
    }

    /**
     * Unlike the vertical mode, this setting and full mode receive their value directly as an int
     * from the bridge.
     */
    @JavascriptInterface
    public void onChangeVerticalAutoMode(int mode) {
        UsbmirrorManager.setVerticalAutoRevolve(mode);
    }

    @JavascriptInterface
    public void onChangeFullMode(int mode) {
        UsbmirrorManager.setFullMode(mode);
    }
}
