/*
 * Tests the overlay-permission path that runs when DeviceCommunication reports that mirroring has
 * started. Without the permission, the app starts RequestFloatingWindowActivity. That screen's
 * tips dialog either opens the overlay settings screen or, if cancelled, reports failure. With the
 * permission already held, the overlay view is added at once. RecordingService lets each test read
 * what the service's floating-window callback received, and overlays() counts single-space
 * TextViews in the window manager to tell whether the overlay is showing.
 */
package com.eldevan.application;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.eldevan.application.floating.RequestFloatingWindowActivity;
import com.eldevan.application.service.UsbmirrorService;
import com.eldevan.usbmirror.device.DeviceCommunication;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The overlay permission when mirroring starts. */
public class FloatingTest extends AppTestBase {

    /** The app's service, keeping what its floating window listener reports. */
    public static class RecordingService extends UsbmirrorService {
        /**
         * Static so tests can read it without a service reference; each entry is "isSuccess
         * errorCode", so a success with a null error reads "true null".
         */
        static final List<String> opened = new ArrayList<>();

        @Override
        public void onFloatingWindowOpened(Boolean isSuccess, String errorCode) {
            opened.add(isSuccess + " " + errorCode);
        }
    }

    private ServiceController<RecordingService> service;

    @Before
    public void startService() {
        // The list outlives each test, so clearing it here keeps index 0 meaning this test's first
        // report.
        RecordingService.opened.clear();
        service = Robolectric.buildService(RecordingService.class).create();
    }

    private RequestFloatingWindowActivity permissionScreen() {
        // Starting mirroring without the permission makes the app start the permission screen,
        // which nextStarted then picks out by its class name.
        DeviceCommunication.getInstance().onMirrorStarted(null);
        Intent request = nextStarted(intent -> intent.getComponent() != null
                && intent.getComponent().getClassName().equals(RequestFloatingWindowActivity.class.getName()));
        // The activity is built from the intent the app sent, so it sees the same extras.
        return Robolectric.buildActivity(RequestFloatingWindowActivity.class, request).setup().get();
    }

    /** The one-space overlay views that FloatingWindow adds. */
    private static int overlays() {
        int count = 0;
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            // contentEquals compares as CharSequence, so styled text holding just " " also counts.
            if (view instanceof TextView && " ".contentEquals(((TextView) view).getText())) {
                count++;
            }
        }
        return count;
    }

    private static Dialog tips() {
        Dialog tips = ShadowDialog.getLatestDialog();
        // Asserting the text here makes a different dialog fail at once rather than being clicked
        // by mistake.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tips_permission_float),
                ((TextView) tips.findViewById(R.id.tv_content)).getText().toString());
        return tips;
    }

    @Test
    public void confirmOpensTheSettingsAndAGrantAddsTheView() {
        RequestFloatingWindowActivity screen = permissionScreen();
        tips().findViewById(R.id.bt_ok).performClick();

        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The grant comes before the result is delivered; in the other order the result would
        // arrive while the overlay is still refused.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

        assertEquals(1, overlays());
        assertEquals("true null", RecordingService.opened.get(0));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cancelReportsNoPermission() {
        RequestFloatingWindowActivity screen = permissionScreen();
        tips().cancel();
        // The cancel outcome is reported asynchronously, so the test waits for the first entry
        // before reading it.
        until(() -> !RecordingService.opened.isEmpty());

        assertEquals("false ERROR_FLOATINGWINDOW_NOT_PERMISSION", RecordingService.opened.get(0));
        assertTrue(overlays() == 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void heldPermissionAddsTheViewAtOnce() {
        // With the permission already held, no permission screen is involved and the overlay is
        // asserted with no waiting.
        ShadowSettings.setCanDrawOverlays(true);
        DeviceCommunication.getInstance().onMirrorStarted(null);

        assertEquals(1, overlays());
        assertEquals("true null", RecordingService.opened.get(0));

        // the view goes with the service, and the next service adds it again
        service.destroy();
        assertEquals(0, overlays());
        // This second service is not kept in the field, so nothing in this test destroys it.
        Robolectric.buildService(RecordingService.class).create();
        DeviceCommunication.getInstance().onMirrorStarted(null);
        assertEquals(1, overlays());
    }
}
