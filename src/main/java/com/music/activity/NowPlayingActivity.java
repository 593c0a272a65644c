/*
 * Fills the whole screen with the Timber3 fragment, and closes the screen when the toolbar's home
 * button is pressed.
 */
package com.music.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.music.fragment.Timber3;
import com.zalderix.multylamp.ui.activity.BaseActivity;

/**
 * The full player screen, Timber3, which sets its own toolbar.
 */
public class NowPlayingActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation, the fragment manager restores the Timber3 that already exists, so a
        // new one is added only on first creation; adding it again would replace the restored
        // fragment with a fresh one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new Timber3()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled here, by closing the screen; every other item goes to the
        // base class.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
