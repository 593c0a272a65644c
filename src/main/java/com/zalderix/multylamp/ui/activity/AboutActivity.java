/*
 * Shows the app's name and, on a second line, "version-" followed by the version name from
 * DeviceUtil, in the shared text layout under a toolbar titled About.
 */
package com.zalderix.multylamp.ui.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.util.DeviceUtil;

/**
 * The app's name and version.
 */
public class AboutActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        showToolbar(R.string.About);
        ((TextView) findViewById(R.id.textView)).setText(getString(R.string.app_name) + "\nversion-" + DeviceUtil.getVersionName(this));
    }
}
