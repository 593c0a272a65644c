/*
 * Tests LampManager's static lists and database helpers. It covers default rooms and scenes with
 * their colours, and lamps taken from status reports into newLamps, merged into lamps, saved and
 * reloaded. It also covers the choice of the next lamp number. The lists are static, so they are
 * cleared before each test, and DbHolder is released afterwards so each test opens its database
 * afresh.
 */
package com.zalderix.multylamp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.zalderix.multylamp.entity.DefaultSceneColor;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.entity.Room;
import com.zalderix.multylamp.entity.Scene;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LampManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        LampManager.clearLists();
    }

    @After
    public void tearDown() {
        DbHolder.release();
    }

    /** The steps of SplashActivity.resetDatabase that build the default rooms and scenes. */
    @Test
    public void defaultRoomsAndScenesAreStoredWithTheirColours() throws Exception {
        DbUtils db = DbHolder.getInstance().getDbUtils(context);
        db.saveAll(LampManager.createDefaultRooms(context));
        List<Scene> scenes = LampManager.createScenesForRooms(context);
        // saveBindingIdAll sets each scene's id, which the loop below copies into the scene's
        // colours before saving them; saving the colours first would leave them without it.
        db.saveBindingIdAll(scenes);
        for (Scene scene : scenes) {
            for (DefaultSceneColor color : scene.defaultSceneColors) color.setSceneId(scene.getSceneId());
            db.saveAll(scene.defaultSceneColors);
        }

        List<Room> rooms = db.findAll(Room.class);
        assertEquals(4, rooms.size());
        List<Scene> stored = db.findAll(Scene.class);
        assertEquals(12, stored.size());
        for (Scene scene : stored) {
            assertEquals(5, scene.defaultSceneColors.size());
        }
        // The third stored scene belongs to the first room.
        Scene sleep = stored.get(2);
        assertEquals(rooms.get(0).getId(), sleep.getRoomId());
        assertEquals("Sleep", sleep.getName());
        assertEquals(20, sleep.getDefaultLightness());
        assertEquals(248, sleep.defaultSceneColors.get(0).getR());
    }

    @Test
    public void reportedLampsAreNumberedMergedAndLoadedByWifiName() {
        // Two reports from lamp 1 and one from lamp 2 on the same MAC; the repeated report doesn't
        // add a second new lamp.
        LampManager.handleLampStatus("Home", "10.0.0.5", "AA:01", 1, new byte[]{0x11, 100, 0, 0, 0, 3, (byte) 0x91});
        LampManager.handleLampStatus("Home", "10.0.0.5", "AA:01", 2, new byte[]{0x12, 50, 0, 0, 0, 0, (byte) 0x92, 1, (byte) 140});
        LampManager.handleLampStatus("Home", "10.0.0.5", "AA:01", 1, new byte[]{0x12, 10, 0, 0, 0, 0, (byte) 0x91});
        assertEquals(2, LampManager.newLamps.size());

        // Merging names the lamps by number, empties newLamps, and puts both lamps in room 0.
        LampManager.mergeNewLamps(context);
        assertTrue(LampManager.newLamps.isEmpty());
        assertEquals("lamp1", LampManager.lamps.get(0).getName());
        assertEquals("lamp2", LampManager.lamps.get(1).getName());
        assertEquals(2, LampManager.getLampsByRoom(0).size());

        // A known lamp is updated in place.
        LampManager.handleLampStatus("Home", "10.0.0.6", "AA:01", 1, new byte[]{0x12, 30, 0, 0, 0, 4, (byte) 0x91});
        assertTrue(LampManager.newLamps.isEmpty());
        assertFalse(LampManager.lamps.get(0).isOn());
        assertEquals("10.0.0.6", LampManager.lamps.get(0).getIp());

        // After saving and reloading by wifi name, lamp 2 keeps the id, type, product type and
        // lightness_d from its report, and lamp 1 keeps the lightness from its last report.
        LampManager.saveLamps(context);
        LampManager.lamps.clear();
        LampManager.loadLampsByWifiName(context, "Home");
        assertEquals(2, LampManager.lamps.size());
        Lamp second = LampManager.lamps.get(1);
        assertEquals(2, second.getLampId());
        assertEquals(0x92, second.getType());
        assertEquals(1, second.getProductType());
        assertEquals(140, second.getLightness_d());
        assertEquals(30, LampManager.lamps.get(0).getLightness());
    }

    @Test
    public void nextLampIdTakesTheLowestFreeNumber() {
        // Numbers 1 and 3 are taken, so the gap, 2, is returned.
        for (int n : new int[]{1, 3}) {
            Lamp lamp = new Lamp();
            lamp.setMac("AA:0" + n);
            lamp.setIntName(n);
            LampManager.lamps.add(lamp);
        }
        assertEquals(2, LampManager.nextLampId(context));
    }
}
