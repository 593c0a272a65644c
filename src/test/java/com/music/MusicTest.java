/*
 * Robolectric tests of the music player. addSongs inserts songs into the media store provider,
 * each with the artist "Artist " plus its title and an album id equal to the title's length, and
 * registers every song URI with ShadowMediaPlayer as a 180-second source so the shared play
 * service can play it. The tests cover the now-playing screen's buttons and play-mode cycle, which
 * song follows one that ends, pausing when the headset goes away, the Bluetooth sound-box search
 * and pairing screen, and the song list adapter's rows and art.
 */
package com.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ContentValues;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.MyApplication;
import com.music.activity.ChooseSoundBoxActivity;
import com.music.activity.NowPlayingActivity;
import com.music.adapter.SongListAdapter;
import com.music.model.Song;
import com.music.service.MusicPlayService;
import com.music.util.PlaylistStore;
import com.zalderix.multylamp.LampRig;
import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.service.EarsetLisenService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

import standin.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MusicPlayService player;

    /** Registers the media store stand-in and adds songs to it that the MediaPlayer shadow can play. */
    public static List<Song> addSongs(Application app, String... titles) {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        for (String title : titles) {
            ContentValues song = new ContentValues();
            song.put(MediaStore.Audio.Media.TITLE, title);
            song.put(MediaStore.Audio.Media.ARTIST, "Artist " + title);
            // The album id is the title's length, so titles of equal length share an album.
            song.put(MediaStore.Audio.Media.ALBUM_ID, title.length());
            app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
        }
        List<Song> songs = PlaylistStore.getAllSongs(app);
        for (Song song : songs) {
            // MediaInfo(180000, 0) gives each source a duration of 180000 ms and no preparation
            // delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, song.getUri()), new ShadowMediaPlayer.MediaInfo(180000, 0));
        }
        return songs;
    }

    @Before
    public void setUp() {
        player = ((MyApplication) app).getPlayService();
        // Each test starts with Alpha, Beta and Gamma as the play list.
        player.setPlayList(addSongs(app, "Alpha", "Beta", "Gamma"));
    }

    private void idle() {
        // Advances the main looper's clock by 1.1 s and runs everything due in that time, so
        // delayed screen updates have taken place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void theFullPlayerPlaysPausesMovesAndCyclesItsPlayModes() {
        player.playAt(0);
        NowPlayingActivity activity = Robolectric.buildActivity(NowPlayingActivity.class).setup().get();
        idle();
        TextView title = activity.findViewById(R.id.song_title);
        assertEquals("Alpha", title.getText().toString());
        assertEquals("Artist Alpha", ((TextView) activity.findViewById(R.id.song_artist)).getText().toString());

        // The floating button toggles playback, so two clicks pause and then resume.
        activity.findViewById(R.id.playpausefloating).performClick();
        assertFalse(player.isPlaying());
        activity.findViewById(R.id.playpausefloating).performClick();
        assertTrue(player.isPlaying());

        activity.findViewById(R.id.next).performClick();
        idle();
        assertEquals("Beta", title.getText().toString());
        // From Beta, the first previous click goes to Alpha and the second wraps round to the last
        // song, Gamma.
        activity.findViewById(R.id.previous).performClick();
        activity.findViewById(R.id.previous).performClick();
        idle();
        assertEquals("Gamma", title.getText().toString());

        ImageView repeat = activity.findViewById(R.id.repeat);
        int[] icons = {R.drawable.ic_player_mode_shuffle, R.drawable.ic_player_mode_single, R.drawable.ic_player_mode_repeat};
        // Each click on the repeat button moves to the next mode, giving 3, 1 and 2 in turn,
        // paired with the shuffle, single and repeat icons.
        for (int i = 0; i < 3; i++) {
            repeat.performClick();
            assertEquals(new int[]{3, 1, 2}[i], player.getPlayMode());
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void aSongThatEndsIsFollowedAsThePlayModeSays() {
        // In mode 1 the song that ended, Beta, plays again. In mode 2 the next song follows,
        // wrapping from the last, Gamma, to Alpha.
        player.setPlayMode(1);
        player.playAt(1);
        player.onCompletion(null);
        assertEquals("Beta", player.getTitle());
        player.setPlayMode(2);
        player.playAt(2);
        player.onCompletion(null);
        assertEquals("Alpha", player.getTitle());
    }

    @Test
    public void theHeadsetGoingAwayPausesTheMusic() {
        // The headset service is created first; the test then expects the AUDIO_BECOMING_NOISY
        // broadcast to pause the player.
        Robolectric.buildService(EarsetLisenService.class).create();
        player.playAt(0);
        assertTrue(player.isPlaying());
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.isPlaying());
    }

    private static BluetoothDevice device(String address, int deviceClass) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        // BluetoothClass has no public constructor, so Shadow creates an instance and its mClass
        // field is set by reflection to the wanted device class.
        BluetoothClass cls = Shadow.newInstanceOf(BluetoothClass.class);
        org.robolectric.util.ReflectionHelpers.setField(cls, "mClass", deviceClass);
        shadowOf(device).setBluetoothClass(cls);
        return device;
    }

    private void found(BluetoothDevice device) {
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Broadcasts are delivered on the main looper, so idling it runs the receivers before the
        // test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theSoundBoxListShowsHeadsetsAndConnectsOneOnceBonded() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp.class));
        ChooseSoundBoxActivity activity = Robolectric.buildActivity(ChooseSoundBoxActivity.class).setup().get();
        // Opening the screen is expected to start discovery.
        assertTrue(adapter.isDiscovering());

        BluetoothDevice headset = device("00:11:22:33:44:55", BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET);
        // The same headset is reported twice and a smartphone once, yet the list must hold one
        // row: repeats and non-audio devices are left out.
        found(headset);
        found(device("00:11:22:33:44:66", BluetoothClass.Device.PHONE_SMART));
        found(headset);
        ListView list = activity.findViewById(R.id.lv_bleList);
        assertEquals(1, list.getAdapter().getCount());

        // With the headset already bonded, clicking its row and then the BOND_BONDED broadcast
        // must stop discovery. An A2DP STATE_CONNECTED broadcast for it must then finish the
        // screen.
        shadowOf(headset).setBondState(BluetoothDevice.BOND_BONDED);
        list.performItemClick(null, 0, 0);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(adapter.isDiscovering());

        app.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRefusedPairingIsNotAskedAgainAndLeavingClosesTheSpinner() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp.class));
        ActivityController<ChooseSoundBoxActivity> screen = Robolectric.buildActivity(ChooseSoundBoxActivity.class).setup();
        BluetoothDevice headset = device("00:11:22:33:44:55", BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES);
        found(headset);
        ListView list = screen.get().findViewById(R.id.lv_bleList);
        // Clicking an unbonded headset shows a progress dialog, and the BOND_NONE broadcast must
        // close it. A second click followed by destroying the screen must leave the dialog closed.
        list.performItemClick(null, 0, 0);
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(spinner.isShowing());

        list.performItemClick(null, 0, 0);
        screen.destroy();
        assertFalse(spinner.isShowing());
    }

    /**
     * Builds one adapter row from the keys SongListAdapter reads: songName, singerName and
     * deleteIcon, where -1 means no icon.
     */
    private static Map<String, Object> row(String song, String singer, int icon) {
        Map<String, Object> row = new HashMap<>();
        row.put("songName", song);
        row.put("singerName", singer);
        row.put("deleteIcon", icon);
        return row;
    }

    @Test
    public void aSongListShowsItsRowsIconsAndArt() throws Exception {
        // A 40x40 PNG on disk serves as real album art for the first row.
        File art = LampRig.savePng(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888), new File(app.getCacheDir(), "art.png"));
        List<Map<String, Object>> rows = Arrays.asList(row("Alpha", "Ann", R.drawable.ic_clear), row("Beta", "Bob", R.drawable.ic_clear),
                row("Gamma", "Cy", -1));
        SongListAdapter adapter = new SongListAdapter(app, rows, R.layout.item_song_row);
        String noArt = "content://media/external/audio/albumart/99";
        adapter.setArtPaths(new ArrayList<>(Arrays.asList(art.getPath(), noArt, noArt)));
        // The second and third rows' art path is the selected key. The second row is therefore
        // expected to show music_add instead of its ic_clear; the third, whose icon is -1, hides
        // its icon.
        adapter.setSelectedKeys(new ArrayList<>(Collections.singletonList(noArt)));
        FrameLayout parent = new FrameLayout(app);

        View first = adapter.getView(0, null, parent);
        assertEquals("Alpha", ((TextView) first.findViewById(R.id.songName)).getText().toString());
        assertEquals("Ann", ((TextView) first.findViewById(R.id.singerName)).getText().toString());
        assertEquals(R.drawable.ic_clear, shadowOf(first.findViewById(R.id.icon).getBackground()).getCreatedFromResId());

        View second = adapter.getView(1, null, parent);
        assertEquals(R.drawable.music_add, shadowOf(second.findViewById(R.id.icon).getBackground()).getCreatedFromResId());
        // The placeholder (96 px) stays where there is no art; the art is 40 px.
        assertEquals(96, ((ImageView) second.findViewById(R.id.albumPicture)).getDrawable().getIntrinsicWidth());
        assertEquals(40, ((ImageView) first.findViewById(R.id.albumPicture)).getDrawable().getIntrinsicWidth());
        View third = adapter.getView(2, null, parent);
        assertEquals(View.GONE, third.findViewById(R.id.icon).getVisibility());
        // Reusing the third row's view, with its hidden icon, for the first row must show the icon
        // again, so the adapter has to reset visibility on recycled views.
        assertEquals(View.VISIBLE, adapter.getView(0, third, parent).findViewById(R.id.icon).getVisibility());
    }
}
