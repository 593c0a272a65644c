/*
 * Reads the app's version name from the package manager, and the class name of the newest tracked
 * activity from AppLifecycleHelper's list.
 */
package com.zalderix.multylamp.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the app on this device.
 */
public class DeviceUtil {
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns an empty string instead of throwing when the package lookup fails.
            return "";
        }
    }

    /**
     * The class name of the newest open activity, or "" when none is open.
     */
    public static String getTopActivityName(Context context) {
        int n = AppLifecycleHelper.activities.size();
        // The last entry is the most recently created activity still open, which need not be the
        // one in front.
        return n == 0 ? "" : AppLifecycleHelper.activities.get(n - 1).getClass().getName();
    }
}
