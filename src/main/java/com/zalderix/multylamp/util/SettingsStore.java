/*
 * Typed wrappers over one private SharedPreferences file named settings. Every save commits
 * synchronously. Reads return fixed defaults ("" for strings, false for booleans), except getInt,
 * which takes its default from the caller.
 */
package com.zalderix.multylamp.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in SharedPreferences.
 */
public class SettingsStore {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static void save(Context context, String key, boolean value) {
        // commit writes to disk before returning, blocking the calling thread until the write
        // ends; the same holds for the other saves and for clear.
        prefs(context).edit().putBoolean(key, value).commit();
    }

    public static void save(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }

    public static void save(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    /**
     * Returns "" when the key is absent.
     */
    public static String getString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static boolean getBoolean(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return prefs(context).getInt(key, defaultValue);
    }

    /**
     * Removes every key in the settings file, so later reads return their defaults.
     */
    public static void clear(Context context) {
        prefs(context).edit().clear().commit();
    }
}
