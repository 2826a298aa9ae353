/*
 * Builds and posts the service's notification, first creating a low-importance channel on Android
 * O and later if it is missing. Tapping the notification sends a broadcast with
 * ACTION_USBMIRROR_NOTIFICATION_CLICKED. A receiver, registered once per process through a static
 * field, catches it and opens SettingActivity.
 */
package com.eldevan.application.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.eldevan.application.R;
import com.eldevan.application.activity.SettingActivity;

public final class UsbmirrorServiceNotification {
    public static final int NOTIFICATION_ID = 54880;
    public static final String NOTIFICATION_CHANNEL_ID = "com.usbmirror";
    /**
     * Static, so the null check in the constructor registers the receiver only once, however many
     * instances are created.
     */
    public static NotificationReceiver mNotificationReceiver;

    public static String ACTION_USBMIRROR_NOTIFICATION_CLICKED = "com.usbmirror.action.notification.clicked";

    private final Context mContext;
    private final NotificationManager mNotificationManager;

    public UsbmirrorServiceNotification(Context context) {
        this.mContext = context;
        this.mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if(mNotificationReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_USBMIRROR_NOTIFICATION_CLICKED);
            mNotificationReceiver = new NotificationReceiver();
            context.registerReceiver(mNotificationReceiver, intentFilter);
        }
    }

    private boolean nowPlayingChannelExists() {
        NotificationChannel notificationChannel = this.mNotificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID);
        return notificationChannel != null;
    }

    private void createNowPlayingChannel() {
        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "UsbMirror", NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setDescription("UsbMirror");
        this.mNotificationManager.createNotificationChannel(notificationChannel);
    }

    private boolean shouldCreateNowPlayingChannel() {
        // Notification channels exist only from Android O, so older versions skip channel
        // creation.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !this.nowPlayingChannelExists();
    }

    public Notification buildNotification() {
        if (this.shouldCreateNowPlayingChannel()) {
            this.createNowPlayingChannel();
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.mContext, NOTIFICATION_CHANNEL_ID);

        Intent clickedIntent = new Intent(ACTION_USBMIRROR_NOTIFICATION_CLICKED);
        // Request code 0 with FLAG_UPDATE_CURRENT makes each build reuse the same PendingIntent
        // for this action-only broadcast.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.mContext, 0, clickedIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        Notification notification = builder.setSmallIcon(R.mipmap.ic_icon).setContentTitle(mContext.getString(R.string.service_notification_title))
                .setContentText(this.mContext.getString(R.string.service_notification_context)).setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).build();

        // Posted under the same NOTIFICATION_ID that UsbmirrorService passes to startForeground,
        // so both refer to one notification entry.
        this.mNotificationManager.notify(NOTIFICATION_ID, notification);

        return notification;
    }

    /**
     * Inner class instantiated once through mNotificationReceiver; it handles only the click
     * action it was registered for.
     */
    public class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_USBMIRROR_NOTIFICATION_CLICKED)) {
                // NEW_TASK is needed because a receiver's context is not an activity.
                Intent settingIntent = (new Intent(context, SettingActivity.class)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(settingIntent);
            }
        }
    }
}
