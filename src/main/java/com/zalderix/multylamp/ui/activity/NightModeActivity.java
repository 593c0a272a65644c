/*
 * Ties two check boxes to two boolean settings; each box is read when the screen opens and saved
 * on every change.
 */
package com.zalderix.multylamp.ui.activity;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.util.SettingsStore;

/**
 * The night mode settings that SplashActivity reads: set by the time of day, or on.
 */
public class NightModeActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_night_mode);
        showToolbar(R.string.NightMode);
        bind((CheckBox) findViewById(R.id.nightModeAuto), "nightMode_AutoSet");
        bind((CheckBox) findViewById(R.id.nightModeOn), "nightMode");
    }

    private void bind(CheckBox box, final String key) {
        // The saved value is set before the listener is attached, so opening the screen writes
        // nothing back.
        box.setChecked(SettingsStore.getBoolean(this, key));
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // The two keys are saved independently; nothing here keeps them exclusive of each
                // other.
                SettingsStore.save(NightModeActivity.this, key, isChecked);
            }
        });
    }
}
