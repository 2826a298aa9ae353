package com.eldevan.application.utils;

import android.app.Activity;
import android.webkit.WebView;

public class WebviewUtil {

    /**
     * Runs the script in the page on the UI thread, whatever thread calls this.
     */
    public static void runJavascript(Activity activity, WebView webView, String script) {
        activity.runOnUiThread(() -> webView.evaluateJavascript(script, null));
    }
}
