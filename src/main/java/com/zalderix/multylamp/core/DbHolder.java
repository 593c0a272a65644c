/*
 * Creates one shared DbHolder on first request, and the first getDbUtils opens the database file
 * multylamp.db with the application context. release closes it and clears the field, so a later
 * call opens it again. The static methods lock on the class and getDbUtils locks on the instance.
 */
package com.zalderix.multylamp.core;

import android.content.Context;

import com.lidroid.xutils.DbUtils;

/**
 * Holds the app's one database, opened on first use.
 */
public class DbHolder {
    private static DbHolder instance;
    private DbUtils dbUtils;

    public static synchronized DbHolder getInstance() {
        if (instance == null) {
            instance = new DbHolder();
        }
        return instance;
    }

    public synchronized DbUtils getDbUtils(Context context) {
        if (dbUtils == null) {
            // Uses the application context, so the database does not keep a reference to whichever
            // activity asked first.
            dbUtils = new DbUtils(context.getApplicationContext(), "multylamp.db");
        }
        return dbUtils;
    }

    /**
     * Closes the database; the next getDbUtils opens it again.
     */
    public static synchronized void release() {
        if (instance != null && instance.dbUtils != null) {
            instance.dbUtils.close();
            instance.dbUtils = null;
        }
    }
}
