/*
 * Reads the running app's own package metadata through PackageManager and reformats firmware
 * dates. Each getter makes a fresh lookup, and a failed lookup surfaces as an unchecked
 * IllegalStateException.
 */
package com.eldevan.application.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ApplicationUtil {

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 asks for the basic PackageInfo, which is enough for name, code and package.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Wraps the checked exception so the getters need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    public static String getVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }

    public static int getVersionCode(Context context) {
        return getPackageInfo(context).versionCode;
    }

    public static String getApplicationId(Context context) {
        return getPackageInfo(context).packageName;
    }

    /**
     * A firmware date such as 20240507 as 2024-05-07; text that is no such date comes back as it is.
     */
    public static String strToTimeData(String date) {
        SimpleDateFormat in = new SimpleDateFormat("yyyyMMdd", Locale.US);
        // Strict parsing rejects "20241340" instead of rolling month 13 into the next year.
        in.setLenient(false);
        try {
            // parse(String) stops at the date and ignores trailing text, so "20240507xyz" still
            // gives "2024-05-07".
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(in.parse(date));
        } catch (ParseException | NullPointerException e) {
            return date;
        }
    }
}
