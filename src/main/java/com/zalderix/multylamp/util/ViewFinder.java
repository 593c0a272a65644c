/*
 * Calls findViewById and casts the result to whatever view type the caller assigns it to. A wrong
 * type fails at that assignment, not inside find.
 */
package com.zalderix.multylamp.util;

import android.view.View;

/**
 * Looks up a child view, typed by the caller.
 */
public class ViewFinder {
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View view, int id) {
        return (T) view.findViewById(id);
    }
}
