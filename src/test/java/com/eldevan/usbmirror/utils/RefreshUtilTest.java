/*
 * Checks that RefreshUtil.refresh keeps a single one-space TextView overlay: calling it twice for
 * one activity, and then for a new activity, leaves exactly one. overlays() idles the main looper
 * first, so any additions or removals that were posted run before the count.
 */
package com.eldevan.usbmirror.utils;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The overlay that a refresh adds, again for the same context and anew for another one. */
@RunWith(RobolectricTestRunner.class)
public class RefreshUtilTest {

    private static int overlays() {
        // Without this idle, posted window changes would not yet show in the count.
        shadowOf(Looper.getMainLooper()).idle();
        int count = 0;
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view instanceof TextView && " ".contentEquals(((TextView) view).getText())) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void oneOverlayStaysWhateverTheContext() throws Exception {
        Activity first = Robolectric.buildActivity(Activity.class).setup().get();
        RefreshUtil.refresh(first);
        Thread.sleep(150);
        // The second refresh for the same activity must not add a second overlay.
        RefreshUtil.refresh(first);
        assertEquals(1, overlays());

        Thread.sleep(150);
        // A refresh from another activity replaces the overlay rather than adding one, so the
        // count stays 1.
        RefreshUtil.refresh(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals(1, overlays());
    }
}
