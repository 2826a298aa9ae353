/*
 * Checks the handshake when a box is attached with permission already held. The app sends one
 * SETR, and the box's reply fills DeviceBean and the manager's getters.
 */
package com.eldevan.application;

import com.eldevan.stubs.StandInBox;
import com.eldevan.usbmirror.UsbmirrorManager;
import com.eldevan.usbmirror.bean.DeviceBean;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ConnectTest extends AppTestBase {

    @Test
    public void attachedBoxAnswersTheHandshakeAndTheLinkOpens() {
        StandInBox box = new StandInBox("MB-100", 20240301, "http://127.0.0.1/update.json");
        // Non-zero values differ from the zeros AppTestBase resets to, so each assertion proves
        // the value came from the reply.
        box.mirrorType = 2;
        box.audio = 1;
        box.verticalMode = 3;
        box.verticalAutoRevolve = 1;
        box.fullMode = 1;
        connectBox(box);

        assertEquals(1, box.received("SETR").size());
        // Mirror type 2 also sets the mirror height asserted next.
        assertEquals(2, DeviceBean.getMirrorType());
        assertEquals(1280, DeviceBean.getMirrorHeight());
        assertEquals(1, UsbmirrorManager.getAudioEnabled());
        assertEquals("MB-100", UsbmirrorManager.getProduct());
        // The box's numeric version comes back as a string.
        assertEquals("20240301", UsbmirrorManager.getVersion());
        assertEquals("http://127.0.0.1/update.json", UsbmirrorManager.getJsonUrl());
        assertEquals(3, UsbmirrorManager.getVerticalMode());
        assertEquals(1, UsbmirrorManager.getVerticalAutoRevolve());
        assertEquals(1, UsbmirrorManager.getFullMode());
    }
}
