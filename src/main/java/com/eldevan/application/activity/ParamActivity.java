/*
 * Displays the device's screen parameters on a bundled page in a WebView. The page calls back
 * through $android to get localized labels, to get the real screen width, height and refresh rate
 * as JSON, and to close the activity.
 */
package com.eldevan.application.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.eldevan.application.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ParamActivity extends Activity {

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
        webview.loadUrl("file:///android_asset/param.html");

        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);

        webview.addJavascriptInterface(this, "$android");
    }

    /**
     * Returns localized labels for the title, the section heading and the three screen fields as a
     * JSON string.
     */
    @JavascriptInterface
    public String onGetLang() throws JSONException {
        JSONObject data = new JSONObject();

        data.put("title", getResources().getString(R.string.title_parameter));
        data.put("screen_info", getResources().getString(R.string.screen_info));
        data.put("screen_width", getResources().getString(R.string.screen_width));
        data.put("screen_height", getResources().getString(R.string.screen_height));
        data.put("screen_rate", getResources().getString(R.string.screen_rate));

        return data.toString();
    }

    @JavascriptInterface
    public String onGetData() throws JSONException {
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();

        // getRealSize gives the full display size in pixels, including the areas used by system
        // bars.
        display.getRealSize(point);

        JSONObject phone = new JSONObject();

        phone.put("width", point.x);
        phone.put("height", point.y);
        // The refresh rate is truncated, not rounded, and sent as text: 59.94 Hz becomes "59",
        // while width and height stay numbers.
        phone.put("rate", String.valueOf((int)display.getRefreshRate()));

        JSONObject result = new JSONObject();

        // Resulting shape, for example: {"phone":{"width":1080,"height":2340,"rate":"60"}}.
        result.put("phone", phone);

        return result.toString();
    }

    /**
     * Called from the page's back control; finishing returns to the activity below.
     */
    @JavascriptInterface
    public void onClickBack() {
        ParamActivity.this.finish();
    }
}
