/*
 * Checks runtime permissions with the support library and immediately requests any that are
 * missing, with request code 1. A false result therefore means a request is under way, and the
 * user's answer arrives later through the activity's permission result callback.
 */
package com.zalderix.multylamp.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Checks the runtime permissions, and asks for those that are missing.
 */
public class PermissionChecker {
    /**
     * Whether the camera and the storage may be used for a photo.
     */
    public static boolean hasPermission(Activity activity) {
        // The non-short-circuit & runs both checks, so a missing camera permission and a missing
        // storage permission are each requested, even when the first check already failed.
        return hasPermission(activity, Manifest.permission.CAMERA) & hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean hasPermission(Activity activity, String permission) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, 1);
        return false;
    }

    /**
     * Asks for the location permission, without which the Wi-Fi scan results are empty.
     */
    public static void checkLocationPermission(Activity activity) {
        // The result is not used; the call is made only for the request it triggers when the
        // permission is missing.
        hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
    }
}
