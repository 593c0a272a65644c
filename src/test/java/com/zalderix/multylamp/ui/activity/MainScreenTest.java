/*
 * Robolectric tests for the main screen and the lamp setup screen. They check that the drawer
 * swaps pages and titles, that a lamp found by the rig opens ConfigLampActivity only once, that
 * ConfigLampActivity creates rooms, places lamps in a room and group and stores them, and that
 * home reloads on resume. The MainActivity controller is kept in a field so that tearDown can
 * destroy it before the rig is closed and DbHolder is released, and so a test can pause and resume
 * it.
 */
package com.zalderix.multylamp.ui.activity;

import static com.zalderix.multylamp.LampRig.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Gallery;

import com.zalderix.multylamp.LampRig;
import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.core.DbHolder;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.entity.Room;
import com.zalderix.multylamp.ui.fragment.HomeFragment;
import com.zalderix.multylamp.ui.fragment.ManageFragment;
import com.zalderix.multylamp.ui.fragment.SceneFragment;
import com.zalderix.multylamp.ui.fragment.SettingFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LampRig rig;
    private ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        if (main != null) main.destroy();
        if (rig != null) rig.close();
        DbHolder.release();
    }

    private Fragment shown(MainActivity activity) {
        // Returns whichever fragment currently fills frameLayout_main, the container the drawer
        // swaps pages in.
        return activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout_main);
    }

    @Test
    public void theDrawerSwitchesPagesAndTitles() {
        // Starts from empty lamp lists, so no lamp is waiting to open the configuration screen
        // over the drawer.
        LampManager.clearLists();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        assertTrue(shown(activity) instanceof HomeFragment);
        NavigationView drawer = activity.findViewById(R.id.navigation_view);
        // The three arrays run in parallel: drawer item i must show page i under title i. Home
        // comes last so that returning to the first page is checked too.
        int[] items = {R.id.menu_Theme, R.id.menu_group, R.id.menu_lamp, R.id.menu_home};
        Class<?>[] pages = {SceneFragment.class, ManageFragment.class, SettingFragment.class, HomeFragment.class};
        String[] titles = {"Scenes", "Manage", "Settings", "Home"};
        for (int i = 0; i < items.length; i++) {
            drawer.getMenu().performIdentifierAction(items[i], 0);
            // Lets the fragment transaction commit before shown() reads the container.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(pages[i].isInstance(shown(activity)));
            assertEquals(titles[i], activity.getSupportActionBar().getTitle());
        }
    }

    @Test
    public void aNewLampOpensTheLampConfigurationOnce() throws Exception {
        rig = new LampRig(0x91);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        final Activity activity = main.get();
        final Intent[] next = new Intent[1];
        // A one-element array lets the lambda keep the intent it polled, since locals captured by
        // a lambda must be effectively final.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(ConfigLampActivity.class.getName(), next[0].getComponent().getClassName());
        Robolectric.buildActivity(ConfigLampActivity.class, next[0]).setup();
        // Ticks that ran before the host had created the screen may have asked for it too.
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        // Fifteen rounds of 100 ms real sleep plus idle (about 1.5 s) give later ticks time to ask
        // again; none may start another screen.
        for (int i = 0; i < 15; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    /**
     * The group is expanded first so that the child has a flat list position. The packed child
     * position is then turned into that flat index for performItemClick, and the looper is idled
     * after each step so dialogs and list updates have run.
     */
    private static void clickChild(ExpandableListView list, int group, int child) {
        list.expandGroup(group);
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void configLampPlacesNamesAndStoresEachNewLamp() throws Exception {
        // With no new lamp the screen opens without its power item.
        LampManager.clearLists();
        ConfigLampActivity empty = Robolectric.buildActivity(ConfigLampActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // With no new lamp the toolbar menu has no item with id 200.
        assertEquals(null, ((Toolbar) empty.findViewById(R.id.tool_bar)).getMenu().findItem(200));

        rig = new LampRig(0x91, 0x92);
        ConfigLampActivity activity = Robolectric.buildActivity(ConfigLampActivity.class).setup().get();
        ExpandableListView list = activity.findViewById(R.id.expandableListView);
        // Pressing next before a room and a group are chosen only shows a toast.
        activity.findViewById(R.id.nextStep).performClick();
        assertEquals(app.getString(R.string.RoomAndGroupBothBeChosen), ShadowToast.getTextOfLatestToast());

        // Child 0 of group 0 asks for a name, and the typed name becomes the first stored Room.
        clickChild(list, 0, 0);
        LampRig.input("Hall");
        Room hall = DbHolder.getInstance().getDbUtils(app).findAll(Room.class).get(0);
        assertEquals("Hall", hall.getName());
        // A group chosen in one room goes with it when another room is picked.
        clickChild(list, 0, 0);
        LampRig.input("Yard");
        clickChild(list, 0, 1);
        clickChild(list, 1, 2);
        clickChild(list, 0, 2);
        // The earlier toast has the same text, so it is cleared to prove that this press raises a
        // new toast.
        ShadowToast.reset();
        activity.findViewById(R.id.nextStep).performClick();
        assertEquals(app.getString(R.string.RoomAndGroupBothBeChosen), ShadowToast.getTextOfLatestToast());

        for (int lamp = 1; lamp <= 2; lamp++) {
            if (lamp == 1) {
                shadowOf(activity).clickMenuItem(200);
                // Item 200 switches the current lamp, and the test waits until the rig reports
                // lamp 1 off.
                waitFor(() -> !rig.lamp(1).on);
            } else {
                // Lamp 2 is on: the power item shows it.
                shadowOf(Looper.getMainLooper()).idle();
                MenuItem power = ((Toolbar) activity.findViewById(R.id.tool_bar)).getMenu().findItem(200);
                // The icon's source resource shows the item reflects that lamp 2 is on.
                assertEquals(R.drawable.ic_switch_on, shadowOf(power.getIcon()).getCreatedFromResId());
            }
            clickChild(list, 0, 1);
            // Room child 1 is Hall, the first room added, and group child 2 is the third group.
            // That gives lamp 2 Hall's room id and outer group 3, as checked below.
            clickChild(list, 1, 2);
            ((EditText) activity.findViewById(R.id.editText_Name)).setText("Lamp " + lamp);
            activity.findViewById(R.id.nextStep).performClick();
        }
        List<Lamp> stored = DbHolder.getInstance().getDbUtils(app).findAll(Lamp.class);
        assertEquals("Lamp 1", stored.get(0).getName());
        assertEquals("Lamp 2", stored.get(1).getName());
        assertEquals(hall.getId(), stored.get(1).getRoomId());
        assertEquals(3, stored.get(1).getOuterGroupId());
        // Storing the last new lamp finishes the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void homeShowsTheRoomsAndLampsStoredWhileAnotherScreenWasOnTop() throws Exception {
        rig = new LampRig(0x91);
        LampRig.room("Hall");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity activity = main.get();
        ExpandableListView home = activity.findViewById(R.id.expandableListView);
        // Although a room exists, home starts with no groups.
        assertEquals(0, home.getExpandableListAdapter().getGroupCount());

        ConfigLampActivity config = Robolectric.buildActivity(ConfigLampActivity.class).setup().get();
        ExpandableListView list = config.findViewById(R.id.expandableListView);
        clickChild(list, 0, 0);
        LampRig.input("Garden");
        clickChild(list, 0, 1);
        clickChild(list, 1, 0);
        ((EditText) config.findViewById(R.id.editText_Name)).setText("Desk");
        config.findViewById(R.id.nextStep).performClick();
        assertTrue(config.isFinishing());

        // Home picks up the room and lamp stored by the other screen only through this pause and
        // resume; no other refresh happens.
        main.pause().resume();
        assertEquals(3, ((Gallery) activity.findViewById(R.id.gallery)).getAdapter().getCount());
        // Home children are maps, and the stored lamp's name is under "name".
        assertEquals("Desk", ((Map<?, ?>) home.getExpandableListAdapter().getChild(0, 0)).get("name"));
    }
}
