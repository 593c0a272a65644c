/*
 * Builds a themed, titled 24-hour TimePickerDialog whose initial hour and minute come from an
 * optional Calendar.
 */
package com.zalderix.multylamp.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;

import java.util.Calendar;

/**
 * Builds the dialogs that pick a time.
 */
public class DialogFactory {
    /**
     * A 24-hour time picker showing time, or now when time is null.
     */
    public static Dialog createDialog(Activity activity, int theme, String title, TimePickerDialog.OnTimeSetListener listener, Calendar time) {
        if (time == null) time = Calendar.getInstance();
        // Only the hour of day and the minute are read; the date part of time is ignored.
        TimePickerDialog dialog = new TimePickerDialog(activity, theme, listener, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), true);
        dialog.setTitle(title);
        return dialog;
    }
}
