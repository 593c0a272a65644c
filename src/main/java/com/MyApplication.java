/*
 * Runs once when the process starts: it gives BleUtils this application as its context, registers
 * AppLifecycleHelper for the lifecycle of every activity, and creates the one MusicPlayService
 * that screens reach through getPlayService.
 */
package com;

import android.app.Application;

import com.music.service.MusicPlayService;
import com.zalderix.multylamp.util.AppLifecycleHelper;
import com.zalderix.multylamp.util.BleUtils;

/**
 * The application: holds the music player and tracks the open screens.
 */
public class MyApplication extends Application {
    private MusicPlayService playService;

    @Override
    public void onCreate() {
        super.onCreate();
        BleUtils.context = this;
        registerActivityLifecycleCallbacks(new AppLifecycleHelper());
        playService = new MusicPlayService(this);
    }

    public MusicPlayService getPlayService() {
        return playService;
    }
}
