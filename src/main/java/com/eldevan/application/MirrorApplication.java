/*
 * Registers lifecycle callbacks when the process starts, so that ActivityUtil's list follows each
 * screen from creation to destruction; the other five callbacks do nothing.
 */
package com.eldevan.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.eldevan.application.utils.ActivityUtil;

/**
 * Keeps ActivityUtil's list of open screens, so that a STOP from the box or an unplug can close
 * them all.
 */
public class MirrorApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Registering in Application.onCreate runs before any activity of the process is created,
        // so no screen is missed by the list.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Screens are added on creation, not on start, so stopped screens in the back
                // stack are finished too.
                ActivityUtil.addActivity(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Without this removal the list would keep destroyed activities and grow with
                // every screen opened.
                ActivityUtil.removeActivity(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }
}
