package com.eldevan.application;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.eldevan.application.floating.FloatingWindow;
import com.eldevan.application.service.UsbmirrorService;
import com.eldevan.application.service.UsbmirrorServiceNotification;
import com.eldevan.stubs.StandInBox;
import com.eldevan.usbmirror.UsbmirrorManager;
import com.eldevan.usbmirror.bean.DeviceBean;
import com.eldevan.usbmirror.device.DeviceCommunication;
import com.eldevan.usbmirror.mirror.WriteRecorderMessageHandler;
import com.eldevan.usbmirror.usb.UsbCommunication;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric keeps static fields from one test to the next: the library's singletons start anew
 * for each test, and the link of the one before is closed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;

    @Before
    public void resetSingletons() {
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(UsbCommunication.class, "instance", null);
        ReflectionHelpers.setStaticField(DeviceCommunication.class, "instance", null);
        ReflectionHelpers.setStaticField(WriteRecorderMessageHandler.class, "instance", null);
        ReflectionHelpers.setStaticField(FloatingWindow.class, "instance", null);
        ReflectionHelpers.setStaticField(UsbmirrorManager.class, "instance", null);
        UsbmirrorServiceNotification.mNotificationReceiver = null;
        DeviceBean.setJsonUrl(null);
        DeviceBean.setProduct(null);
        DeviceBean.setVersion(null);
        DeviceBean.setMirrorType(0);
        DeviceBean.setAudioEnabled(0);
        DeviceBean.setVerticalMode(0);
        DeviceBean.setVerticalAutoRevolve(0);
        DeviceBean.setFullMode(0);
    }

    @After
    public void closeLink() {
        UsbCommunication.getInstance().close();
    }

    /** The app's service running, and the stand-in box plugged in and past the handshake. */
    protected StandInBox connectBox(String jsonUrl) {
        return connectBox(new StandInBox("MB-100", 20240301, jsonUrl));
    }

    protected StandInBox connectBox(StandInBox box) {
        Robolectric.buildService(UsbmirrorService.class).create();
        box.attach(app, true);
        until(() -> broadcasts().contains("ACTION_USBMIRROR_OPENED"));
        return box;
    }

    /** Runs the main looper until the condition holds; fails after five seconds. */
    protected static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity started that matches, passing over the others; null when none. */
    protected Intent nextStarted(Predicate<Intent> match) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedActivity();
        } while (intent != null && !match.test(intent));
        return intent;
    }

    /** The actions of the broadcasts sent so far, in order. */
    protected List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }
}
