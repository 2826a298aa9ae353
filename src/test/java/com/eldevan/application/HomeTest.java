/*
 * Checks that the launcher entry resolves to MainActivity, which loads index.html into a WebView
 * that exposes the activity as the "$android" JavaScript interface. It also checks that each page
 * callback starts its matching screen. The second test opens every asset the pages use, so a file
 * left out of the build fails.
 */
package com.eldevan.application;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;

import com.eldevan.application.activity.AboutActivity;
import com.eldevan.application.activity.MainActivity;
import com.eldevan.application.activity.ParamActivity;
import com.eldevan.application.activity.SettingActivity;
import com.eldevan.application.activity.StartAOAActivity;
import com.eldevan.application.activity.UpdateActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTestBase {

    @Test
    public void launcherOpensTheMenuAndItsFourScreens() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
        // Only the first match is checked, so a second launcher activity would go unnoticed.
        assertEquals(MainActivity.class.getName(), launchers.get(0).activityInfo.name);

        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        WebView webView = main.findViewById(R.id.web_view);
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        // The interface object is the activity itself, so calling page methods stands in for what
        // the page's script calls.
        MainActivity page = (MainActivity) shadowOf(webView).getJavascriptInterface("$android");

        JSONObject lang = new JSONObject(page.onGetLang());
        assertEquals("UsbMirror", lang.getString("app_name"));
        // Exactly five labels are expected, so adding or dropping one fails here.
        assertEquals(5, lang.length());

        ShadowActivity shadow = shadowOf(main);
        // MainActivity starts StartAOAActivity on setup, before any click, and that start has to
        // be taken off the queue first so that each later read matches its click.
        assertEquals(StartAOAActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        page.onClickSetting();
        assertEquals(SettingActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        page.onClickParam();
        assertEquals(ParamActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        page.onClickUpdate();
        assertEquals(UpdateActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        page.onClickAbout();
        assertEquals(AboutActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void everyPageIsInTheBuiltAssets() throws Exception {
        for (String page : new String[] {"index.html", "setting.html", "param.html", "about.html", "update.html", "common.js", "style.css"}) {
            // open throws IOException for an absent asset, failing the test; close just releases
            // the stream.
            app.getAssets().open(page).close();
        }
    }
}
