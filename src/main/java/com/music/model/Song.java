/*
 * Holds one media-store song's id, title, artist and album id, and builds from them the content
 * uris used to play the song and to find its album art.
 */
package com.music.model;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * A song of the media store.
 */
public class Song {
    private final long id;
    public final String title;
    private final String artist;
    private final long albumId;

    public Song(long id, String title, String artist, long albumId) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.albumId = albumId;
    }

    public long getId() {
        return id;
    }

    public String getArtist() {
        return artist;
    }

    public long getAlbumId() {
        return albumId;
    }

    /**
     * Appends the song id to the external audio table's uri; MusicPlayService passes this uri to
     * MediaPlayer.
     */
    public Uri getUri() {
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
    }

    /**
     * Built from the album id rather than the song id, so all songs of one album share one art
     * uri.
     */
    public Uri getAlbumArtUri() {
        return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
    }
}
