/*
 * Robolectric tests of the music page of the control screen. Each test starts with two songs,
 * Alpha and Beta, in the media store, a LampRig whose first lamp has music enabled, and the screen
 * opened with control(2). The tests play songs from the expandable playlist, check the dim-first
 * prompt, the options menu, the pager and the per-row popup actions on playlists and songs.
 * tearDown stops the shared play service and closes the rig, so no playback or lamp state carries
 * over into the next test.
 */
package com.music;

import static com.zalderix.multylamp.LampRig.waitFor;
import static com.zalderix.multylamp.control.ControlTest.clickButton;
import static com.zalderix.multylamp.control.ControlTest.control;
import static com.zalderix.multylamp.control.ControlTest.frames;
import static com.zalderix.multylamp.control.ControlTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.MyApplication;
import com.music.activity.ChooseSoundBoxActivity;
import com.music.fragment.MusicListFragment;
import com.music.util.PlaylistStore;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MusicPageTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LampRig rig;
    private ControlActivity activity;
    private ExpandableListView list;

    @Before
    public void setUp() throws Exception {
        // With the choreographer paused, layout and drawing happen only when frames() runs, which
        // is why tapSong and row call it.
        ShadowChoreographer.setPaused(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MusicTest.addSongs(app, "Alpha", "Beta");
        rig = new LampRig(0x91);
        LampManager.lamps.get(0).setHasMusic(true);
        activity = control(2);
        list = page(activity, MusicListFragment.class).findViewById(R.id.listview);
    }

    @After
    public void tearDown() {
        ((MyApplication) app).getPlayService().stopPlaying();
        rig.close();
    }

    private void tapSong(int child) {
        // Converts child `child` of the first group into the flat position that performItemClick
        // takes, then runs frames so the resulting UI changes are laid out.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child)), 0);
        frames();
    }

    private View row(int flatPosition) {
        frames();
        // getChildAt counts only the rows on screen, so the first visible position is subtracted.
        // For example, flat position 3 with first visible position 1 is child 2.
        return list.getChildAt(flatPosition - list.getFirstVisiblePosition());
    }

    @Test
    public void theUnclassifiedPlaylistHoldsAllSongsAndATappedSongPlays() throws Exception {
        assertEquals("[Unclassified]", PlaylistStore.getPlaylistNames(app).toString());
        // The first playlist's id is kept as a string in PlaylistStore.playlistIds and parsed back
        // to a long here.
        assertEquals(2, PlaylistStore.getPlaylistSongs(app, Long.parseLong(PlaylistStore.playlistIds.get(0))).size());
        // Opening the screen a second time must not create the Unclassified playlist again.
        control(2);
        assertEquals(1, PlaylistStore.getPlaylistNames(app).size());

        // Child 1 of the only group is Beta, so its title is expected to appear once the play
        // service is playing.
        tapSong(1);
        assertTrue(((MyApplication) app).getPlayService().isPlaying());
        waitFor(() -> "Beta".equals(((TextView) activity.findViewById(R.id.title)).getText().toString()));
    }

    @Test
    public void aBrightLampIsDimmedFirstWhenTheUserAgrees() throws Exception {
        Lamp lamp = LampManager.selectedLamps.get(0);
        // The selected lamp is switched on at lightness 180 before a song is tapped. After OK is
        // pressed in the prompt, the rig's lamp(1) is expected to reach a lightnessD of 140, and
        // playback then starts.
        lamp.setState(1);
        lamp.setLightness_d(180);
        tapSong(0);
        clickButton("OK");
        waitFor(() -> rig.lamp(1).lightnessD == 140);
        assertTrue(((MyApplication) app).getPlayService().isPlaying());
    }

    @Test
    public void updateMusicAddsANewSongAndTheMenuOpensTheSoundBoxes() throws Exception {
        // Delta is on Alpha's album (the stand-in's album id is the title's length).
        MusicTest.addSongs(app, "Delta", "Omega song");
        // Menu item 0 is expected to add the two new songs, giving four in Unclassified; menu item
        // 1 is expected to start ChooseSoundBoxActivity.
        shadowOf(activity).clickMenuItem(0);
        long unclassified = PlaylistStore.getPlaylistId(app, "Unclassified");
        waitFor(() -> PlaylistStore.getPlaylistSongs(app, unclassified).size() == 4);
        shadowOf(activity).clickMenuItem(1);
        assertEquals(ChooseSoundBoxActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theBarStaysOneWhenThePagerRemakesTheMusicPage() {
        // Tapping a song shows the bar. Paging to 0 and back to 2 rebuilds the music page, and the
        // container must still hold exactly one bar rather than a second one added by the rebuilt
        // page.
        tapSong(0);
        ViewPager pager = activity.findViewById(R.id.view_pager);
        pager.setCurrentItem(0, false);
        frames();
        pager.setCurrentItem(2, false);
        frames();
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.quickControl_container)).getChildCount());
    }

    @Test
    public void aLampWithOnlyAMusicPageListsTheSongsAndShowsWhatPlays() throws Exception {
        ((MyApplication) app).getPlayService().setPlayList(PlaylistStore.getAllSongs(app));
        ((MyApplication) app).getPlayService().playAt(1);
        LampManager.selectedLamps.get(0).setType(0x95);
        // After setType(0x95) the screen is opened with control(0). Its music list holds a single
        // group, and it picks up the title of the song already playing.
        ControlActivity only = control(0);
        ExpandableListView songs = page(only, MusicListFragment.class).findViewById(R.id.listview);
        assertEquals(1, songs.getExpandableListAdapter().getGroupCount());
        waitFor(() -> "Beta".equals(((TextView) only.findViewById(R.id.title)).getText().toString()));
    }

    private void popup(View row, int item) {
        // Taps the row's overflow button, then calls the shown popup menu's item listener directly
        // with the chosen item.
        row.findViewById(R.id.popup_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    /**
     * The adapter has the activity recreated after a change; Robolectric's recreate of this screen
     * then finds no window for the new one, so the tests check the stored playlists.
     */
    private static void recreated() {
        try {
            // Running the queued main-looper tasks carries out the recreate. Only its
            // NullPointerException is swallowed; any other failure still fails the test.
            shadowOf(Looper.getMainLooper()).idle();
        } catch (NullPointerException expected) {
        }
    }

    private long addPlaylist(String name) {
        ContentValues playlist = new ContentValues();
        playlist.put(MediaStore.Audio.Playlists.NAME, name);
        app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlist);
        // Adds a playlist row through the content resolver, then looks up its id by name.
        return PlaylistStore.getPlaylistId(app, name);
    }

    @Test
    public void aSongIsAddedToAnotherPlaylistAndAFullPlaylistIsNotDeleted() throws Exception {
        long party = addPlaylist("Party");
        // Row 0 is the header of Unclassified, which still holds songs, so deleting it only shows
        // the MoveOutFirst toast.
        popup(row(0), R.id.popup_song_group_delete);
        assertEquals(app.getString(R.string.MoveOutFirst), ShadowToast.getTextOfLatestToast());

        // Row 1 is the first song, Alpha. The add-to dialog must show its title and list only the
        // other playlists, here Party. Picking Party puts Alpha in it.
        popup(row(1), R.id.popup_song_addto_playlist);
        TextView title = ShadowDialog.getLatestDialog().findViewById(android.R.id.title);
        assertTrue(title.isShown());
        assertEquals(app.getString(R.string.AddToPlaylist), title.getText().toString());
        ListView others = LampRig.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        assertEquals(1, others.getAdapter().getCount());
        others.performItemClick(null, 0, 0);
        recreated();
        assertEquals("Alpha", PlaylistStore.getPlaylistSongs(app, party).get(0).title);
    }

    @Test
    public void aPlaylistIsRenamed() {
        // Renaming the only playlist through the input dialog must leave exactly one playlist,
        // Favourites.
        popup(row(0), R.id.popup_song_group_rename);
        LampRig.input("Favourites");
        recreated();
        assertEquals("[Favourites]", PlaylistStore.getPlaylistNames(app).toString());
    }

    @Test
    public void anEmptyPlaylistIsDeleted() throws Exception {
        addPlaylist("Party");
        // A new screen is opened so its list includes the Party group. The flat position of group
        // 1 finds Party's header row, and deleting that empty playlist leaves only Unclassified.
        ExpandableListView fresh = page(control(2), MusicListFragment.class).findViewById(R.id.listview);
        list = fresh;
        popup(row(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1))), R.id.popup_song_group_delete);
        recreated();
        assertEquals("[Unclassified]", PlaylistStore.getPlaylistNames(app).toString());
    }
}
