/*
 * Uses UsbmirrorManager as an outside caller would: a listener records each callback as a string
 * in events, and the tests compare those sequences. They go through open, start, reopen and close;
 * a denied device permission; a handshake reply that is too short; and the accessory permission
 * screen with a grant, a denial and no accessory. The system's USB permission handling is played
 * by ShadowUsbManager and broadcasts sent by hand.
 */
package com.eldevan.application;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import com.eldevan.stubs.StandInBox;
import com.eldevan.usbmirror.UsbmirrorManager;
import com.eldevan.usbmirror.activity.RequestAccessoryPermissionActivity;
import com.eldevan.usbmirror.activity.RequestMediaProjectionActivity;
import com.eldevan.usbmirror.device.DeviceCommunication;
import com.eldevan.usbmirror.usb.UsbCommunication;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The library's facade and its accessory screen as a caller uses them, with the link's error paths. */
public class FacadeTest extends AppTestBase {

    /**
     * Callbacks in the order they arrived; "opened null" means success, because success passes a
     * null errorCode.
     */
    private final List<String> events = new ArrayList<>();
    private StandInBox box;

    @Before
    public void init() {
        UsbmirrorManager.init(app, new DeviceCommunication.DeviceCommunicationListener() {
            @Override
            public void onOpened(Boolean isSuccess, String errorCode) {
                events.add("opened " + errorCode);
            }

            @Override
            public void onClosed() {
                events.add("closed");
            }

            @Override
            public void onCommand(String command, byte[] buffer) {
            }

            @Override
            public void onStarted(Boolean isSuccess, String errorCode) {
                events.add("started " + errorCode);
            }

            @Override
            public void onStopped() {
                events.add("stopped");
            }
        });
        UsbmirrorManager.addDeviceFilter(0xabcd, 0x0002);
        box = new StandInBox("MB-100", 20240301, "http://127.0.0.1/update.json");
    }

