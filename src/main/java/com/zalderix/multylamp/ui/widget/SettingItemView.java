/*
 * A plain text view used as a settings row. Only the attribute-set constructor exists, so it can
 * be inflated from layout XML but not built from a Context alone.
 */
package com.zalderix.multylamp.ui.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * A row of the settings page, showing its text.
 */
public class SettingItemView extends AppCompatTextView {
    public SettingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
