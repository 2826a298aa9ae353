/*
 * Tests StartAOAActivity. It asks for RECORD_AUDIO and starts UsbmirrorService once the answer
 * comes, even a denial. With the permission already granted, it starts the service on setup. It
 * stays open on ACTION_USBMIRROR_OPENED and finishes on ACTION_USBMIRROR_STARTED.
 */
package com.eldevan.application;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.eldevan.application.activity.StartAOAActivity;
import com.eldevan.application.service.UsbmirrorService;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {

    @Test
    public void asksForTheMicrophoneAndStartsTheServiceWhateverTheAnswer() {
        StartAOAActivity activity = Robolectric.buildActivity(StartAOAActivity.class).setup().get();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // No service may start before the permission answer arrives.
        assertNull(shadowOf(app).getNextStartedService());

        // A denial is passed in, so the following check shows that the service starts whatever the
        // answer.
        activity.onRequestPermissionsResult(StartAOAActivity.PERMISSION_AUDIO,
                new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(UsbmirrorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void withTheMicrophoneStartsTheServiceAtOnceAndClosesOnAState() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        StartAOAActivity activity = Robolectric.buildActivity(StartAOAActivity.class).setup().get();
        assertEquals(UsbmirrorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        app.sendBroadcast(new Intent("ACTION_USBMIRROR_OPENED"));
        // This lets the OPENED broadcast be handled; without it, the not-finishing check would
        // prove nothing.
        until(() -> true);
        assertFalse(activity.isFinishing());

        app.sendBroadcast(new Intent("ACTION_USBMIRROR_STARTED"));
        // Finishing happens after the broadcast is handled, so the test waits for it rather than
        // checking at once.
        until(activity::isFinishing);
        assertTrue(activity.isFinishing());
    }
}
