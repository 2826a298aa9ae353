/*
 * Drives AboutActivity through the JavaScript interface its web page calls, with a MockWebServer
 * serving the update JSON and then the APK. Each check starts by connecting the box with the
 * server's URL as its update address, because the check reads that address from the box. The
 * outcomes are told apart by the toast text, the dialogs shown and the intent started. An APK_DATE
 * of 20240507 is treated as not newer than the app.
 */
package com.eldevan.application;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.eldevan.application.activity.AboutActivity;
import com.eldevan.application.update.UpdateApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

/** The about screen and the app's own update, from the URL that the box gives. */
public class AboutTest extends AppTestBase {

    private final MockWebServer server = new MockWebServer();
    private AboutActivity activity;
    private AboutActivity page;

    @Before
    public void openAbout() throws Exception {
        // Started before the screen is built, so server.url gives a live address.
        server.start();
        // Granted up front so the check goes past the permission request; the last test revokes
        // it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // External storage must be mounted for the download to write the APK.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.web_view);
        assertEquals("file:///android_asset/about.html", shadowOf(webView).getLastLoadedUrl());
        // The activity registers itself as the "$android" interface, so page calls it exactly as
        // the web page would.
        page = (AboutActivity) shadowOf(webView).getJavascriptInterface("$android");
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private void offer(String json) {
        // Queued before the click, so this JSON answers the first request the check makes.
        server.enqueue(new MockResponse().setBody(json));
        connectBox(server.url("/update.json").toString());
        page.onClickCheckVersion();
    }

    private static void click(Dialog dialog, int button) {
        // The dialogs appear through the main looper after OkHttp answers, so the click waits for
        // one to show.
        until(() -> dialog.isShowing());
        dialog.findViewById(button).performClick();
    }

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        assertEquals("3.0.5", new JSONObject(page.onGetData()).getJSONObject("info").getString("version"));
        // Any bytes work; the test only checks that they are written unchanged.
        byte[] apk = {'P', 'K', 3, 4, 1, 2};
        offer("{\"APK_DATE\":\"20240601\",\"APK_URL\":\"" + server.url("/app.apk") + "\"}");
        // The second queued response answers the APK request that follows the first yes.
        server.enqueue(new MockResponse().setBody(new okio.Buffer().write(apk)));

        until(() -> ShadowDialog.getLatestDialog() != null);
        click(ShadowDialog.getLatestDialog(), R.id.yes);
        // A third dialog appears only after the download finishes, so the file can be read
        // afterwards.
        until(() -> ShadowDialog.getShownDialogs().size() == 3);
        File file = new File(Environment.getExternalStorageDirectory(), "com.eldevan.application.apk");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // Discards the JSON request so the next one taken is the APK download.
        server.takeRequest();
        assertEquals("/app.apk", server.takeRequest().getPath());

        click(ShadowDialog.getLatestDialog(), R.id.yes);
        // A condition that is already true just idles the main looper once, running the posted
        // install start.
        until(() -> true);
        Intent install = nextStarted(intent -> Intent.ACTION_VIEW.equals(intent.getAction()));
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed over through the app's FileProvider as a content URI, not a file path.
        assertEquals(Uri.parse("content://com.eldevan.application.fileprovider/external/com.eldevan.application.apk"), install.getData());
    }

    @Test
    public void sameVersionIsTheLatest() {
        // A date equal to the app's own gives the "latest version" toast and no dialog.
        offer("{\"APK_DATE\":\"20240507\"}");
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.tips_latest_version), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void badJsonIsAnError() {
        // A body that isn't JSON is reported as a failure to get the version.
        offer("<html>");
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.error_get_version), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreadableDateIsAnErrorOutsideTestMode() {
        offer("{\"APK_DATE\":\"soon\"}");
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.error_get_version), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // With TEST_MODE "true" even an empty date offers the update; the box is still connected,
        // so only the click is repeated.
        server.enqueue(new MockResponse().setBody("{\"APK_DATE\":\"\",\"TEST_MODE\":\"true\"}"));
        page.onClickCheckVersion();
        until(() -> ShadowDialog.getLatestDialog() != null);
    }

    @Test
    public void updateBeforeACheckIsRefused() {
        UpdateApp update = new UpdateApp(activity, new Handler(Looper.getMainLooper()));
        // start without a previous check throws before showing anything.
        assertThrows(IllegalStateException.class, update::start);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void unreachableServerIsANetworkError() throws Exception {
        String url = server.url("/update.json").toString();
        // The URL is taken before shutdown, so the box gives an address whose connection is
        // refused.
        server.shutdown();
        connectBox(url);
        page.onClickCheckVersion();
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noBoxIsDisconnectedAndNoPermissionOnlyAsks() {
        // No box is connected yet, so the check stops at the disconnected tip.
        page.onClickCheckVersion();
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.tips_disconnected_device), ShadowToast.getTextOfLatestToast());

        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page.onClickCheckVersion();
        // With the permission denied the click only requests it; the request is recorded at once,
        // so no waiting is needed.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
