/*
 * Keeps a static list of live activities by adding each one when it is created and removing it
 * when it is destroyed. Other helpers read the list to find the newest activity or to finish them
 * all. The list fills only while an instance is registered as the application's activity lifecycle
 * callbacks.
 */
package com.zalderix.multylamp.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the app's open activities, the newest last.
 */
public class AppLifecycleHelper implements Application.ActivityLifecycleCallbacks {
    /**
     * Entries are in creation order, so the last one is the newest. release can drop an entry
     * before its destroy callback arrives, and removing an entry that is already absent changes
     * nothing.
     */
    static final List<Activity> activities = new ArrayList<Activity>();

    /**
     * Drops an activity from the open ones.
     */
    public static void release(Activity activity) {
        activities.remove(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        release(activity);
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
}
