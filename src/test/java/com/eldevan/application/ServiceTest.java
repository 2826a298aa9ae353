/*
 * Checks that UsbmirrorService runs in the foreground with its notification's ID, channel
 * "com.usbmirror" at low importance, icon and texts. With no box attached, its last broadcast is
 * ACTION_USBMIRROR_INVALID. The second test fires the notification's content intent and expects
 * SettingActivity to be started.
 */
package com.eldevan.application;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.eldevan.application.activity.SettingActivity;
import com.eldevan.application.service.UsbmirrorService;
import com.eldevan.application.service.UsbmirrorServiceNotification;
import com.eldevan.usbmirror.bean.FilterBean;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServiceTest extends AppTestBase {

    @Test
    public void runsInTheForegroundAndReportsInvalidWithNoBox() {
        // startCommand(0, 1) runs onStartCommand with no flags and start ID 1.
        UsbmirrorService service = Robolectric.buildService(UsbmirrorService.class).create().startCommand(0, 1).get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(UsbmirrorServiceNotification.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("com.usbmirror", notification.getChannelId());
        assertEquals(R.mipmap.ic_icon, notification.getSmallIcon().getResId());
        assertEquals(app.getString(R.string.service_notification_title), shadowOf(notification).getContentTitle());
        assertEquals(app.getString(R.string.service_notification_context), shadowOf(notification).getContentText());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("com.usbmirror").getImportance());

        assertTrue(FilterBean.checkDeviceFilter(0xabcd, 0x0002));
        // Only the last broadcast is checked, so earlier ones are not constrained.
        assertEquals("ACTION_USBMIRROR_INVALID", broadcasts().get(broadcasts().size() - 1));
    }

    @Test
    public void notificationClickOpensTheSettings() throws Exception {
        UsbmirrorService service = Robolectric.buildService(UsbmirrorService.class).create().get();
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        // With a condition that holds at once, the call only gives pending work a turn before the
        // started activity is read.
        until(() -> true);

        assertEquals(SettingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
