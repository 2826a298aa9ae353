/*
 * Wraps android.util.Log behind one global on/off switch and a shared tag prefix. The two-argument
 * forms add ".class_name" to the tag.
 */
package com.eldevan.usbmirror.utils;

import android.util.Log;

public class LogUtil {
    public static String tag = "Usbmirror.Log";
    /**
     * 是否打印日志
     */
    public static Boolean enable = true;

    public static void info(String msg) {
        if (!enable) {
            return;
        }
        Log.i(tag, msg);
    }
    public static void info(String class_name, String msg) {
        if (!enable) {
            return;
        }
        // With the default tag and class_name "Main", the tag becomes "Usbmirror.Log.Main".
        Log.i(tag + '.' + class_name, msg);
    }

    public static void error(String msg) {
        if (!enable) {
            return;
        }
        Log.e(tag, msg);
    }

    public static void error(String class_name, String msg) {
        if (!enable) {
            return;
        }
        Log.e(tag + '.' + class_name, msg);
    }


    public static void warning(String msg) {
        if (!enable) {
            return;
        }
        Log.w(tag, msg);
    }
    public static void warning(String class_name, String msg) {
        if (!enable) {
            return;
        }
        Log.w(tag + '.' + class_name, msg);
    }

}
