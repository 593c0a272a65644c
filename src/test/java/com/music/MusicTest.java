package com.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.MyApplication;
import com.music.activity.ChooseSoundBoxActivity;
import com.music.activity.NowPlayingActivity;
import com.music.model.Song;
import com.music.service.MusicPlayService;
import com.music.util.PlaylistStore;
import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.service.EarsetLisenService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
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
            song.put(MediaStore.Audio.Media.ALBUM_ID, title.length());
            app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
        }
        List<Song> songs = PlaylistStore.getAllSongs(app);
        for (Song song : songs) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, song.getUri()), new ShadowMediaPlayer.MediaInfo(180000, 0));
        }
        return songs;
    }

    @Before
    public void setUp() {
        player = ((MyApplication) app).getPlayService();
        player.setPlayList(addSongs(app, "Alpha", "Beta", "Gamma"));
    }

    private void idle() {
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

        activity.findViewById(R.id.playpausefloating).performClick();
        assertFalse(player.isPlaying());
        activity.findViewById(R.id.playpausefloating).performClick();
        assertTrue(player.isPlaying());

        activity.findViewById(R.id.next).performClick();
        idle();
        assertEquals("Beta", title.getText().toString());
        activity.findViewById(R.id.previous).performClick();
        activity.findViewById(R.id.previous).performClick();
        idle();
        assertEquals("Gamma", title.getText().toString());

        ImageView repeat = activity.findViewById(R.id.repeat);
        int[] icons = {R.drawable.ic_player_mode_shuffle, R.drawable.ic_player_mode_single, R.drawable.ic_player_mode_repeat};
        for (int i = 0; i < 3; i++) {
            repeat.performClick();
            assertEquals(new int[]{3, 1, 2}[i], player.getPlayMode());
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void aSongThatEndsIsFollowedAsThePlayModeSays() {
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
        Robolectric.buildService(EarsetLisenService.class).create();
        player.playAt(0);
        assertTrue(player.isPlaying());
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.isPlaying());
    }

    private static BluetoothDevice device(String address, int deviceClass) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        BluetoothClass cls = Shadow.newInstanceOf(BluetoothClass.class);
        org.robolectric.util.ReflectionHelpers.setField(cls, "mClass", deviceClass);
        shadowOf(device).setBluetoothClass(cls);
        return device;
    }

    private void found(BluetoothDevice device) {
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theSoundBoxListShowsHeadsetsAndConnectsOneOnceBonded() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp.class));
        ChooseSoundBoxActivity activity = Robolectric.buildActivity(ChooseSoundBoxActivity.class).setup().get();
        assertTrue(adapter.isDiscovering());

        BluetoothDevice headset = device("00:11:22:33:44:55", BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET);
        found(headset);
        found(device("00:11:22:33:44:66", BluetoothClass.Device.PHONE_SMART));
        found(headset);
        ListView list = activity.findViewById(R.id.lv_bleList);
        assertEquals(1, list.getAdapter().getCount());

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
}
