/*
 * Checks the mode grid on ControlActivity's first page. Built-in modes send their number to both
 * lamps and mark themselves current, and some of them ask before stopping music. A custom mode is
 * made from a camera photo through SelfColorActivity, stored, applied, and deleted along with its
 * colours. Each test starts with a fresh rig of two 0x91 lamps and the activity on page 0. item
 * lays out the grid by hand before returning a row, because clicks need a bound view holder.
 */
package com.zalderix.multylamp.control;

import static com.zalderix.multylamp.LampRig.clickEntry;
import static com.zalderix.multylamp.LampRig.waitFor;
import static com.zalderix.multylamp.control.ControlTest.clickButton;
import static com.zalderix.multylamp.control.ControlTest.control;
import static com.zalderix.multylamp.control.ControlTest.frames;
import static com.zalderix.multylamp.control.ControlTest.page;
import static com.zalderix.multylamp.control.ControlTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.MyApplication;
import com.lidroid.xutils.DbUtils;
import com.music.MusicTest;
import com.music.service.MusicPlayService;
import com.zalderix.multylamp.LampRig;
import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.core.DbHolder;
import com.zalderix.multylamp.entity.ImageSelfDefine007;
import com.zalderix.multylamp.entity.JColor;
import com.zalderix.multylamp.ui.activity.ControlActivity;
import com.zalderix.multylamp.ui.activity.SelfColorActivity;
import com.zalderix.multylamp.ui.fragment.ItemPicFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;

