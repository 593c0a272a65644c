/*
 * Gives every subclass one helper that installs the layout's toolbar as the action bar, with a
 * title and a back arrow. showToolbar must come after setContentView so that tool_bar can be
 * found.
 */
package com.zalderix.multylamp.ui.activity;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.zalderix.multylamp.WIFI_Multy_CDB.R;

/**
 * The base of the app's screens with a toolbar.
 */
public class BaseActivity extends AppCompatActivity {
    /** Set while ConfigingWifiActivity moves the phone between the lamps' networks. */
    protected boolean configuringWifi;

    /**
     * Makes the layout's tool_bar the action bar, titled, with a back arrow that closes the screen.
     */
    protected void showToolbar(int titleId) {
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(titleId);
        // Finishing here makes the arrow act like the back key on every screen that uses this
        // helper.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
