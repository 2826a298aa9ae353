/*
 * Checks that ParamActivity loads param.html, exposes itself as "$android", and reports the
 * configured 1080 x 1920 screen with rate "60" through onGetData. It also checks that the back
 * callback finishes the activity.
 */
package com.eldevan.application;

import android.webkit.WebView;

import com.eldevan.application.activity.ParamActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ParamTest extends AppTestBase {

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void showsTheScreenSizeAndRate() throws Exception {
        ParamActivity activity = Robolectric.buildActivity(ParamActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.web_view);
        assertEquals("file:///android_asset/param.html", shadowOf(webView).getLastLoadedUrl());
        ParamActivity page = (ParamActivity) shadowOf(webView).getJavascriptInterface("$android");

        assertEquals(app.getString(R.string.screen_rate), new JSONObject(page.onGetLang()).getString("screen_rate"));
        JSONObject phone = new JSONObject(page.onGetData()).getJSONObject("phone");
        assertEquals(1080, phone.getInt("width"));
        assertEquals(1920, phone.getInt("height"));
        // The rate is compared as a string, so it must come out as text in the JSON.
        assertEquals("60", phone.getString("rate"));

        page.onClickBack();
        assertTrue(activity.isFinishing());
    }
}