    /** The system's answer to the permission request; a grant is kept for the device, as the system keeps it. */
    private void permissionAnswer(boolean granted) {
        // Updating the shadow too keeps later permission checks in line with the broadcast.
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(box.device(), granted);
        // Sent on the library's own action, the one its receiver listens for.
        app.sendBroadcast(new Intent(UsbCommunication.ACTION_USB_DEVICE_PERMISSION)
                .putExtra(UsbManager.EXTRA_DEVICE, box.device())
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    @Test
    public void openStartRefusedAndClose() {
        UsbmirrorManager.open();
        // With no device attached, open fails at once, so no waiting is needed.
        assertEquals(Arrays.asList("opened ERROR_USB_NOT_EXIST"), events);

        // Attached without permission, so open has to ask and wait for the broadcast.
        box.attach(app, false);
        UsbmirrorManager.open();
        permissionAnswer(true);
        until(() -> events.size() == 2);
        assertEquals("opened null", events.get(1));
        // A successful open sends exactly one SETR handshake.
        assertEquals(1, box.received("SETR").size());

        UsbmirrorManager.start();
        // start launches the consent screen; it is built from that started intent.
        Activity consent = Robolectric.buildActivity(RequestMediaProjectionActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Refusing the system's screen-capture consent fails start right away.
        shadowOf(consent).receiveResult(shadowOf(consent).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("started ERROR_MIRROR_NOT_PERMISSION", events.get(2));

        // Taken before reopen so the wait can also require the old reader to end.
        Thread oldReader = ReflectionHelpers.getField(UsbCommunication.getInstance(), "readThread");
        UsbmirrorManager.reopen();
        until(() -> events.size() >= 6 && !oldReader.isAlive());
        // Reopen reports stopped, closed and opened in that order and runs a second handshake.
        assertEquals(Arrays.asList("stopped", "closed", "opened null"), events.subList(3, events.size()));
        assertEquals(2, box.received("SETR").size());

        UsbmirrorManager.close();
        // close reports both callbacks before it returns, so no waiting is needed.
        assertEquals(Arrays.asList("stopped", "closed"), events.subList(6, events.size()));
        assertFalse(UsbmirrorManager.isOpened());
    }

    @Test
    public void deniedPermissionFailsTheOpen() {
        box.attach(app, false);
        UsbmirrorManager.open();
        permissionAnswer(false);
        until(() -> !events.isEmpty());
        assertEquals("opened ERROR_USB_DEVICE_NOT_PERMISSION", events.get(0));
    }

    @Test
    public void shortReplyFailsTheHandshake() {
        // Queued before attaching, so this 8-byte SETV is the box's handshake reply and is too
        // short for it.
        box.send("SETV", new byte[8]);
        box.attach(app, true);
        UsbmirrorManager.open();
        until(() -> !events.isEmpty());
        assertEquals("opened ERROR_DEVICE_REQUEST_INFO", events.get(0));
    }

    private UsbAccessory plugAccessory(boolean permissionHeld) {
        UsbAccessory accessory = new UsbAccessory("box", "elfcast", "mirror", "1.0", null, "0001");
        ShadowUsbManager usb = shadowOf(app.getSystemService(UsbManager.class));
        usb.setAttachedUsbAccessory(accessory);
        if (permissionHeld) {
            // Granted only when asked, so the screen either asks or goes straight on.
            usb.grantPermission(accessory);
        }
        return accessory;
    }

    /** Answers the permission request of the accessory screen, on the action its own receiver takes. */
    private void answerScreen(UsbAccessory accessory, boolean granted) {
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            // The screen's receiver is a nested class of the screen; its filter's first action is
            // used, so the test doesn't depend on the action string.
            if (receiver.broadcastReceiver.getClass().getEnclosingClass() == RequestAccessoryPermissionActivity.class) {
                app.sendBroadcast(new Intent(receiver.intentFilter.getAction(0))
                        .putExtra(UsbManager.EXTRA_ACCESSORY, accessory)
                        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
                return;
            }
        }
    }

    @Test
    public void accessoryScreenHandsTheGrantedAccessoryToTheLink() {
        UsbAccessory accessory = plugAccessory(false);
        Activity screen = Robolectric.buildActivity(RequestAccessoryPermissionActivity.class).setup().get();
        answerScreen(accessory, true);
        until(screen::isFinishing);
        assertTrue(UsbmirrorManager.isOpened());
        assertTrue(UsbmirrorManager.isAccessory());
        // Counts live reader threads whose enclosing instance, held in the field this$0, is the
        // current UsbCommunication; exactly one shows the grant opened the link once.
        long readers = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread instanceof UsbCommunication.UsbCommunicationThread && thread.isAlive()
                        && ReflectionHelpers.getField(thread, "this$0") == UsbCommunication.getInstance())
                .count();
        assertEquals(1, readers);

        UsbmirrorManager.close();
        // With permission already held, the screen opens the link during setup without any
        // broadcast.
        plugAccessory(true);
        Robolectric.buildActivity(RequestAccessoryPermissionActivity.class).setup();
        assertTrue(UsbmirrorManager.isOpened());
    }

    @Test
    public void accessoryScreenReportsNoneAndDenied() {
        ActivityController<RequestAccessoryPermissionActivity> none = Robolectric.buildActivity(RequestAccessoryPermissionActivity.class).setup();
        // With no accessory attached, the screen reports ERROR_USB_NOT_EXIST and finishes at once.
        assertEquals("opened ERROR_USB_NOT_EXIST", events.get(0));
        assertTrue(none.get().isFinishing());
        // Destroyed before the next screen is built, so only one such screen is alive.
        none.destroy();

        UsbAccessory accessory = plugAccessory(false);
        Activity screen = Robolectric.buildActivity(RequestAccessoryPermissionActivity.class).setup().get();
        answerScreen(accessory, false);
        until(screen::isFinishing);
        // A denial adds its own error after the earlier one and leaves the link closed.
        assertEquals(Arrays.asList("opened ERROR_USB_NOT_EXIST", "opened ERROR_USB_ACCESSORY_NOT_PERMISSION"), events);
        assertFalse(UsbmirrorManager.isOpened());
    }
}
