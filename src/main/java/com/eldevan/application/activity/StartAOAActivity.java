/*
 * Runs briefly, with no title or animation, to start the mirroring service, first asking for the
 * audio recording permission on Android 6.0 and later. A broadcast receiver is registered before
 * the service can start and listens for the service's state actions. It finishes this activity on
 * the started, stopped, closed or invalid action. The receiver is unregistered in onDestroy.
 */
package com.eldevan.application.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import com.eldevan.application.service.UsbmirrorService;

public class StartAOAActivity extends Activity {

    /**
     * Request code passed with the audio permission request; the result callback does not compare
     * it.
     */
    public static final int PERMISSION_AUDIO = 1;

    protected BroadcastReceiver mReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestFeature has to be called before any content is set; this activity sets no content
        // at all.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Zero enter and exit animations make the launch invisible on top of the caller.
        overridePendingTransition(0, 0);

        // Registered before checkPermissions, because that call may start the service at once and
        // the service's broadcasts must not be missed.
        registerReceiver();

        checkPermissions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Starts the service whatever the user chose; the grant results are not read.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        startService();
    }

    public void registerReceiver() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case UsbmirrorService.ACTION_USBMIRROR_STARTED:
                        StartAOAActivity.this.finish();
                        break;
                    case UsbmirrorService.ACTION_USBMIRROR_STOPPED:
                        StartAOAActivity.this.finish();
                        break;
                    case UsbmirrorService.ACTION_USBMIRROR_CLOSED:
                        StartAOAActivity.this.finish();
                        break;
                    case UsbmirrorService.ACTION_USBMIRROR_INVALID:
                        StartAOAActivity.this.finish();
                        break;
                }
            }
        };

        // OPENED is received too, but it matches no case in the switch, so it leaves the activity
        // running.
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(UsbmirrorService.ACTION_USBMIRROR_OPENED);
        intentFilter.addAction(UsbmirrorService.ACTION_USBMIRROR_CLOSED);
        intentFilter.addAction(UsbmirrorService.ACTION_USBMIRROR_STARTED);
        intentFilter.addAction(UsbmirrorService.ACTION_USBMIRROR_STOPPED);
        intentFilter.addAction(UsbmirrorService.ACTION_USBMIRROR_INVALID);

        registerReceiver(mReceiver, intentFilter);
    }

    public void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_AUDIO);
            } else {
                startService();
            }
        } else {
            startService();
        }
    }

    public void startService() {
        Intent startIntent = new Intent(this, UsbmirrorService.class);

        // From Android 8.0 on, this start uses startForegroundService; after that call the service
        // must call startForeground within a few seconds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(startIntent);
        } else {
            startService(startIntent);
        }
    }
}
