/*
 * Drives ControlActivity under Robolectric against a LampRig whose lamps record the values they
 * are sent. It checks that the pager's pages and titles follow the selected lamp's type, and that
 * the brightness ring, white bar, power controls and colour picker reach every lamp. The static
 * helpers control, frames, page, touch and clickButton are shared with ModesTest and TimerTest.
 * control opens the activity and steps to a page, frames moves the paused test clock so views
 * draw, and touch and clickButton idle the main looper so posted work runs. Tests that make a rig
 * rely on tearDown to close it.
 */
package com.zalderix.multylamp.control;

import static com.zalderix.multylamp.LampRig.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.MyApplication;
import com.music.MusicTest;
import com.music.service.MusicPlayService;
import com.zalderix.multylamp.LampRig;
import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.ui.activity.ControlActivity;
import com.zalderix.multylamp.ui.fragment.RGBColorFragment;
import com.zalderix.multylamp.ui.fragment.SingleColorFragment2;
import com.zalderix.multylamp.ui.widget.CircularSeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

import standin.LampController;

@RunWith(RobolectricTestRunner.class)
public class ControlTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Left null by the test that fills LampManager directly, so tearDown closes it only when set.
     */
    private LampRig rig;

    /**
     * The page hint's endless animation would draw frame after frame while the test clock stands
     * still: frames are drawn only as the clock moves.
     */
    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() {
        if (rig != null) rig.close();
    }

    /** ControlActivity for the stand-in's lamps of these types, on page. */
    public static ControlActivity control(int page) {
        // The lampName extra becomes the action bar title, as the first test checks.
        ControlActivity activity = Robolectric.buildActivity(ControlActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ControlActivity.class).putExtra("lampName", "Desk")).setup().get();
        frames();
        // Steps one page at a time with frames in between rather than jumping, so each page on the
        // way gets its view made; page 0 takes no step.
        for (int i = 1; i <= page; i++) {
            ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(i);
            frames();
        }
        return activity;
    }

    /** Lets a few frames draw and lay out the screen. */
    public static void frames() {
        // 100 ms on the main looper's clock; with the Choreographer paused, moving this clock is
        // what lets frames run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The view of the page of this class. */
    public static View page(ControlActivity activity, Class<?> type) {
        // Matches the exact class, not subclasses, and returns null when no such fragment is
        // attached, so a caller chaining findViewById would fail with a NullPointerException.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getClass() == type) return fragment.getView();
        }
        return null;
    }

    public static void touch(View view, float x, float y) {
        // Down and up at the same point 10 ms apart make a tap, not a drag; idling afterwards runs
        // what the click posted.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void thePagesFollowTheFirstLampsTypeAndTheTitleThePage() {
        // Rows are indexed by type minus 0x90, so 0x90 reads the first row and 0x94 the last.
        String[][] titles = {{"Light", "Settings"}, {"Photo", "Light", "Settings"}, {"Photo", "RGB", "Settings"},
                {"Photo", "RGB", "White", "Settings"}, {"Control", "Scene", "Control", "Settings"}};
        for (int type = 0x90; type <= 0x94; type++) {
            // Each pass starts from a single selected lamp of the current type, with no rig.
            LampManager.clearLists();
            Lamp lamp = new Lamp();
            lamp.setType(type);
            lamp.setHasMusic(type == 0x91);
            LampManager.selectedLamps.add(lamp);
            ControlActivity activity = control(0);
            assertEquals("Desk", activity.getSupportActionBar().getTitle());
            ViewPager pager = activity.findViewById(R.id.view_pager);
            String[] expected = titles[type - 0x90];
            // Only type 0x91 is given music here, which adds a Music page before Settings.
            if (type == 0x91) expected = new String[]{"Photo", "Light", "Music", "Settings"};
            String[] shown = new String[pager.getAdapter().getCount()];
            for (int i = 0; i < shown.length; i++) shown[i] = pager.getAdapter().getPageTitle(i).toString();
            assertEquals(Arrays.asList(expected), Arrays.asList(shown));
            // A page reached in one jump is shown before its view is made.
            pager.setCurrentItem(shown.length - 2);
            pager.setCurrentItem(shown.length - 1);
            // The action bar title follows the current page's title once it leaves the first page.
            assertEquals("Settings", activity.getSupportActionBar().getTitle());
            assertEquals(shown.length == 1 ? View.GONE : View.VISIBLE, activity.findViewById(R.id.image_alert).getVisibility());
            // Back finishes the activity rather than stepping back a page.
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void theRingSetsBrightnessAskingFirstWhileMusicPlays() throws Exception {
        // Two lamps of type 0x91, which have music, so a brightness change on the ring can ask
        // first.
        rig = new LampRig(0x91, 0x91);
        ControlActivity activity = control(1);
        CircularSeekBar ring = activity.findViewById(R.id.doubleColorView);
        // Left of the centre is 45 of the ring's 270 degrees: 33 of 200; right of it 225: 166.
        touch(ring, 0, ring.getHeight() / 2f);
        waitFor(() -> rig.lamp(1).lightnessD == 33 && rig.lamp(2).lightnessD == 33);
        // The label's 16 agrees with 33 of 200 as a percentage with the fraction dropped (16.5).
        assertEquals("16", ((TextView) activity.findViewById(R.id.progressText)).getText().toString());

        MusicPlayService player = ((MyApplication) app).getPlayService();
        player.setPlayList(MusicTest.addSongs(app, "Alpha"));
        player.playAt(0);
        // With a song playing, the right-hand touch opens a dialog instead of sending at once.
        touch(ring, ring.getWidth() - 1, ring.getHeight() / 2f);
        clickButton("Cancel");
        // Cancel leaves the ring at its earlier value and the music playing.
        assertEquals(33f, ring.getProgress(), 0f);
        assertTrue(player.isPlaying());
        touch(ring, ring.getWidth() - 1, ring.getHeight() / 2f);
        // OK stops the music and then sends the new value, which lamp 2 must receive.
        clickButton("OK");
        assertFalse(player.isPlaying());
        waitFor(() -> rig.lamp(2).lightnessD == 166);
    }

    /** Presses the button of the message dialog shown last that has this text. */
    public static void clickButton(String text) {
        // Searches the latest dialog's whole view tree; if no button has the text, the next line
        // throws a NullPointerException.
        View button = findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View findText(View view, String text) {
        if (view instanceof android.widget.Button && ((TextView) view).getText().toString().equals(text)) return view;
        // The loop runs only for a ViewGroup, so a leaf that isn't the button ends that branch;
        // the first match in depth-first order wins.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            View found = findText(((android.view.ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void theLogoAndTheMenuSwitchPowerAndTheWhiteBarSetsTheWhite() throws Exception {
        rig = new LampRig(0x91, 0x91);
        ControlActivity activity = control(1);
        // The logo switches both lamps off.
        activity.findViewById(R.id.imageView6).performClick();
        waitFor(() -> !rig.lamp(1).on && !rig.lamp(2).on);
        // Set to -1 so the wait below passes only once the menu item sends lightnessD afresh,
        // equal to the first stored lamp's value.
        rig.lamp(1).lightnessD = -1;
        shadowOf(activity).clickMenuItem(200);
        waitFor(() -> rig.lamp(1).on && rig.lamp(1).lightnessD == LampManager.lamps.get(0).getLightness_d());

        SeekBar white = activity.findViewById(R.id.seekBar_lightness_d);
        white.setProgress(200);
        // The test calls the stop-tracking method by hand, because setProgress from code doesn't
        // call it.
        shadowOf(white).getOnSeekBarChangeListener().onStopTrackingTouch(white);
        waitFor(() -> rig.lamp(2).white == 200 && rig.lamp(2).state == 1);
    }

    @Test
    public void singleColourAndRgbPagesSetBrightnessPowerAndColour() throws Exception {
        rig = new LampRig(0x93, 0x93);
        // For type 0x93, page 2 is the White page, whose fragment is SingleColorFragment2.
        ControlActivity activity = control(2);
        SeekBar brightness = page(activity, SingleColorFragment2.class).findViewById(R.id.bar_lightness);
        brightness.setProgress(180);
        shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness);
        waitFor(() -> rig.lamp(1).lightness == 180 && rig.lamp(2).lightness == 180);
        shadowOf(activity).clickMenuItem(200);
        waitFor(() -> !rig.lamp(1).on && !rig.lamp(2).on);

        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        frames();
        FrameLayout picker = page(activity, RGBColorFragment.class).findViewById(R.id.parent);
        View colours = picker.getChildAt(0);
        // The colour view is the picker's first child; a touch near its top centre must give lamp
        // 2 red 220 with green and blue at 60.
        touch(colours, colours.getWidth() / 2f, 10);
        LampController.Lamp lamp = rig.lamp(2);
        waitFor(() -> lamp.r == 220 && lamp.g == 60 && lamp.b == 60 && lamp.state == 0);
    }
}
