/*
 * Exercises the scene grid that MainActivity shows in its scene fragment, and the
 * SceneEditActivity that builds scenes, against four LampRig lamps all in Hall. setUp stores Hall
 * with its default scenes and marks the operation guide as seen. scenes() opens the fragment and
 * then settles, because the grid's rows arrive from a loader thread through the main looper. The
 * tests apply a scene with per-lamp items and a default scene, use the long-press menu to rename,
 * edit, delete and re-picture a scene, show the guide once, and place lamp markers by dragging
 * before saving a new scene.
 */
package com.zalderix.multylamp.ui.fragment;

import static com.zalderix.multylamp.LampRig.clickEntry;
import static com.zalderix.multylamp.LampRig.input;
import static com.zalderix.multylamp.LampRig.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.zalderix.multylamp.ui.activity.MainActivity;
import com.zalderix.multylamp.ui.activity.SceneEditActivity;
import com.zalderix.multylamp.util.FileLog;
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

import java.io.File;

import standin.LampController;

@RunWith(RobolectricTestRunner.class)
public class ScenesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LampRig rig;
    private ActivityController<MainActivity> main;
    private DbUtils db;
    private Room hall;

    @Before
    public void setUp() throws Exception {
        // Four values, matching the four lamps reached as rig.lamp(1) to rig.lamp(4).
        rig = new LampRig(0x91, 0x91, 0x91, 0x91);
        db = DbHolder.getInstance().getDbUtils(app);
        hall = new Room();
        hall.setName("Hall");
        db.saveBindingId(hall);
        // Hall gets the three default scenes, so the grid starts as the add tile plus three rows.
        LampManager.createDefaultScenes(app, hall);
        // Every lamp is placed in Hall in memory, so each scene acts on all four lamps.
        for (Lamp lamp : LampManager.lamps) lamp.setRoomId(hall.getId());
        // 1.0 is the value that tapping the guide stores, so the guide stays hidden in every test
        // but the one that clears it.
        SettingsStore.save(app, "OPERATION_SHOW2", "1.0");
    }

    @After
    public void tearDown() {
        if (main != null) main.destroy();
        rig.close();
    }

    private GridView scenes() throws InterruptedException {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().showSceneFragment();
        // settle lets the loader finish before the grid is read.
        settle();
        return main.get().findViewById(R.id.gridView_scene);
    }

    /** Lets the scene adapter's loader thread finish and its refresh run. */
    private static void settle() throws InterruptedException {
        // Fifty rounds of idling followed by a 20 ms sleep, about one second in all, give the
        // loader thread time to post its refresh and the looper a turn to run it.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private Scene sceneWithItems() throws Exception {
        Scene scene = new Scene();
        scene.setRoomId(hall.getId());
        // myOrder 9 sorts Party above the defaults in the descending order, so it takes grid
        // position 1, right after the add tile.
        scene.setMyOrder(9);
        scene.setName("Party");
        db.saveBindingId(scene);
        // One row per lamp i+1, holding the on flag, state, r, g, b and lightness. Lamp 1 is on in
        // state 0 with colour 10, 20, 30 at lightness 50; lamp 2 is in state 1 at 120; lamp 3 is
        // in state 2; lamp 4 is off.
        int[][] items = {{1, 0, 10, 20, 30, 50}, {1, 1, 0, 0, 0, 120}, {1, 2, 0, 0, 0, 0}, {0, 0, 40, 40, 40, 40}};
        for (int i = 0; i < items.length; i++) {
            SceneItem item = new SceneItem();
            item.setSceneId(scene.getSceneId());
            item.setLampId(i + 1);
            item.setMac("A0B1C2D3E4F5");
            item.setOn(items[i][0] == 1);
            item.setState(items[i][1]);
            item.setR(items[i][2]);
            item.setG(items[i][3]);
            item.setB(items[i][4]);
            item.setLightness(items[i][5]);
            // White 200 and mode 5 are the same for every item.
            item.setWhite(200);
            item.setModeId(5);
            db.saveBindingId(item);
        }
        return scene;
    }

    private static void longPress(GridView grid, int position) {
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, position);
    }

    @Test
    public void aSceneWithItemsSetsEachLampAndADefaultSceneItsFirstColour() throws Exception {
        sceneWithItems();
        GridView grid = scenes();
        // Five cells: the add tile, Party and the three defaults.
        assertEquals(5, grid.getAdapter().getCount());
        grid.performItemClick(null, 1, 1);
        LampController.Lamp[] lamps = {rig.lamp(1), rig.lamp(2), rig.lamp(3), rig.lamp(4)};
        // Each lamp follows its own item: lamp 1 gets blue 30, lamp 2 switches to state 1, lamp 3
        // gets mode 5 and lamp 4 goes off.
        waitFor(() -> lamps[0].b == 30 && lamps[1].state == 1 && lamps[2].mode == 5 && !lamps[3].on);
        assertEquals(50, lamps[0].lightness);
        assertEquals(200, lamps[1].white);
        // For the state 1 item, the item's lightness of 120 arrives as the lamp's lightnessD,
        // alongside white 200.
        assertEquals(120, lamps[1].lightnessD);
        // Lamp 4 is switched off, so its red stays 255 instead of taking the item's 40.
        assertEquals(255, lamps[3].r);

        // Position 2 is Sleep, the first default; every lamp takes the same colour from it.
        grid.performItemClick(null, 2, 2);
        // Sleep: its first default colour is 248, 211, 6 at lightness 20.
        waitFor(() -> lamps[3].r == 248 && lamps[0].g == 211 && lamps[2].lightness == 20);
    }

    @Test
    public void aSceneIsRenamedEditedAndDeletedWithItsItemsAndTheAddTileHasNoMenu() throws Exception {
        Scene party = sceneWithItems();
        GridView grid = scenes();
        // The add tile at position 0 opens no menu.
        longPress(grid, 0);
        assertNull(ShadowDialog.getLatestDialog());
        longPress(grid, 1);
        // Entry 0 renames Party, and settle waits out the grid's reload.
        clickEntry(0);
        input("Fiesta");
        settle();
        Scene renamed = db.findFirst(Selector.from(Scene.class).where("sceneId", "=", party.getSceneId()));
        assertEquals("Fiesta", renamed.getName());

        longPress(grid, 1);
        // Entry 1 starts SceneEditActivity with Hall's id as roomId and puts Party in the static
        // currentScene.
        clickEntry(1);
        Intent edit = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SceneEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(hall.getId(), edit.getIntExtra("roomId", 0));
        assertEquals(party.getSceneId(), SceneEditActivity.currentScene.getSceneId());

        // Settling before the next long press lets the grid reload first.
        settle();
        longPress(grid, 1);
        // Entry 2 deletes the scene together with its items.
        clickEntry(2);
        assertNull(db.findFirst(Selector.from(Scene.class).where("sceneId", "=", party.getSceneId())));
        assertNull(db.findFirst(Selector.from(SceneItem.class).where("sceneId", "=", party.getSceneId())));
    }

    /** Asks the scene page for a picture from the gallery, as a long press on the scene does. */
    private ShadowActivity.IntentForResult pickRequest(GridView grid) {
        // Position 1 is Party. Its only caller has marked every scene addFromControlSide before
        // asking.
        longPress(grid, 1);
        clickEntry(1);
        clickEntry(0);
        return shadowOf(main.get()).getNextStartedActivityForResult();
    }

    @Test
    public void aControlSideScenesPictureIsReplaced() throws Exception {
        Scene scene = sceneWithItems();
        // Marks every scene as added from the control side; the picture path checked below is the
        // one such a scene gets.
        db.execNonQuery("UPDATE Scene SET addFromControlSide = 1");
        GridView grid = scenes();
        MainActivity activity = main.get();
        // A picked image that cannot be opened closes the wait; the next pick goes on.
        shadowOf(activity).receiveResult(pickRequest(grid).intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(app.getCacheDir(), "gone.png"))));
        LampRig.waitForProgressClosed();
        ShadowActivity.IntentForResult pick = pickRequest(grid);
        // A real 300 by 300 PNG gives the second pick a file that opens.
        File image = LampRig.savePng(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888), new File(app.getCacheDir(), "picked.png"));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // A one-slot array lets the polling lambda hand out the crop request it finds.
        final ShadowActivity.IntentForResult[] crop = new ShadowActivity.IntentForResult[1];
        waitFor(() -> (crop[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        // The picture thread asks for the crop before its progress messages have run.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).receiveResult(crop[0].intent, Activity.RESULT_OK, new Intent());
        // The path joins the data directory, sceneComeFromControl, Hall's id, a dash and the scene
        // id; the scene's stringPath takes this value and the file is written.
        String picture = FileLog.getDataPath(app) + "/sceneComeFromControl" + hall.getId() + "-" + scene.getSceneId();
        Scene replaced = db.findFirst(Selector.from(Scene.class).where("sceneId", "=", scene.getSceneId()));
        assertEquals(picture, replaced.getStringPath());
        assertTrue(new File(picture).exists());
    }

    @Test
    public void theOperationGuideShowsUntilTapped() throws Exception {
        // An empty value makes the guide show when the fragment opens.
        SettingsStore.save(app, "OPERATION_SHOW2", "");
        scenes();
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide.isShowing());
        // Tapping the guide image closes it and stores 1.0.
        guide.findViewById(R.id.imageView).performClick();
        assertFalse(guide.isShowing());
        assertEquals("1.0", SettingsStore.getString(app, "OPERATION_SHOW2"));
        // Showing the fragment again opens no new dialog, so the latest dialog is still the first
        // guide.
        main.get().showSceneFragment();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(guide, ShadowDialog.getLatestDialog());
    }

    private void drag(ViewGroup layout, View marker, int x, int y) {
        // All three events share one down time and are spaced 10 ms apart.
        long now = SystemClock.uptimeMillis();
        // The press lands 2 px inside the marker's top-left corner, and the move and release land
        // at x + 2, y + 2, so the corner ends at x, y. Dragging to 40, 30 later reads back margins
        // of 40 and 30.
        float fromX = marker.getLeft() + 2;
        float fromY = marker.getTop() + 2;
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x + 2, y + 2, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x + 2, y + 2, 0));
        // Idling runs whatever the touch handling posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theFirstSceneIsSavedAndAPictureThatCannotBeOpenedClosesTheWait() throws Exception {
        // With no scenes stored, the scene saved here is the first.
        db.execNonQuery("DELETE FROM Scene");
        SceneEditActivity edit = Robolectric.buildActivity(SceneEditActivity.class,
                new Intent(app, SceneEditActivity.class).putExtra("roomId", hall.getId())).setup().get();
        // imageView4 opens the picture choice, and entry 0 asks for a gallery pick.
        edit.findViewById(R.id.imageView4).performClick();
        clickEntry(0);
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        // The result names a file that is never created.
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(app.getCacheDir(), "gone.png"))));
        LampRig.waitForProgressClosed();
        // Menu item 0 saves once input has given the name, and the editor reports RESULT_OK.
        shadowOf(edit).clickMenuItem(0);
        input("First");
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("First", db.findAll(Scene.class).get(0).getName());
    }

    @Test
    public void aNewSceneGetsAMarkerPerLampThatPicksColoursAndIsSaved() throws Exception {
        Intent intent = new Intent(app, SceneEditActivity.class).putExtra("roomId", hall.getId());
        SceneEditActivity edit = Robolectric.buildActivity(SceneEditActivity.class, intent).setup().get();
        ViewGroup layout = edit.findViewById(R.id.container);
        // Five children, the last being lamp 4's marker.
        assertEquals(5, layout.getChildCount());
        // The topmost marker, lamp 4's, is dragged.
        View marker = layout.getChildAt(4);
        assertEquals("4", ((TextView) marker).getText().toString());
        // Dragging lamp 4's marker to 40, 30 sets that lamp to the picture's colour at that spot.
        drag(layout, marker, 40, 30);
        // The default picture of a new scene is the colour picture, one colour.
        waitFor(() -> rig.lamp(4).r == 220 && rig.lamp(4).g == 60);
        shadowOf(edit).clickMenuItem(0);
        input("Evening");
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // Ordering by myOrder descending returns the new scene, which is given 3, above the three
        // defaults.
        Scene saved = db.findFirst(Selector.from(Scene.class).orderBy("myOrder", true));
        assertEquals("Evening", saved.getName());
        assertEquals(3, saved.getMyOrder());
        // One item per lamp; index 3 is lamp 4, with the dragged x of 40 and the picked red of
        // 220.
        assertEquals(4, saved.items.size());
        assertEquals(40, saved.items.get(3).getX());
        assertEquals(220, saved.items.get(3).getR());

        GridView grid = scenes();
        // Evening is the first row after the add tile.
        assertEquals("Evening", ((TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.name)).getText().toString());

        // Setting currentScene makes the editor open the saved scene, and lamp 4's marker comes
        // back at margins 40 and 30.
        SceneEditActivity.currentScene = saved;
        edit = Robolectric.buildActivity(SceneEditActivity.class, intent).setup().get();
        layout = edit.findViewById(R.id.container);
        assertEquals(40, ((RelativeLayout.LayoutParams) layout.getChildAt(4).getLayoutParams()).leftMargin);
        assertEquals(30, ((RelativeLayout.LayoutParams) layout.getChildAt(4).getLayoutParams()).topMargin);
    }
}
