/*
 * Checks how the app answers commands from a connected box. SETC and SETF are answered with SETS
 * frames holding all four settings, and the values are stored where UsbmirrorManager reads them.
 * STOP and an unplug both close the link and finish the open screens, which the open settings
 * screen shows. The unplug also stops the service and lets the reader thread end.
 */
package com.eldevan.application;

import android.app.Activity;

import com.eldevan.application.activity.SettingActivity;
import com.eldevan.application.service.UsbmirrorService;
import com.eldevan.stubs.StandInBox;
import com.eldevan.usbmirror.UsbmirrorManager;
import com.eldevan.usbmirror.usb.UsbCommunication;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Commands from the box, and the unplug. */
public class CommandTest extends AppTestBase {

    private StandInBox box;
    private Activity settings;

    @Before
    public void connect() {
        box = connectBox("http://127.0.0.1/update.json");
        // An open screen lets the tests see ActivityUtil finishing every screen.
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private static byte[] settings(int resolution, int vertical, int autoRevolve, int full) {
        // SETS payload: four big-endian ints in the order resolution, vertical, auto-revolve,
        // full.
        return ByteBuffer.allocate(16).putInt(resolution).putInt(vertical).putInt(autoRevolve).putInt(full).array();
    }

    @Test
    public void setcAndSetfAreAnsweredWithSetsAndKept() {
        box.sendSetc(2);
        // SETC brings exactly one SETS answer.
        until(() -> box.received("SETS").size() == 1);
        assertArrayEquals(settings(0, 2, 0, 0), box.received("SETS").get(0));
        assertEquals(2, UsbmirrorManager.getVerticalMode());

        box.sendSetf(1, 1);
        // SETF raises the count from one to three, so it brings two answers; the last, index 2,
        // keeps vertical 2 from SETC and adds 1, 1.
        until(() -> box.received("SETS").size() == 3);
        assertArrayEquals(settings(0, 2, 1, 1), box.received("SETS").get(2));
        assertEquals(1, UsbmirrorManager.getVerticalAutoRevolve());
        assertEquals(1, UsbmirrorManager.getFullMode());
    }

    @Test
    public void stopClosesTheLinkAndTheScreens() {
        box.sendStop();
        until(settings::isFinishing);
        assertTrue(broadcasts().contains("ACTION_USBMIRROR_CLOSED"));
        assertFalse(UsbmirrorManager.isOpened());
    }

    @Test
    public void unplugStopsEverything() {
        // Taken before the unplug, so the test can wait for that thread to end.
        Thread reader = ReflectionHelpers.getField(UsbCommunication.getInstance(), "readThread");
        box.detach(app);
        until(() -> settings.isFinishing() && !reader.isAlive());
        // Other broadcasts are filtered out so only the order of these two is compared.
        List<String> ends = broadcasts().stream().filter(action -> action.equals("ACTION_USBMIRROR_STOPPED")
                || action.equals("ACTION_USBMIRROR_CLOSED")).collect(Collectors.toList());
        // Mirroring is reported stopped before the link is reported closed.
        assertEquals(Arrays.asList("ACTION_USBMIRROR_STOPPED", "ACTION_USBMIRROR_CLOSED"), ends);
        // The unplug also stops UsbmirrorService.
        assertEquals(UsbmirrorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(UsbmirrorManager.isOpened());
    }
}
