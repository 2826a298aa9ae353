/*
 * Drives a whole mirroring session against a StandInBox. Connecting the box starts
 * RequestMediaProjectionActivity, and a granted result starts mirroring. The box is then checked
 * for the SINF screen info, for VID and AUD frames posted through WriteRecorderMessageHandler, and
 * for a new SINF after rotation. ints() decodes a payload as consecutive big-endian ints.
 */
package com.eldevan.application;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.view.Surface;
import android.view.WindowManager;

import com.eldevan.application.floating.RequestFloatingWindowActivity;
import com.eldevan.stubs.StandInBox;
import com.eldevan.stubs.StandInScreenCapture;
import com.eldevan.usbmirror.activity.RequestMediaProjectionActivity;
import com.eldevan.usbmirror.mirror.WriteRecorderMessageHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * 360dp x 640dp at xxhdpi (3x) gives the 1080 x 1920 pixel screen the SINF values rest on.
 */
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class MirrorTest extends AppTestBase {

    private StandInBox box;

    private RequestMediaProjectionActivity openAndAskForConsent() {
        // Kept in the field so the test can read everything the box received.
        box = connectBox("http://127.0.0.1/update.json");

        Intent consentScreen = shadowOf(app).getNextStartedActivity();
        assertEquals(RequestMediaProjectionActivity.class.getName(), consentScreen.getComponent().getClassName());
        return Robolectric.buildActivity(RequestMediaProjectionActivity.class, consentScreen).setup().get();
    }

    @Test
    public void consentStartsMirroringAndFramesLeaveForTheBox() {
        RequestMediaProjectionActivity consent = openAndAskForConsent();
        Intent request = shadowOf(consent).getNextStartedActivityForResult().intent;
        // Returning RESULT_OK with consent data is what lets mirroring start; the wait ends on the
        // STARTED broadcast.
        shadowOf(consent).receiveResult(request, Activity.RESULT_OK, StandInScreenCapture.consent());
        until(() -> broadcasts().contains("ACTION_USBMIRROR_STARTED"));

        // a 1080 x 1920 screen at rotation 0: 90% of 1080p, then the real size
        assertEquals(Arrays.asList(0, 972, 1728, 1080, 1920), ints(box.received("SINF").get(0)));
        // Once mirroring starts, the floating-window permission screen is started next.
        assertEquals(RequestFloatingWindowActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        byte[] encoded = {0, 0, 0, 1, 0x67};
        byte[] pcm = {1, 2, 3, 4};
        WriteRecorderMessageHandler handler = WriteRecorderMessageHandler.getInstance();
        // Message what 0 is treated as video and what 1 as audio, as the VID and AUD checks below
        // show.
        handler.sendMessage(Message.obtain(handler, 0, encoded));
        handler.sendMessage(Message.obtain(handler, 1, pcm));
        // Only the audio frame, sent second, is waited on; the video check then relies on the
        // earlier frame having arrived too.
        until(() -> box.received("AUD ").size() == 1);
        assertArrayEquals(encoded, box.received("VID ").get(0));
        assertArrayEquals(pcm, box.received("AUD ").get(0));
        // a frame of two whole 16384-byte transfers reaches the box whole
        byte[] big = new byte[32768 - 16];
        Arrays.fill(big, (byte) 0x7f);
        handler.sendMessage(Message.obtain(handler, 0, big));
        until(() -> box.received("VID ").size() == 2);
        assertArrayEquals(big, box.received("VID ").get(1));

        // rotation: a new SINF at the turned size, no second STARTED
        shadowOf(app.getSystemService(WindowManager.class).getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        until(() -> box.received("SINF").size() == 2);
        // Rotation 1 swaps the sizes: 972 x 1728 becomes 1728 x 972, and 1080 x 1920 becomes 1920
        // x 1080.
        assertEquals(Arrays.asList(1, 1728, 972, 1920, 1080), ints(box.received("SINF").get(1)));
        // The broadcast is counted, not just found, so a second STARTED after rotation fails.
        assertEquals(1, Collections.frequency(broadcasts(), "ACTION_USBMIRROR_STARTED"));
    }

    private static List<Integer> ints(byte[] payload) {
        List<Integer> values = new ArrayList<>();
        // getInt reads big-endian; a payload whose length is not a multiple of 4 throws
        // BufferUnderflowException.
        for (ByteBuffer buffer = ByteBuffer.wrap(payload); buffer.hasRemaining(); ) {
            values.add(buffer.getInt());
        }
        return values;
    }
}
