/*
 * Two hooks for leaving the app. Going to the background does nothing; exiting stops the play
 * service's music and finishes every activity tracked by AppLifecycleHelper.
 */
package com.zalderix.multylamp.util;

import android.app.Activity;
import android.content.Context;

import com.MyApplication;

import java.util.ArrayList;

/**
 * What the app does when it goes to the background or exits.
 */
public class AppStateUtil {
    /**
     * The app keeps running in the background: its lamps are saved by LampManager, the music plays
     * on, and nothing else is released.
     */
    public static void onEnterBackground(Context context) {
    }

    /**
     * Stops the music and finishes every open activity.
     */
    public static void onExit(Context context) {
        ((MyApplication) context.getApplicationContext()).getPlayService().stopPlaying();
        // Iterates over a copy because finishing an activity can lead to its destroy callback
        // removing it from the tracked list.
        for (Activity activity : new ArrayList<Activity>(AppLifecycleHelper.activities)) {
            activity.finish();
        }
    }
}
