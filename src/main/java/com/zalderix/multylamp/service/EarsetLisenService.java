/*
 * For as long as the service lives, listens for the system broadcast that audio output is about to
 * become noisy, then tells the application's play service to stop. The receiver is registered in
 * onCreate and removed in onDestroy, so it never outlives the service, which is only started and
 * never bound.
 */
package com.zalderix.multylamp.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.IBinder;

import com.MyApplication;

/**
 * Pauses the music when the headset or speaker goes away.
 */
public class EarsetLisenService extends Service {
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ((MyApplication) getApplication()).getPlayService().stopPlaying();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(noisyReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
