/*
 * Forces a redraw of the screen by putting a blank overlay window on top of whatever is showing,
 * through the WindowManager of the given Context. The view and the Context it was added through
 * are kept in static fields, so later calls with the same Context only remove and re-add that view
 * instead of building a new one. Calls less than 100 ms apart are dropped. If adding the overlay
 * throws, a transparent toast is shown on the main thread instead.
 */
package com.eldevan.usbmirror.utils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

public class RefreshUtil {
    /**
     * Stays attached between calls and is always removed through the WindowManager of mContext,
     * the Context it was added with.
     */
    private static TextView mRefreshView = null;
    private static Context mContext = null;
    private static Long mLastRefreshTimeMillis = 0L;
    public static void refresh(Context context){

        // With the last refresh at 1000 ms, a call at 1050 returns early and a call at 1100 goes
        // ahead.
        long now = System.currentTimeMillis();
        /*
        刷新过于频繁，此刻无需刷新
         */
        if (now < mLastRefreshTimeMillis + 100){
            return;
        }

        try {
            // A different Context builds a new overlay view rather than reusing the cached one, and
            // the old view is taken off its window first.
            if (mRefreshView != null && mContext == context) {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) mRefreshView.getLayoutParams();

                // Taking the same view off its window and adding it back with its old params lays
                // the overlay out again.
                wm.removeView(mRefreshView);
                wm.addView(mRefreshView, lp);
            }else {
                // Checked first so a view that is no longer attached is not removed a second time.
                if (mRefreshView != null && mRefreshView.getParent() != null) {
                    ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).removeView(mRefreshView);
                }
                mContext = context;

                mRefreshView = new TextView(context);
                mRefreshView.setText(" ");
                mRefreshView.setAlpha(0.01f);
                mRefreshView.setAlpha(1);

                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                // Without the overlay permission, addView throws here and control falls into the
                // catch below.
                lp.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                lp.format = PixelFormat.RGBA_8888;
                // The overlay must not take touches or key focus from the app beneath it.
                lp.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                lp.gravity = Gravity.START | Gravity.TOP;
                lp.alpha = 1;
                lp.x = 0;
                lp.y = 0;
                lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                wm.addView(mRefreshView, lp);
            }
        }catch (Exception e){
            // Posting to the main looper gives the toast a looper thread, so refresh can be called
            // from any thread.
            Handler handlerToast = new Handler(Looper.getMainLooper());
            handlerToast.post(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(context,"Refresh",Toast.LENGTH_SHORT);
                    // A text toast has no view of its own for apps that target API 30 and up.
                    if (toast.getView() != null) {
                        toast.getView().setAlpha(0.0f);
                    }
                    toast.show();
                }
            });
            e.printStackTrace();
        }


        // Also runs after the catch, so a failed attempt still starts the 100 ms window.
        mLastRefreshTimeMillis = now;

    }
}
