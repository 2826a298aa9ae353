/*
 * Tests the firmware upgrade against a MockWebServer. openUpdate grants storage, mounts external
 * storage, connects a StandInBox whose update URL is the server's /update.json, and opens
 * UpdateActivity. loadPackage queues one JSON body, calls onLoadPackage, waits for the WebView to
 * evaluate a new script, and parses the argument given to app.onLoadPackage(...). The server
 * answers in queue order, so each test queues its responses in the order the app makes its
 * requests. The tests cover version comparison, the UPGI and UPG frames of an upgrade, a free main
 * thread while a request is slow, refusal before a load, and a failed download.
 */
package com.eldevan.application;

import android.Manifest;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import com.eldevan.application.activity.UpdateActivity;
import com.eldevan.stubs.StandInBox;
import com.eldevan.usbmirror.UsbmirrorManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The firmware upgrade, from the URL that the box gives to the box itself. */
public class UpdateTest extends AppTestBase {

    /**
     * JUnit creates a new test instance per test, so each test gets its own server, started in
     * openUpdate and shut down in stopServer.
     */
    private final MockWebServer server = new MockWebServer();
    private StandInBox box;
    private UpdateActivity activity;
    private WebView webView;
    private UpdateActivity page;

    @Before
    public void openUpdate() throws Exception {
        server.start();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The assertions below expect this box to report product "MB-100" and to count as latest
        // at FW_DATE 20240301.
        box = connectBox(server.url("/update.json").toString());
        activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        webView = activity.findViewById(R.id.web_view);
        assertEquals("file:///android_asset/update.html", shadowOf(webView).getLastLoadedUrl());
        page = (UpdateActivity) shadowOf(webView).getJavascriptInterface("$android");
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** What the page's app.onLoadPackage(...) was given. */
    private JSONObject loadPackage(String json) throws Exception {
        server.enqueue(new MockResponse().setBody(json));
        // The last script is read before the call so the wait can spot a new one; the same script
        // evaluated twice would never end the wait.
        String before = shadowOf(webView).getLastEvaluatedJavascript();
        page.onLoadPackage();
        until(() -> !Objects.equals(before, shadowOf(webView).getLastEvaluatedJavascript()));
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script.startsWith("app.onLoadPackage("));
        // For "app.onLoadPackage({...})" the prefix and the final ")" are cut off, leaving
        // "{...}".
        return new JSONObject(script.substring("app.onLoadPackage(".length(), script.length() - 1));
    }

    @Test
    public void newerOrTestFirmwareIsAllowed() throws Exception {
        assertEquals(7, new JSONObject(page.onGetLang()).length());
        JSONObject newer = loadPackage("{\"FW_DATE\":\"20240501\",\"FW_VER\":\"2.1\"}");
        assertEquals("MB-100", newer.getString("product"));
        assertEquals("2.1", newer.getString("version"));
        // FW_DATE "20240501" is shown as "2024-05-01".
        assertEquals("2024-05-01", newer.getString("date"));
        assertFalse(newer.getBoolean("latest"));
        assertTrue(newer.getBoolean("allow"));

        // A date equal to the box's gives latest true, and with TEST_MODE "true" the upgrade is
        // still allowed.
        JSONObject same = loadPackage("{\"FW_DATE\":\"20240301\",\"TEST_MODE\":\"true\"}");
        assertTrue(same.getBoolean("latest"));
        assertTrue(same.getBoolean("allow"));
    }

    @Test
    public void upgradeSendsTheFirmwareToTheBoxAndCloses() throws Exception {
        byte[] firmware = new byte[20000];
        for (int i = 0; i < firmware.length; i++) {
            // The cast repeats the values 0 to 255 through the 20000 bytes, so a dropped or
            // reordered block changes the joined result.
            firmware[i] = (byte) i;
        }
        loadPackage("{\"FW_DATE\":\"20240501\",\"FW_URL\":\"" + server.url("/fw.bin") + "\"}");
        // Queued after loadPackage used up its JSON response, so this body answers the firmware
        // download.
        server.enqueue(new MockResponse().setBody(new okio.Buffer().write(firmware)));

        page.onClickUpgrade();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        // The wait ends when a dialog with bt_ok appears, which is the tip shown once the upgrade
        // is done.
        until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.bt_ok) != null);

        // The first int of the UPGI payload is the firmware size, 20000.
        assertEquals(20000, ByteBuffer.wrap(box.received("UPGI").get(0)).getInt());
        List<byte[]> blocks = box.received("UPG ");
        // The 20000 bytes reach the box in two UPG blocks, and joining them must give the firmware
        // back byte for byte.
        assertEquals(2, blocks.size());
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        for (byte[] block : blocks) {
            sent.write(block);
        }
        assertArrayEquals(firmware, sent.toByteArray());
        // After the upgrade the link to the box is closed.
        assertFalse(UsbmirrorManager.isOpened());

        Dialog tips = ShadowDialog.getLatestDialog();
        tips.findViewById(R.id.bt_ok).performClick();
        until(activity::isFinishing);
    }

    @Test
    public void theVersionIsReadOffTheMainThread() throws Exception {
        loadPackage("{\"FW_DATE\":\"20240301\"}");
        String before = shadowOf(webView).getLastEvaluatedJavascript();
        // The response is held back 2 seconds; if the request ran on the main thread, one idle
        // pass would take about that long.
        server.enqueue(new MockResponse().setBody("{\"FW_DATE\":\"20240501\"}").setBodyDelay(2, TimeUnit.SECONDS));
        page.onLoadPackage();
        long longest = 0;
        while (Objects.equals(before, shadowOf(webView).getLastEvaluatedJavascript())) {
            long start = System.currentTimeMillis();
            // Each pass runs the main looper's pending work and times it; the longest pass has to
            // stay under 1000 ms.
            shadowOf(Looper.getMainLooper()).idle();
            longest = Math.max(longest, System.currentTimeMillis() - start);
            // The sleep gives the background request time to finish between passes.
            Thread.sleep(10);
        }
        assertTrue("main thread held " + longest + " ms", longest < 1000);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("\"date\":\"2024-05-01\""));
    }

    @Test
    public void upgradeBeforeALoadIsRefused() {
        // With no package loaded, onClickUpgrade throws IllegalStateException and shows no
        // confirmation dialog.
        assertThrows(IllegalStateException.class, page::onClickUpgrade);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void failedDownloadSaysSo() throws Exception {
        loadPackage("{\"FW_DATE\":\"20240501\",\"FW_URL\":\"" + server.url("/fw.bin") + "\"}");
        // A 404 for the firmware download must end in the download_fail toast, with no UPGI frame
        // sent.
        server.enqueue(new MockResponse().setResponseCode(404));

        page.onClickUpgrade();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.download_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(box.received("UPGI").isEmpty());
    }
}
