/*
 * Tests SettingActivity's page. page() builds the activity, checks that setting.html is loaded and
 * returns the "$android" interface; settings() parses the "settings" object out of onGetData. With
 * a box linked, each change sends one SETS frame and the stored value follows. With no link, a
 * change leaves the value as it was.
 */
package com.eldevan.application;

import android.webkit.WebView;

import com.eldevan.application.activity.SettingActivity;
import com.eldevan.stubs.StandInBox;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.ByteBuffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {

    private SettingActivity activity;

    /**
     * The activity is kept in a field so a test can check isFinishing after onClickBack.
     */
    private SettingActivity page() {
        activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.web_view);
        assertEquals("file:///android_asset/setting.html", shadowOf(webView).getLastLoadedUrl());
        return (SettingActivity) shadowOf(webView).getJavascriptInterface("$android");
    }

    private static JSONObject settings(SettingActivity page) throws Exception {
        return new JSONObject(page.onGetData()).getJSONObject("settings");
    }

    @Test
    public void changesGoToTheBoxAsOneSetsFrameEach() throws Exception {
        StandInBox box = new StandInBox("MB-100", 20240301, "http://127.0.0.1/update.json");
        box.resolution = 1;
        box.verticalMode = 1;
        box.verticalAutoRevolve = 0;
        box.fullMode = 0;
        // The box values are set before connecting, so the page's first data already shows
        // resolution 1 and vertical mode 1.
        connectBox(box);

        SettingActivity page = page();
        assertEquals(7, new JSONObject(page.onGetLang()).length());
        assertTrue(new JSONObject(page.onGetData()).getJSONObject("state").getBoolean("connected"));
        assertEquals(1, settings(page).getInt("resolution"));
        assertEquals(1, settings(page).getInt("verticalMode"));

        page.onChangeVerticalMode("3");
        assertEquals(1, box.received("SETS").size());
        assertEquals(3, settings(page).getInt("verticalMode"));
        page.onChangeVerticalAutoMode(1);
        page.onChangeFullMode(1);
        assertEquals(3, box.received("SETS").size());
        // After the three changes the payload holds resolution 1, vertical mode 3, auto-rotate 1
        // and full mode 1, as four big-endian ints in 16 bytes.
        assertArrayEquals(ByteBuffer.allocate(16).putInt(1).putInt(3).putInt(1).putInt(1).array(), box.received("SETS").get(2));
        assertEquals(1, settings(page).getInt("fullMode"));

        // A non-numeric mode throws before any frame goes out, so the SETS count stays at 3.
        assertThrows(NumberFormatException.class, () -> page.onChangeVerticalMode("x"));
        assertEquals(3, box.received("SETS").size());

        page.onClickBack();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withNoLinkNothingChanges() throws Exception {
        SettingActivity page = page();
        assertFalse(new JSONObject(page.onGetData()).getJSONObject("state").getBoolean("connected"));
        page.onChangeFullMode(1);
        // With no link the change is dropped and full mode still reads 0.
        assertEquals(0, settings(page).getInt("fullMode"));
    }
}
