/*
 * Hosts the home page in a WebView and exposes itself to the page as $android, giving the page
 * localized menu labels and four click handlers. Each handler opens one of the setting, parameter,
 * firmware update and about activities. On creation it also launches StartAOAActivity on top,
 * which gets the audio permission and starts the mirroring service.
 */
package com.eldevan.application.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.eldevan.application.R;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    private WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        onInitView();

        // Launched right after the page is set up, so the service starter runs every time this
        // activity is created. It finishes itself once the service broadcasts one of the states it
        // listens for.
        startActivity(new Intent(this, StartAOAActivity.class));
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void onInitView() {
        setContentView(R.layout.activity_webview);

        webview = findViewById(R.id.web_view);
        webview.setWebViewClient(new WebViewClient() );
        webview.setWebChromeClient(new WebChromeClient());
        webview.loadUrl("file:///android_asset/index.html");

        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);

        webview.addJavascriptInterface(this, "$android");
    }

    /**
     * Bundles the app name and the four menu labels as localized strings, returned as a JSON
     * string.
     */
    @JavascriptInterface
    public String onGetLang() throws JSONException {
        JSONObject data = new JSONObject();

        data.put("app_name", getResources().getString(R.string.app_name));
        data.put("title_setting", getResources().getString(R.string.title_setting));
        data.put("title_parameter", getResources().getString(R.string.title_parameter));
        data.put("title_upgrade", getResources().getString(R.string.title_upgrade));
        data.put("title_about", getResources().getString(R.string.title_about));

        return data.toString();
    }

    /**
     * Each click handler only starts its target activity; this activity stays below it in the back
     * stack, so the target's back action returns here.
     */
    @JavascriptInterface
    public void onClickSetting() {
        startActivity(new Intent(this, SettingActivity.class));
    }

    @JavascriptInterface
    public void onClickParam() {
        startActivity(new Intent(this, ParamActivity.class));
    }

    @JavascriptInterface
    public void onClickUpdate() {
        startActivity(new Intent(this, UpdateActivity.class));
    }

    @JavascriptInterface
    public void onClickAbout() {
        startActivity(new Intent(this, AboutActivity.class));
    }
}
