/*
 * An indeterminate progress bar created in code, which spins without any progress value to track.
 */
package com.zalderix.multylamp.ui.widget;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * A spinning sign that something is loading.
 */
public class LoadingWidget extends ProgressBar {
    public LoadingWidget(Context context) {
        super(context);
        setIndeterminate(true);
    }
}
