/*
 * Wraps the media store's audio and playlist tables in static calls. Song lists come from the
 * audio table or a playlist's members table, and one cursor reader turns both into Song objects.
 * Playlist edits go through insert, update and delete on the content resolver. getPlaylistNames
 * refreshes the shared playlistIds list as a side effect, so callers that index playlistIds must
 * call it first and use its result with the same indexes. Album art is found by album id in the
 * albums table and decoded from the file path stored there.
 */
package com.music.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.music.model.Song;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's songs and playlists, read and changed through the media store.
 */
public class PlaylistStore {
    /** The playlists' ids, in the order getPlaylistNames gives their names. */
    public static ArrayList<String> playlistIds = new ArrayList<String>();

    private static final Uri PLAYLISTS = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;

    /**
     * Reads each row into a Song. The id comes from idColumn because a playlist's member rows
     * carry their song's id in AUDIO_ID rather than in _ID. A null cursor gives an empty list, and
     * the cursor is closed after the loop.
     */
    private static ArrayList<Song> songs(Cursor cursor, String idColumn) {
        ArrayList<Song> songs = new ArrayList<Song>();
        if (cursor == null) return songs;
        while (cursor.moveToNext()) {
            songs.add(new Song(cursor.getLong(cursor.getColumnIndex(idColumn)),
                    cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE)),
                    cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST)),
                    cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID))));
        }
        cursor.close();
        return songs;
    }

    public static ArrayList<Song> getAllSongs(Context context) {
        // Sorted by title. All columns are requested because songs reads title, artist and album
        // id by name.
        return songs(context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null,
                MediaStore.Audio.Media.TITLE), MediaStore.Audio.Media._ID);
    }

    public static ArrayList<Song> getPlaylistSongs(Context context, long playlistId) {
        // Members come back in play order, so the list follows the playlist's order.
        return songs(context.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                null, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER), MediaStore.Audio.Playlists.Members.AUDIO_ID);
    }

    /**
     * The playlists' names; playlistIds is filled in the same order.
     */
    public static List<String> getPlaylistNames(Context context) {
        List<String> names = new ArrayList<String>();
        // Cleared and refilled on each call, so it matches the names returned here, both ordered
        // by playlist id. The ids are kept as strings, so callers parse them, as
        // AddToPlaylistDialog does with Long.parseLong.
        playlistIds.clear();
        Cursor cursor = context.getContentResolver().query(PLAYLISTS, null, null, null, MediaStore.Audio.Playlists._ID);
        while (cursor != null && cursor.moveToNext()) {
            playlistIds.add(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID)));
            names.add(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME)));
        }
        if (cursor != null) cursor.close();
        return names;
    }

    public static void loadPlaylistIds(Context context) {
        // Called only to refresh playlistIds; the names are dropped.
        getPlaylistNames(context);
    }

    /**
     * The id of the playlist with this name, or -1.
     */
    public static long getPlaylistId(Context context, String name) {
        Cursor cursor = context.getContentResolver().query(PLAYLISTS, null, MediaStore.Audio.Playlists.NAME + " = ?",
                new String[]{name}, null);
        // If several playlists share the name, the first row returned gives the id. No match, or
        // no cursor, gives -1.
        long id = cursor != null && cursor.moveToFirst() ? cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID)) : -1;
        if (cursor != null) cursor.close();
        return id;
    }

    /**
     * Appends the songs to the playlist, after its last song.
     */
    public static void addSongIdsToPlaylist(Context context, long[] songIds, long playlistId) {
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        // New members start at the current member count, so three songs added to a playlist of 4
        // get play orders 4, 5 and 6.
        int order = getPlaylistSongs(context, playlistId).size();
        ContentValues[] values = new ContentValues[songIds.length];
        for (int i = 0; i < songIds.length; i++) {
            values[i] = new ContentValues();
            values[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songIds[i]);
            values[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, order + i);
        }
        // One bulkInsert adds all the rows; an empty array adds nothing.
        context.getContentResolver().bulkInsert(members, values);
    }

    public static void addSongsToPlaylist(Context context, List<Song> songs, long playlistId) {
        long[] ids = new long[songs.size()];
        // Ids are copied in list order, so the play order follows the order of the songs given.
        for (int i = 0; i < ids.length; i++) ids[i] = songs.get(i).getId();
        addSongIdsToPlaylist(context, ids, playlistId);
    }

    public static void renamePlaylist(Context context, long playlistId, String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        // The playlist row is addressed by appending its id to the playlists uri, so no selection
        // is needed; delete below does the same.
        context.getContentResolver().update(ContentUris.withAppendedId(PLAYLISTS, playlistId), values, null, null);
    }

    public static void deletePlaylist(Context context, long playlistId) {
        context.getContentResolver().delete(ContentUris.withAppendedId(PLAYLISTS, playlistId), null, null);
    }

    /**
     * The album's art, or null when it has none.
     */
    public static Bitmap getAlbumArt(Context context, long albumId) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Albums.ALBUM_ART},
                MediaStore.Audio.Albums._ID + " = ?", new String[]{String.valueOf(albumId)}, null);
        // Only ALBUM_ART was requested, so column 0 holds that path. No row, or a null path, gives
        // null without reading any file.
        String path = cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        if (cursor != null) cursor.close();
        return path == null ? null : BitmapFactory.decodeFile(path);
    }
}
