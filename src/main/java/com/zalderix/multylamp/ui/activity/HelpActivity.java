/*
 * Shows the HelpText string in the shared text layout, under a toolbar titled Help, with no other
 * logic.
 */
package com.zalderix.multylamp.ui.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.zalderix.multylamp.WIFI_Multy_CDB.R;

/**
 * How to use the app.
 */
public class HelpActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        showToolbar(R.string.Help);
        ((TextView) findViewById(R.id.textView)).setText(R.string.HelpText);
    }
}
