/*
 * Pairs a fixed table of eight attribute ids with named index constants that each select one slot
 * of that table.
 */
package com.meldebex.attrs;

public final class MeldeBexIds {
    public static final class Styleable {
        /**
         * The constants below cover slots 0 through 7 once each, so reordering this array changes
         * what every one of them selects.
         */
        public static final int[] MeldeBex = { 2130772283, 2130772284, 2130772285, 2130772286, 2130772287, 2130772288, 2130772289, 2130772290 };
        public static final int MeldeBex_endColor = 4;
        public static final int MeldeBex_inactiveColor = 5;
        public static final int MeldeBex_max = 1;
        public static final int MeldeBex_min = 0;
        public static final int MeldeBex_progress = 2;
        public static final int MeldeBex_ringBias = 6;
        public static final int MeldeBex_sectionRatio = 7;
        public static final int MeldeBex_startColor = 3;
    }
}
