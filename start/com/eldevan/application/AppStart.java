/*
 * main runs the single test in this class with JUnitCore, prints each failure trace, and exits
 * with 0 on success and 1 otherwise. The test builds each activity and service from the intent the
 * previous step started, using named() to turn the intent's component into a class. That way the
 * flow follows the app rather than fixed classes. broadcasts() idles the main looper, prints the
 * broadcasts, and clears them, so each call shows only what is new since the last one.
 */
package com.eldevan.application;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import com.eldevan.application.activity.MainActivity;
import com.eldevan.stubs.StandInBox;
import com.eldevan.usbmirror.UsbmirrorManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: starts the app under Robolectric as the OS would, from the manifest's launcher, does
 * the host's part for what the app starts next, plugs the stand-in box in, and prints what a user
 * would see.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static Class<?> named(Intent intent) throws ClassNotFoundException {
        // Throws NullPointerException for an intent with no component, and ClassNotFoundException
        // for a name not on the classpath.
        return Class.forName(intent.getComponent().getClassName());
    }

    private static void broadcasts(Application app) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            System.out.println("broadcast: " + intent.getAction());
        }
        // Clearing here is what keeps each later print limited to new broadcasts.
        shadowOf(app).clearBroadcastIntents();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name;
        System.out.println("launcher: " + launcher);
        Activity main = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), launch).setup().get();
        WebView webView = main.findViewById(R.id.web_view);
        System.out.println("page: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("labels: " + ((MainActivity) shadowOf(webView).getJavascriptInterface("$android")).onGetLang());

        Intent next = shadowOf(app).getNextStartedActivity();
        System.out.println("started: " + next.getComponent().getClassName());
        Activity start = Robolectric.buildActivity(named(next).asSubclass(Activity.class), next).setup().get();
        System.out.println("asks for: " + String.join(", ", shadowOf(start).getLastRequestedPermission().requestedPermissions));
        // The grant comes before the result callback, so the activity finds the permission held as
        // well as being told it was granted.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        start.onRequestPermissionsResult(1, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});

        Intent service = shadowOf(app).getNextStartedService();
        System.out.println("service: " + service.getComponent().getClassName());
        // startCommand(0, 1) runs onStartCommand with no flags and start ID 1, as the OS would
        // after the start request.
        Robolectric.buildService(named(service).asSubclass(Service.class), service).create().startCommand(0, 1);
        broadcasts(app);
        System.out.println("start screen closed: " + start.isFinishing());

        System.out.println("plugging in the stand-in box");
        new StandInBox("MB-100", 20240301, "http://127.0.0.1/update.json").attach(app, true);
        // The loop waits until the link is open and the product is known, or until 5000 ms have
        // passed; break ends the wait without failing, so the prints below show whatever state was
        // reached.
        for (long end = System.currentTimeMillis() + 5000; !UsbmirrorManager.isOpened() || UsbmirrorManager.getProduct() == null; ) {
            if (System.currentTimeMillis() > end) {
                break;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        broadcasts(app);
        System.out.println("connected: " + UsbmirrorManager.isOpened() + ", product " + UsbmirrorManager.getProduct()
                + ", firmware " + UsbmirrorManager.getVersion());
        System.out.println("next screen: " + shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // This closes the link to the box so it does not stay open after the test.
        UsbmirrorManager.close();
    }
}
