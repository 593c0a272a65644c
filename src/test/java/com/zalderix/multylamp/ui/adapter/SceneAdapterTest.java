/*
 * Checks that SceneAdapter fills a room's scene grid from the database off the main thread. The
 * room and its three default scenes are stored first, and reloadScenes runs on the adapter's
 * executor. The rows appear behind a leading add tile only once the main looper runs the posted
 * refresh.
 */
package com.zalderix.multylamp.ui.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.core.DbHolder;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Room;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SceneAdapterTest {
    @After
    public void tearDown() {
        // Releases the shared DbHolder after each test, since the test stores its rows through
        // that singleton.
        DbHolder.release();
    }

    @Test
    public void showsTheRoomsScenesAfterTheAddTile() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Room room = new Room();
        room.setName("Hall");
        // saveBindingId writes the room back with its generated id, which createDefaultScenes and
        // reloadScenes both need.
        DbHolder.getInstance().getDbUtils(activity).saveBindingId(room);
        LampManager.createDefaultScenes(activity, room);

        SceneAdapter adapter = new SceneAdapter(activity);
        adapter.reloadScenes(room.getId());
        // shutdown lets the queued load finish, and awaitTermination blocks for up to five seconds
        // while it does.
        adapter.executor.shutdown();
        adapter.executor.awaitTermination(5, TimeUnit.SECONDS);
        // The loaded scenes reach the list on the main thread only.
        assertEquals(1, adapter.getCount());
        // Idling runs the refresh that the loader posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        // Four rows are the add tile plus three scenes; position 0 is the tile, so the first scene
        // sits at position 1.
        assertEquals(4, adapter.getCount());
        // myOrder descending: Sleep, Dinner, Romantic.
        TextView name = adapter.getView(1, null, new FrameLayout(activity)).findViewById(R.id.name);
        assertEquals("Sleep", name.getText().toString());
        assertEquals("Romantic", adapter.getScene(3).getName());
    }
}
