package com.zalderix.multylamp.ui.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * The base of the app's screens with a toolbar.
 */
public class BaseActivity extends AppCompatActivity {
    /** Set while ConfigingWifiActivity moves the phone between the lamps' networks. */
    protected boolean configuringWifi;
}
