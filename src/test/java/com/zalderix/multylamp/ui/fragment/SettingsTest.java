/*
 * Drives the pages reached from MainActivity's navigation drawer against two LampRig lamps. setUp
 * stores Hall and Study, puts both lamps in Hall under Group 1, saves them to the database and
 * builds the activity. page() fires a drawer item and then drains the main looper. The tests move
 * a lamp to another group and room, list, delete and search lamps in device management, open each
 * settings screen, reset all data and rebuild it on the next launch, and use the exit dialog to
 * close every lamp or move to the background.
 */
package com.zalderix.multylamp.ui.fragment;

import static com.zalderix.multylamp.LampRig.clickEntry;
import static com.zalderix.multylamp.LampRig.waitFor;
import static com.zalderix.multylamp.LampRig.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.DbUtils;
import com.zalderix.multylamp.LampRig;
import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.core.DbHolder;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.entity.Room;
import com.zalderix.multylamp.service.SaveDataService;
import com.zalderix.multylamp.service.WifiService;
import com.zalderix.multylamp.ui.activity.AboutActivity;
import com.zalderix.multylamp.ui.activity.CommonProblemsActivity;
import com.zalderix.multylamp.ui.activity.DeviceManageActivity;
import com.zalderix.multylamp.ui.activity.FeedbackActivity;
import com.zalderix.multylamp.ui.activity.HelpActivity;
import com.zalderix.multylamp.ui.activity.InputWifiActivity;
import com.zalderix.multylamp.ui.activity.MainActivity;
import com.zalderix.multylamp.ui.activity.MoveGroupActivity;
import com.zalderix.multylamp.ui.activity.NightModeActivity;
import com.zalderix.multylamp.ui.activity.SplashActivity;
import com.zalderix.multylamp.ui.dialog.ExitDialog;
import com.zalderix.multylamp.util.SettingsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LampRig rig;
    private ActivityController<MainActivity> main;
    private DbUtils db;
    private Room hall;

    @Before
    public void setUp() throws Exception {
        // Two values, matching the lamps reached as rig.lamp(1) and rig.lamp(2).
        rig = new LampRig(0x91, 0x92);
        db = DbHolder.getInstance().getDbUtils(app);
        hall = LampRig.room("Hall");
        // Study is stored right after Hall, which the move test relies on when it expects Hall's
        // id plus one.
        LampRig.room("Study");
        for (Lamp lamp : LampManager.lamps) {
            lamp.setRoomId(hall.getId());
            lamp.setOuterGroupId(1);
            lamp.setOuterGroupName("Group 1");
        }
        // Persisting the lamps gives the database the two Lamp rows that later checks count and
        // read.
        LampManager.saveLamps(app);
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        main.destroy();
        rig.close();
    }

    /**
     * Runs the drawer item's action through performIdentifierAction, as a tap would, then idles so
     * the new page is built.
     */
    private void page(int item) {
        ((NavigationView) main.get().findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String place(ListView list, int row) {
        // A row's second text line reads the room name, a slash and the group name.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(android.R.id.text2)).getText().toString();
    }

    @Test
    public void aLampIsMovedToAnotherGroupAndAnotherRoom() throws Exception {
        page(R.id.menu_group);
        MainActivity activity = main.get();
        // The group page's fragment root is the ListView itself.
        ListView list = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout_main).getView();
        assertEquals("Hall / Group 1", place(list, 0));

        list.performItemClick(null, 0, 0);
        // Entry 0 moves the lamp to another group through MoveGroupActivity, started for a result.
        clickEntry(0);
        ShadowActivity.IntentForResult move = shadowOf(activity).getNextStartedActivityForResult();
        // The mover is built from the very intent the page sent, and position 3 in its list picks
        // Group 4.
        MoveGroupActivity mover = Robolectric.buildActivity(MoveGroupActivity.class, move.intent).setup().get();
        ((RecyclerView) mover.findViewById(R.id.roomList)).findViewHolderForAdapterPosition(3).itemView.performClick();
        // Only the mover's result code is handed back, with no data.
        shadowOf(activity).receiveResult(move.intent, shadowOf(mover).getResultCode(), null);
        assertEquals("Hall / Group 4", place(list, 0));

        list.performItemClick(null, 0, 0);
        // Entry 1 opens a room choice dialog whose title is shown.
        clickEntry(1);
        TextView title = ShadowDialog.getLatestDialog().findViewById(android.R.id.title);
        assertTrue(title.isShown());
        assertEquals(app.getString(R.string.ChooseRoom), title.getText().toString());
        RecyclerView rooms = LampRig.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class);
        // Position 1 is Study; the choice updates the row and the stored lamp, which keeps Group
        // 4.
        rooms.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("Study / Group 4", place(list, 0));
        Lamp stored = db.findAll(Lamp.class).get(0);
        assertEquals(4, stored.getOuterGroupId());
        assertEquals(hall.getId() + 1, stored.getRoomId());
    }

    private DeviceManageActivity deviceManage() {
        page(R.id.menu_lamp);
        // deviceManage on the lamp page starts DeviceManageActivity, which is then built from that
        // intent.
        main.get().findViewById(R.id.deviceManage).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        return Robolectric.buildActivity(DeviceManageActivity.class, intent).setup().get();
    }

    @Test
    public void deviceManagementListsDeletesAndSearchesLamps() throws Exception {
        // With lamp 2 marked disconnected, its row shows imageView3, while the connected lamp 1
        // hides it.
        LampManager.lamps.get(1).setConnected(false);
        DeviceManageActivity activity = deviceManage();
        ListView list = activity.findViewById(R.id.listView);
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("lamp1", ((TextView) first.findViewById(R.id.name)).getText().toString());
        assertEquals(View.INVISIBLE, first.findViewById(R.id.imageView3).getVisibility());
        View second = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, second.findViewById(R.id.imageView3).getVisibility());

        // imageView4 deletes lamp 2 from both the list and the database.
        second.findViewById(R.id.imageView4).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, db.findAll(Lamp.class).size());

        // With WSL_1 passed to the rig's Wi-Fi setup, the search starts InputWifiActivity to
        // configure lamps, finishes the main activity and empties the lamp list.
        wifi("Home", "WSL_1");
        activity.findViewById(R.id.btnSearch).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(InputWifiActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("needConfigLamp", false));
        assertTrue(main.get().isFinishing());
        assertTrue(LampManager.lamps.isEmpty());
    }

    @Test
    public void deviceManagementSearchWithoutALampNetworkSaysSo() {
        // Without that network name, the search only shows NoLampNeedConfig.
        wifi("Home", "Garden");
        deviceManage().findViewById(R.id.btnSearch).performClick();
        assertEquals(app.getString(R.string.NoLampNeedConfig), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachSettingOpensItsScreenAndHardwareUpdateSaysItIsNewest() {
        page(R.id.menu_lamp);
        MainActivity activity = main.get();
        // Item ids and expected screens are paired by index.
        int[] items = {R.id.deviceManage, R.id.nightMode, R.id.help1, R.id.commonProblems, R.id.feedback, R.id.about};
        Class<?>[] screens = {DeviceManageActivity.class, NightModeActivity.class, HelpActivity.class, CommonProblemsActivity.class,
                FeedbackActivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            activity.findViewById(items[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        // Hardware update shows a message dialog reading HardwareIsNewest, with no OK and Cancel
        // row.
        activity.findViewById(R.id.updateHardware).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.HardwareIsNewest), ((TextView) dialog.findViewById(R.id.content)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.layout_OKAndCancel).getVisibility());
    }

    private Set<String> stoppedServices() {
        Set<String> stopped = new HashSet<>();
        // Drains Robolectric's queue of stopped services into a set of class names.
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) stopped.add(intent.getComponent().getClassName());
        return stopped;
    }

    @Test
    public void dataResetClearsTheSettingsStopsTheServicesAndTheNextLaunchRebuilds() throws Exception {
        // A non-zero dbVersion makes the reset's return to 0 visible.
        SettingsStore.save(app, "dbVersion", 128);
        page(R.id.menu_lamp);
        main.get().findViewById(R.id.dataReset).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.content);
        assertEquals("Reset all data? Rooms, scenes and lamps will be deleted", content.getText().toString());
        // Wide enough for a few words a line (it was 48 px beside the 48 dp image).
        assertTrue(content.getWidth() > 200);
        // OK clears the settings, stops WifiService and finishes the main activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        assertEquals(0, SettingsStore.getInt(app, "dbVersion", 0));
        assertTrue(stoppedServices().contains(WifiService.class.getName()));
        assertTrue(main.get().isFinishing());

        // The first splash launch starts another activity. Relaunching splash with that intent and
        // waiting for its next start leaves four rooms stored, not the two from setUp.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent intro = shadowOf(splash).getNextStartedActivity();
        splash = Robolectric.buildActivity(SplashActivity.class, intro).setup().get();
        // An effectively final copy for the lambda.
        final Activity second = splash;
        waitFor(() -> shadowOf(second).getNextStartedActivity() != null);
        assertEquals(4, DbHolder.getInstance().getDbUtils(app).findAll(Room.class).size());
    }

    private ExitDialog exitDialog() {
        // Back opens the exit dialog.
        main.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        return (ExitDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void exitWithCloseAllSwitchesEveryLampOffAndStopsTheServices() throws Exception {
        // A checked close-all box makes exit turn every lamp off and store closeAllLamps.
        ExitDialog dialog = exitDialog();
        ((CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(true);
        dialog.findViewById(R.id.exit).performClick();
        waitFor(() -> !rig.lamp(1).on && !rig.lamp(2).on);
        assertTrue(SettingsStore.getBoolean(app, "closeAllLamps"));
        // The activity finishes only after the main looper runs one more second, and then
        // WifiService and SaveDataService are stopped.
        assertFalse(main.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(main.get().isFinishing());
        Set<String> stopped = stoppedServices();
        assertTrue(stopped.contains(WifiService.class.getName()));
        assertTrue(stopped.contains(SaveDataService.class.getName()));
    }

    @Test
    public void backgroundMovesTheTaskBackAndSavesTheLamps() throws Exception {
        // The new name exists only in memory until the background button saves the lamps; the
        // activity then moves its task back without finishing.
        LampManager.lamps.get(0).setName("Desk");
        exitDialog().findViewById(R.id.background).performClick();
        assertEquals("Desk", db.findAll(Lamp.class).get(0).getName());
        assertFalse(main.get().isFinishing());
        assertTrue(shadowOf(main.get()).isTaskMovedToBack());
    }
}
