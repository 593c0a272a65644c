/*
 * Drives the home page of MainActivity against LampRig lamps: a room gallery above an expandable
 * list of the selected room's groups and lamps. setUp stores Hall and Study and spreads three
 * lamps over them, each lamp in its own group. home builds the activity and drains the main looper
 * before any test reads a view. The tests cover opening ControlActivity for a group or a single
 * lamp, adding, renaming and deleting rooms through the gallery's dialogs, the room's switch, and
 * replacing a room's picture through a pick request followed by a crop request.
 */
package com.zalderix.multylamp.ui.fragment;

import static com.zalderix.multylamp.LampRig.clickEntry;
import static com.zalderix.multylamp.LampRig.input;
import static com.zalderix.multylamp.LampRig.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.Gallery;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.zalderix.multylamp.LampRig;
import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.core.DbHolder;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.entity.Room;
import com.zalderix.multylamp.entity.Scene;
import com.zalderix.multylamp.entity.SceneItem;
import com.zalderix.multylamp.ui.activity.ControlActivity;
import com.zalderix.multylamp.ui.activity.MainActivity;
import com.zalderix.multylamp.util.FileLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RoomsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LampRig rig;
    private ActivityController<MainActivity> main;
    private DbUtils db;
    private Room hall;
    private Room study;

    @Before
    public void setUp() throws Exception {
        // Three values, matching the three lamps that the tests reach as rig.lamp(1) to
        // rig.lamp(3).
        rig = new LampRig(0x91, 0x92, 0x93);
        db = DbHolder.getInstance().getDbUtils(app);
        hall = LampRig.room("Hall");
        study = LampRig.room("Study");
        // Lamps 1 and 2 go to Hall and lamp 3 to Study, with group ids 1 to 3 named Group 1 to
        // Group 3, so Hall shows two groups and Study shows one.
        for (int i = 0; i < 3; i++) {
            Lamp lamp = LampManager.lamps.get(i);
            lamp.setRoomId(i < 2 ? hall.getId() : study.getId());
            lamp.setOuterGroupId(i + 1);
            lamp.setOuterGroupName("Group " + (i + 1));
        }
    }

    @After
    public void tearDown() {
        // main stays null when a test never called home.
        if (main != null) main.destroy();
        rig.close();
    }

    private MainActivity home() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Idling runs the work the activity posted during setup, so the list holds the selected
        // room's groups before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return main.get();
    }

    @Test
    public void homeListsTheRoomsGroupsAndOpensControlForAGroupOrALamp() {
        MainActivity activity = home();
        ExpandableListView list = activity.findViewById(R.id.expandableListView);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        // Flat position 0 is Hall's first group; the click selects its one lamp and starts
        // ControlActivity named after the group.
        list.performItemClick(null, 0, 0);
        Intent control = shadowOf(activity).getNextStartedActivity();
        assertEquals(ControlActivity.class.getName(), control.getComponent().getClassName());
        assertEquals("Group 1", control.getStringExtra("lampName"));
        assertEquals(1, LampManager.selectedLamps.size());

        // Child 0 of group 1 is lamp 2 under Group 2; getFlatListPosition turns the packed
        // position into the list row, whichever groups are expanded.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        assertEquals("lamp2", shadowOf(activity).getNextStartedActivity().getStringExtra("lampName"));
        assertEquals(2, LampManager.selectedLamps.get(0).getLampId());

        Gallery gallery = activity.findViewById(R.id.gallery);
        // Selecting gallery position 1 switches to Study, which has one group, and the selection
        // then holds lamp 3.
        gallery.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertEquals(3, LampManager.selectedLamps.get(0).getLampId());
    }

    private void longClick(Gallery gallery, int position) {
        // Calls the gallery's long-click listener directly, passing the position as the id as
        // well.
        gallery.getOnItemLongClickListener().onItemLongClick(gallery, null, position, position);
    }

    @Test
    public void roomsAreAddedRenamedAndDeletedWhenEmpty() throws Exception {
        MainActivity activity = home();
        Gallery gallery = activity.findViewById(R.id.gallery);
        // Position 2 comes after Hall and Study and acts as the add tile; input then types the new
        // room's name.
        gallery.performItemClick(null, 2, 2);
        input("Attic");
        Room attic = db.findAll(Room.class).get(2);
        assertEquals("Attic", attic.getName());
        List<Scene> scenes = db.findAll(Selector.from(Scene.class).where("roomId", "=", attic.getId()));
        // A new room gets three default scenes.
        assertEquals(3, scenes.size());

        longClick(gallery, 2);
        // Menu entry 0 renames the room.
        clickEntry(0);
        input("Loft");
        assertEquals("Loft", db.findAll(Room.class).get(2).getName());

        // An item bound to one of Attic's scenes shows that deleting the room also deletes its
        // scenes' items.
        SceneItem item = new SceneItem();
        item.setSceneId(scenes.get(0).getSceneId());
        db.saveBindingId(item);
        longClick(gallery, 2);
        // Entry 2 deletes the room; Attic holds no lamps, so the deletion goes through.
        clickEntry(2);
        assertEquals(2, db.findAll(Room.class).size());
        assertEquals(0, db.findAll(Selector.from(Scene.class).where("roomId", "=", attic.getId())).size());
        assertEquals(0, db.findAll(SceneItem.class).size());

        // Hall holds lamps 1 and 2, so deleting it is refused with a toast and both rooms stay.
        longClick(gallery, 0);
        clickEntry(2);
        assertEquals(app.getString(R.string.MakeSureNoLampInRoom), ShadowToast.getTextOfLatestToast());
        assertEquals(2, db.findAll(Room.class).size());
    }

    @Test
    public void theSwitchTurnsTheRoomsLampsOffAndOn() throws Exception {
        MainActivity activity = home();
        // The switch acts on the shown room only: Hall's lamps 1 and 2 go off while Study's lamp 3
        // stays on, and a second press turns Hall's lamps back on. The states are polled with
        // waitFor rather than asserted at once.
        activity.findViewById(R.id.imageButton).performClick();
        waitFor(() -> !rig.lamp(1).on && !rig.lamp(2).on);
        assertTrue(rig.lamp(3).on);
        activity.findViewById(R.id.imageButton).performClick();
        waitFor(() -> rig.lamp(1).on && rig.lamp(2).on);
    }

    /** Asks the room page for a picture from the gallery, as a long press on the room does. */
    private ShadowActivity.IntentForResult pickRequest(MainActivity activity) {
        // Hall's long-press menu, entry 1 and then entry 0, leads to the gallery pick request.
        longClick(activity.findViewById(R.id.gallery), 0);
        clickEntry(1);
        clickEntry(0);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void aRoomsPictureIsReplacedByAPickedImage() throws Exception {
        MainActivity activity = home();
        ShadowActivity.IntentForResult pick = pickRequest(activity);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // A picked image that cannot be opened closes the wait and changes nothing.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(app.getCacheDir(), "gone.png"))));
        // A second pick is requested only once the progress dialog has closed.
        LampRig.waitForProgressClosed();
        pick = pickRequest(activity);

        // A real 900 by 600 PNG in the cache directory gives the second pick a file that opens.
        File image = LampRig.savePng(Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888), new File(app.getCacheDir(), "picked.png"));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // A one-slot array lets the polling lambda store the crop request it finds, since a
        // captured local must be effectively final.
        final ShadowActivity.IntentForResult[] crop = new ShadowActivity.IntentForResult[1];
        waitFor(() -> (crop[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        // The picture thread asks for the crop before its progress messages have run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.android.camera.action.CROP", crop[0].intent.getAction());
        // An OK crop result with an empty intent is enough for the room to take the new picture.
        shadowOf(activity).receiveResult(crop[0].intent, Activity.RESULT_OK, new Intent());
        // The picture is stored as pic_room_id_ followed by Hall's id in the pictures directory,
        // and Hall, the first stored room, records that path.
        String picture = FileLog.getPicturesDir(app) + "/pic_room_id_" + hall.getId();
        assertEquals(picture, db.findAll(Room.class).get(0).getPicPath());
        assertTrue(new File(picture).exists());
    }
}
