/*
 * Picks bg_logo_on for a lamp that is on and bg_logo otherwise, and sets it on the given image
 * view.
 */
package com.zalderix.multylamp.ui.adapter;

import android.widget.ImageView;

import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.entity.Lamp;

/**
 * The icon of a lamp: lit while it is on.
 */
public class LampStatusIcons {
    public static void updateStatusIcon(ImageView icon, Lamp lamp) {
        icon.setImageResource(lamp.isOn() ? R.drawable.bg_logo_on : R.drawable.bg_logo);
    }
}