import standin.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class ModesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LampRig rig;
    private ControlActivity activity;
    private RecyclerView grid;

    @Before
    public void setUp() throws Exception {
        ShadowChoreographer.setPaused(true);
        rig = new LampRig(0x91, 0x91);
        activity = control(0);
        // The ItemPicFragment's root view is the grid itself.
        grid = (RecyclerView) page(activity, ItemPicFragment.class);
    }

    @After
    public void tearDown() {
        rig.close();
    }

    private View item(int position) {
        // Scrolls first so the holder at this position gets bound;
        // findViewHolderForAdapterPosition returns null otherwise, and this method would throw.
        grid.scrollToPosition(position);
        frames();
        // Once the photo screen has been on top, this window is not laid out by frames any more.
        grid.measure(View.MeasureSpec.makeMeasureSpec(grid.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(grid.getHeight(), View.MeasureSpec.EXACTLY));
        grid.layout(grid.getLeft(), grid.getTop(), grid.getRight(), grid.getBottom());
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void aBuiltInModeAppliesAndShowsAsCurrent() throws Exception {
        // Position 2 is mode 3; built-in mode numbers here run one above their position.
        item(2).performClick();
        waitFor(() -> rig.lamp(1).mode == 3 && rig.lamp(2).mode == 3 && rig.lamp(2).state == 2);
        assertEquals(3, ItemPicFragment.currentModeId);
        // The gray overlay is hidden on the current mode and shown on the others.
        assertEquals(View.INVISIBLE, item(2).findViewById(R.id.gray).getVisibility());
        assertEquals(View.VISIBLE, item(1).findViewById(R.id.gray).getVisibility());
    }

    @Test
    public void someModesAskFirstWhileMusicPlays() throws Exception {
        MusicPlayService player = ((MyApplication) app).getPlayService();
        player.setPlayList(MusicTest.addSongs(app, "Alpha"));
        player.playAt(0);
        // Position 0 applies with no dialog, even while music plays.
        item(0).performClick();
        waitFor(() -> rig.lamp(1).mode == 1);
        // Position 3 asks first, and Cancel keeps the song playing.
        item(3).performClick();
        clickButton("Cancel");
        assertTrue(player.isPlaying());
        item(3).performClick();
        clickButton("OK");
        assertFalse(player.isPlaying());
        waitFor(() -> rig.lamp(1).mode == 4);
    }

    @Test
    public void aCustomModeIsMadeFromAPhotoAppliedAndDeleted() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // MediaStoreProvider answers the media authority for this test.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        shadowOf(activity).clickMenuItem(201);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Bitmap photo = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(10, 200, 30));
        // A solid-colour 100 by 100 picture is written as temp.jpg in the activity's external
        // cache, where the capture result is read from.
        LampRig.savePng(photo, new File(activity.getExternalCacheDir(), "temp.jpg"));
        // Returning OK for the capture makes the activity start the next screen for a result, and
        // that intent opens SelfColorActivity below.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();

        SelfColorActivity self = Robolectric.buildActivity(SelfColorActivity.class, pick.intent).setup().get();
        frames();
        shadowOf(self).clickMenuItem(1);
        // Before any point is touched, the first press of item 1 doesn't finish the screen.
        assertFalse(self.isFinishing());
        View picture = ((FrameLayout) self.findViewById(R.id.parent)).getChildAt(0);
        // A touch at the horizontal centre, a quarter of the way down, picks a colour from the
        // picture.
        touch(picture, picture.getWidth() / 2f, picture.getHeight() / 4f);
        shadowOf(self).clickMenuItem(1);
        assertTrue(self.isFinishing());
        // Hands SelfColorActivity's result back to the control screen, which then writes the mode.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(self).getResultIntent());

        DbUtils db = DbHolder.getInstance().getDbUtils(app);
        // The mode's rows and then its picture are written on a thread of their own.
        waitFor(() -> db.findAll(ImageSelfDefine007.class).size() == 1
                && new File(((ImageSelfDefine007) db.findAll(ImageSelfDefine007.class).get(0)).getImagePath()).exists());
        ImageSelfDefine007 mode = db.findAll(ImageSelfDefine007.class).get(0);
        // The first custom mode gets id 100, and the grid grows from 8 items to 9.
        assertEquals(100, mode.getModeId());
        assertTrue(mode.getImagePath().endsWith("-type" + rig.lamp(1).type + "_mode100.png"));
        JColor color = mode.getJColors().get(0);
        assertEquals(0, color.getLampState());
        assertEquals(9, grid.getAdapter().getItemCount());

        // The -1 values make the wait pass only once applying the custom mode resends red and
        // lightness.
        rig.lamp(2).r = -1;
        rig.lamp(2).lightness = -1;
        item(8).performClick();
        waitFor(() -> rig.lamp(2).r == color.getR() && rig.lamp(2).lightness == mode.getLightness());

        // The long click opens a menu whose first entry deletes the mode's row, its picture item
        // and its grid entry.
        item(8).performLongClick();
        clickEntry(0);
        assertEquals(8, grid.getAdapter().getItemCount());
        assertEquals(0, db.findAll(ImageSelfDefine007.class).size());
    }

    @Test
    public void aDeletedCustomModesColoursGoWithItAndTheNextAppliedModeShowsAsCurrent() throws Exception {
        DbUtils db = DbHolder.getInstance().getDbUtils(app);
        // Each row holds the mode id, then the red, green and blue of its one colour.
        int[][] colours = {{100, 220, 30, 40}, {101, 250, 140, 20}};
        for (int[] c : colours) {
            ImageSelfDefine007 mode = new ImageSelfDefine007();
            mode.setModeId(c[0]);
            mode.setLampType(0x91);
            mode.setImagePath(new File(app.getCacheDir(), "mode" + c[0] + ".png").getPath());
            mode.setLightness(80);
            db.saveBindingId(mode);
            JColor colour = new JColor();
            colour.setModeId(c[0]);
            colour.setR(c[1]);
            colour.setG(c[2]);
            colour.setB(c[3]);
            db.saveBindingId(colour);
        }
        // A new activity is opened so the grid loads both stored modes after the 8 built-ins, at
        // positions 8 and 9.
        activity = control(0);
        grid = (RecyclerView) page(activity, ItemPicFragment.class);
        item(8).performLongClick();
        // Deleting mode 100 also removes its colour, leaving only mode 101's colour.
        clickEntry(0);
        assertEquals(1, db.findAll(JColor.class).size());

        // Mode 101 has moved up to position 8; applying it sends its colour and marks it current.
        item(8).performClick();
        waitFor(() -> rig.lamp(1).r == 250 && rig.lamp(2).g == 140);
        assertEquals(View.INVISIBLE, item(8).findViewById(R.id.gray).getVisibility());
    }
}
