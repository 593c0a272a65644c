/*
 * Checks the timer switches on ControlActivity's page 2 against two 0x91 lamps, with the first
 * stored lamp given product type 1. A touch on a switch's label opens a time picker, and the
 * chosen time is sent to both lamps. A touch on its track switches the timer off or on without a
 * dialog. Each rig lamp keeps the values it was sent in a timers map keyed by number, and the
 * tests read that map and clear it between steps.
 */
package com.zalderix.multylamp.control;

import static com.zalderix.multylamp.LampRig.waitFor;
import static com.zalderix.multylamp.control.ControlTest.control;
import static com.zalderix.multylamp.control.ControlTest.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CompoundButton;

import com.zalderix.multylamp.LampRig;
import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.ui.activity.ControlActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {
    private LampRig rig;
    private ControlActivity activity;

    @Before
    public void setUp() throws Exception {
        ShadowChoreographer.setPaused(true);
        rig = new LampRig(0x91, 0x91);
        LampManager.lamps.get(0).setProductType(1);
        activity = control(2);
    }

    @After
    public void tearDown() {
        rig.close();
    }

    /** Seconds from now until 07:30, the next time it comes. */
    private static long secondsUntilHalfPastSeven() {
        Calendar now = Calendar.getInstance();
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, 7);
        time.set(Calendar.MINUTE, 30);
        time.set(Calendar.SECOND, 0);
        long during = (time.getTimeInMillis() - now.getTimeInMillis()) / 1000;
        // When 07:30 has already passed today, the wait runs to tomorrow: at 08:00 the raw -1800
        // becomes 84600.
        return during < 0 ? during + 24 * 3600 : during;
    }

    /** A touch on the switch's track, at its right end, or on its label, at its left. */
    private static void touchTrack(CompoundButton button, boolean track) {
        // 5 pixels in from the right or the left edge.
        touch(button, track ? button.getWidth() - 5 : 5, button.getHeight() / 2f);
    }

    /** Lets the frames sent so far reach the stand-in. */
    private static void settle() throws Exception {
        // Sleeps in real time, because the frames travel on other threads; idling then runs what
        // those threads posted back.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachTimerSendsItsTimeForTheProductTypeKeepsItOnCancelAndItsTrackSwitchesIt() throws Exception {
        // Each row holds the switch id, the number its time is sent under, and the number its
        // switching off is sent under.
        int[][] switches = {{R.id.switch_main_1, 177, 178}, {R.id.switch_main_2, 179, 180}, {R.id.switch_main_3, 211, 212},
                {R.id.switch_main_5, 185, 186}};
        for (final int[] timer : switches) {
            CompoundButton button = activity.findViewById(timer[0]);
            touchTrack(button, false);
            TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateTime(7, 30);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> rig.lamp(2).timers.containsKey(timer[1]) && rig.lamp(1).timers.get(timer[1])[0] == 7);
            assertTrue(button.isChecked());
            // Rig lamp 1 is sent the clock time as hour, minute and 0, while lamp 2 is sent the
            // seconds left.
            assertArrayEquals(new int[]{7, 30, 0}, rig.lamp(1).timers.get(timer[1]));
            int[] seconds = rig.lamp(2).timers.get(timer[1]);
            // The seconds arrive as three bytes, high first, so 3600 arrives as 0, 14, 16; the 2
            // seconds of leeway cover the clock moving.
            assertEquals(secondsUntilHalfPastSeven(), seconds[0] * 65536 + seconds[1] * 256 + seconds[2], 2);

            touchTrack(button, false);
            // Cancelling the picker leaves the switch on.
            ShadowDialog.getLatestDialog().cancel();
            settle();
            assertTrue(button.isChecked());

            // Cleared so the waits see only what the track touches send.
            rig.lamp(1).timers.clear();
            rig.lamp(2).timers.clear();
            // Track touches toggle without a dialog: off sends the second number, and on resends
            // the first with the same 07:30.
            touchTrack(button, true);
            assertFalse(button.isChecked());
            waitFor(() -> rig.lamp(1).timers.containsKey(timer[2]) && rig.lamp(2).timers.containsKey(timer[2]));
            touchTrack(button, true);
            assertTrue(button.isChecked());
            waitFor(() -> rig.lamp(1).timers.containsKey(timer[1]) && rig.lamp(2).timers.containsKey(timer[1]));
            assertArrayEquals(new int[]{7, 30, 0}, rig.lamp(1).timers.get(timer[1]));
        }
        // The second stored lamp keeps the chosen time as text.
        assertEquals("07:30", LampManager.lamps.get(1).getNatureWakeTime());
    }

    @Test
    public void delayOffsTrackStartsItForEachLampsTypeCancelsItAndItExpiresWithoutACommand() throws Exception {
        CompoundButton delayOff = activity.findViewById(R.id.switch_main_4);
        Lamp lamp = LampManager.lamps.get(1);
        // The track starts a delay-off that ends 180 seconds from now.
        touchTrack(delayOff, true);
        waitFor(() -> rig.lamp(1).timers.containsKey(183) && rig.lamp(2).timers.containsKey(183));
        assertTrue(delayOff.isChecked());
        assertEquals(180, (lamp.getDelayOFFTime() - System.currentTimeMillis()) / 1000, 2);
        int[] seconds = rig.lamp(2).timers.get(183);
        // Lamp 2 gets the 180 seconds as three bytes, while lamp 1 gets the end time, with its
        // minute at index 1.
        assertEquals(180, seconds[0] * 65536 + seconds[1] * 256 + seconds[2], 2);
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(lamp.getDelayOFFTime());
        assertEquals(end.get(Calendar.MINUTE), rig.lamp(1).timers.get(183)[1]);

        touchTrack(delayOff, true);
        assertFalse(delayOff.isChecked());
        waitFor(() -> rig.lamp(1).timers.containsKey(184) && rig.lamp(2).timers.containsKey(184));

        // Restarts the timer, then moves every lamp's end 1 second into the past so the switch
        // expires on its own.
        touchTrack(delayOff, true);
        settle();
        rig.lamp(1).timers.clear();
        for (Lamp each : LampManager.lamps) each.setDelayOFFTime(System.currentTimeMillis() - 1000);
        waitFor(() -> !delayOff.isChecked());
        settle();
        // Expiry unchecks the switch but sends lamp 1 no 184.
        assertFalse(rig.lamp(1).timers.containsKey(184));
    }

    @Test
    public void thePowerItemSwitchesEveryLampTheSameWay() throws Exception {
        // Menu item 200 switches every lamp off here, the stored lamp included.
        shadowOf(activity).clickMenuItem(200);
        waitFor(() -> !rig.lamp(1).on && !rig.lamp(2).on);
        assertFalse(LampManager.lamps.get(1).isOn());
    }
}
