/*
 * Runs a Handler loop on the thread that created the service: each run of saver saves the lamps
 * and posts itself again ten seconds later.
 */
package com.zalderix.multylamp.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.zalderix.multylamp.core.LampManager;

/**
 * Saves LampManager's lamps every ten seconds while it runs, and once more when it stops.
 */
public class SaveDataService extends Service {
    private final Handler handler = new Handler();
    private final Runnable saver = new Runnable() {
        @Override
        public void run() {
            LampManager.saveLamps(SaveDataService.this);
            handler.postDelayed(this, 10000);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removing first keeps repeated start commands from stacking several save loops.
        handler.removeCallbacks(saver);
        handler.postDelayed(saver, 10000);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The loop is stopped before the last save so that a pending run cannot fire after
        // destruction.
        handler.removeCallbacks(saver);
        LampManager.saveLamps(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
