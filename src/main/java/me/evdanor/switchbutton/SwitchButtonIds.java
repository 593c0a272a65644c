/*
 * Pairs a fixed table of six attribute ids with named index constants that each select one slot of
 * that table.
 */
package me.evdanor.switchbutton;

public final class SwitchButtonIds {
    public static final class Styleable {
        /**
         * Indices 0 through 5 below each appear exactly once and rely on these six entries keeping
         * this order.
         */
        public static final int[] SwitchButton = { 2130772297, 2130772298, 2130772299, 2130772300, 2130772301, 2130772302 };
        public static final int SwitchButton_frameDrawable = 0;
        public static final int SwitchButton_rightText = 5;
        public static final int SwitchButton_sliderDrawable = 3;
        public static final int SwitchButton_stateDrawable = 1;
        public static final int SwitchButton_stateMaskDrawable = 2;
        public static final int SwitchButton_withTextInterval = 4;
    }
}
