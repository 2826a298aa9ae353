package com.eldevan.application.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's open screens, kept by MirrorApplication's lifecycle callbacks.
 */
public class ActivityUtil {

    private static final List<Activity> activityList = new ArrayList<>();

    public static synchronized void addActivity(Activity activity) {
        activityList.add(activity);
    }

    public static synchronized void removeActivity(Activity activity) {
        activityList.remove(activity);
    }

    /**
     * Finishes every open screen of the app, each on the UI thread.
     */
    public static synchronized void removeALLActivity() {
        for (Activity activity : new ArrayList<>(activityList)) {
            activity.runOnUiThread(activity::finish);
        }
    }
}
