/*
 * Robolectric tests that drive the secondary screens one at a time and check what each one stores,
 * shows or sends. The screens covered are group moving, the image colour picker, the two Wi-Fi
 * setup screens, help, night mode and feedback. Lamp traffic is observed in two ways: through the
 * LampRig lamps (rig.lamp(n)) and through the byte frames the screens broadcast, which
 * sentFrames() reads back and then clears. LampManager's static lists and the DbHolder database
 * outlive a single test, so tearDown closes any rig and releases DbHolder after every test.
 */
package com.zalderix.multylamp.ui.activity;

import static com.zalderix.multylamp.LampRig.waitFor;
import static com.zalderix.multylamp.LampRig.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalderix.multylamp.LampRig;
import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.core.DbHolder;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.util.SettingsStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirstScreensTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Stays null in tests that need no lamps, which is why tearDown checks it before closing.
     */
    private LampRig rig;

    @After
    public void tearDown() {
        if (rig != null) rig.close();
        // Runs even when no rig was built, because the night mode, feedback and Wi-Fi tests also
        // reach the database through DbHolder.
        DbHolder.release();
    }

    private static void idle() {
        // Runs only the tasks already queued on the main looper; unlike idleFor it does not move
        // the looper clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The frames sent by the screens since the last call. */
    private List<byte[]> sentFrames() {
        List<byte[]> frames = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Only send-data broadcasts count, and the frame bytes travel in the "cmd" extra.
            if ("com.zalderix.multylamp.service.ACTION_DATA_SEND".equals(intent.getAction())) frames.add(intent.getByteArrayExtra("cmd"));
        }
        // Clearing the recorded broadcasts means each call returns only frames sent since the
        // previous call, so a bare sentFrames() call is used to discard earlier traffic.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        return frames;
    }

    @Test
    public void moveGroupStoresTheLampInTheTappedGroup() throws Exception {
        rig = new LampRig(0x91);
        Lamp lamp = LampManager.lamps.get(0);
        lamp.setRoomId(1);
        Intent intent = new Intent(app, MoveGroupActivity.class).putExtra("lampId", 1).putExtra("mac", lamp.getMac());
        MoveGroupActivity activity = Robolectric.buildActivity(MoveGroupActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.roomList);
        // Adapter positions start at zero, so row 2 is the third group, labelled "Group 3".
        assertEquals("Group 3", ((TextView) list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.name)).getText().toString());
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // Reads the lamp back from the database rather than from LampManager, which proves the tap
        // persisted the choice.
        Lamp stored = DbHolder.getInstance().getDbUtils(app).findAll(Lamp.class).get(0);
        assertEquals(3, stored.getOuterGroupId());
        assertEquals("Group 3", stored.getOuterGroupName());

        // A second, fresh screen checks the other exit: the toolbar home item finishes with
        // RESULT_CANCELED.
        activity = Robolectric.buildActivity(MoveGroupActivity.class, intent).setup().get();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void imageSliderSendsThePickedColourToEachSelectedLamp() throws Exception {
        rig = new LampRig(0x92, 0x92);
        ImageSliderActivity activity = Robolectric.buildActivity(ImageSliderActivity.class).setup().get();
        android.view.View panel = activity.findViewById(R.id.image_slide_panel);
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at the panel centre is enough to pick a colour; no move or up event
        // is sent.
        panel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, panel.getWidth() / 2f, panel.getHeight() / 2f, 0));
        // The first picture is scene_romantic, one colour.
        waitFor(() -> rig.lamp(1).r == 200 && rig.lamp(2).r == 200);
        // Blue is checked on the second lamp as well, so the whole colour reached each selected
        // lamp, not just the red channel.
        assertEquals(120, rig.lamp(2).b);

        activity.onColorSelected(0, 0, 0);
        idle();
        // After a pick of black, no frame may carry 161 in byte 3 together with 0 in byte 5.
        assertEquals(0, sentFrames().stream().filter(f -> f[3] == (byte) 161 && f[5] == 0).count());
    }

    @Test
    public void configWifiRefusesAShortPasswordAndSendsAGoodOne() {
        wifi("Home");
        Intent intent = new Intent(app, ConfigWifiActivity.class).putExtra("ip", "10.10.100.254");
        ConfigWifiActivity activity = Robolectric.buildActivity(ConfigWifiActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.lv_bleList);
        // The list follows the scan results that come once Wi-Fi is on.
        wifi("Home", "Garden 花园");
        // The list refreshes on the scan-results broadcast, and the idle() after it lets that
        // refresh run.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The non-ASCII name is there to check that the frame sent later encodes the SSID as
        // UTF-8.
        assertEquals("Garden 花园", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_devName)).getText().toString());
        sentFrames();
        list.performItemClick(null, 0, 0);
        // Five characters is under the 8-character minimum, so the screen shows a toast, sends
        // nothing and stays open.
        LampRig.input("12345");
        assertEquals("password shouldn't be less than 8 or more than 30", ShadowToast.getTextOfLatestToast());
        assertTrue(sentFrames().isEmpty());
        assertFalse(activity.isFinishing());

        list.performItemClick(null, 0, 0);
        LampRig.input("secret123");
        // Frame layout: byte 3 is 0xf1 and byte 5 is the SSID length in bytes, with the SSID
        // starting at byte 6. The next byte is the password length, followed by the password
        // itself. For "Garden 花园" the UTF-8 form is 7 + 2×3 = 13 bytes, so frame[5] = 13 and
        // frame[19] = 9, and "secret123" fills bytes 20 to 28. Lengths are read as signed Java
        // bytes, so this reading holds only up to 127.
        byte[] frame = sentFrames().get(0);
        assertEquals((byte) 0xf1, frame[3]);
        assertEquals("Garden 花园", new String(frame, 6, frame[5], java.nio.charset.StandardCharsets.UTF_8));
        assertEquals("secret123", new String(frame, 7 + frame[5], frame[6 + frame[5]]));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void configingWifiJoinsEachLampNetworkAndSendsTheUsersNetwork() throws Exception {
        WifiManager wifi = wifi("Home");
        Intent intent = new Intent(app, ConfigingWifiActivity.class).putExtra("userWifiName", "Home")
                .putExtra("userWifiPassword", "password1").putStringArrayListExtra("deviceWifiNameList", new ArrayList<>(Arrays.asList("WSL_1", "WSL_2")));
        Robolectric.buildActivity(ConfigingWifiActivity.class, intent).setup();
        // Advancing the looper clock by two seconds lets the screen make its first switch, to the
        // first lamp network.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // WifiConfiguration keeps SSIDs inside double quotes, hence the escaped quotes in the
        // expected value.
        assertEquals("\"WSL_1\"", lastJoined(wifi));

        Lamp lamp = new Lamp();
        lamp.setIp("10.10.100.254");
        // A lamp with an IP is added to newLamps so the system-state broadcast below finds a lamp
        // to send the user's network to.
        LampManager.newLamps.add(lamp);
        sentFrames();
        app.sendBroadcast(new Intent("com.zalderix.multylamp.service.ACTION_GET_SYSTEM_STATE"));
        idle();
        byte[] frame = sentFrames().get(0);
        // Same layout as the frame checked in the configWifi test: SSID length in byte 5, then the
        // SSID, then the password length and the password.
        assertEquals("Home", new String(frame, 6, frame[5]));
        assertEquals("password1", new String(frame, 7 + frame[5], frame[6 + frame[5]]));
        // The screen holds back a switch within a second (of wall time) of the last one.
        Thread.sleep(1100);
        // With more than a second of wall time gone, the next two looper seconds let the screen
        // switch to the second lamp network.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("\"WSL_2\"", lastJoined(wifi));
    }

    @Test
    public void configingWifiWithNoLampNetworkOrLeftEarlyJoinsNone() {
        WifiManager wifi = wifi("Home");
        Intent intent = new Intent(app, ConfigingWifiActivity.class).putExtra("userWifiName", "Home").putExtra("userWifiPassword", "password1");
        // Without a deviceWifiNameList extra there is nothing to join, and the screen finishes
        // during setup.
        assertTrue(Robolectric.buildActivity(ConfigingWifiActivity.class, intent).setup().get().isFinishing());
        intent.putStringArrayListExtra("deviceWifiNameList", new ArrayList<>(Arrays.asList("WSL_1")));
        // The screen is destroyed right after setup, so the two seconds of looper time below must
        // not lead to any network being added.
        Robolectric.buildActivity(ConfigingWifiActivity.class, intent).setup().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
    }

    /**
     * Returns the quoted SSID of the configured network whose id matches the last one enabled, or
     * null if none matches.
     */
    private static String lastJoined(WifiManager wifi) {
        int id = shadowOf(wifi).getLastEnabledNetwork().first;
        for (android.net.wifi.WifiConfiguration config : wifi.getConfiguredNetworks()) if (config.networkId == id) return config.SSID;
        return null;
    }

    @Test
    public void commonProblemsShowTheQuestionsAndOpenAnAnswer() {
        CommonProblemsActivity activity = Robolectric.buildActivity(CommonProblemsActivity.class).setup().get();
        ExpandableListView list = activity.findViewById(R.id.expandableListView);
        String[] answers = app.getResources().getStringArray(R.array.answers);
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        // Position 0 is the first question; clicking it expands group 0, and that group's child 0
        // holds its answer.
        list.performItemClick(null, 0, 0);
        assertTrue(list.isGroupExpanded(0));
        TextView answer = (TextView) list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        assertEquals(answers[0], answer.getText().toString());
    }

    @Test
    public void nightModeStoresItsTwoSettings() {
        NightModeActivity activity = Robolectric.buildActivity(NightModeActivity.class).setup().get();
        ((CheckBox) activity.findViewById(R.id.nightModeAuto)).performClick();
        assertTrue(SettingsStore.getBoolean(app, "nightMode_AutoSet"));
        ((CheckBox) activity.findViewById(R.id.nightModeOn)).performClick();
        assertTrue(SettingsStore.getBoolean(app, "nightMode"));
        ((CheckBox) activity.findViewById(R.id.nightModeAuto)).performClick();
        assertEquals(false, SettingsStore.getBoolean(app, "nightMode_AutoSet"));
    }

    @Test
    public void feedbackRefusesEmptyTextAndOtherwiseWritesAnEmail() {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        activity.findViewById(R.id.btnOK).performClick();
        // With empty text nothing is started and only the FeedbackEmpty toast appears.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(app.getString(R.string.FeedbackEmpty), ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.editText1)).setText("Lovely lamps");
        activity.findViewById(R.id.btnOK).performClick();
        // The started intent wraps the ACTION_SEND email in EXTRA_INTENT, in the way a chooser
        // intent does.
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("Lovely lamps", email.getStringExtra(Intent.EXTRA_TEXT));
    }
}
