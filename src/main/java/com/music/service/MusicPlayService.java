/*
 * Plays songs from a private copy of a list through one MediaPlayer, which is released and rebuilt
 * for every song that starts. current is the list index of the song in play, and next, previous
 * and onCompletion all start songs through playAt. The getters return zero or empty values while
 * no player exists. setPlayList has to be called before playAt, next or togglePlay can start
 * anything.
 */
package com.music.service;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.music.model.Song;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Plays a play list through one MediaPlayer. When a song ends, play mode 1 plays it again, 2 plays
 * the next one (after the last, the first), 3 a random one.
 */
public class MusicPlayService implements MediaPlayer.OnCompletionListener {
    private final Context context;
    private final Random random = new Random();
    private MediaPlayer player;
    private List<Song> playList = new ArrayList<Song>();
    private int current = -1;
    private int playMode = 2;

    public MusicPlayService(Context context) {
        this.context = context;
    }

    public void setPlayList(List<Song> songs) {
        // The list is copied, so later changes to the caller's list cannot shift the songs that
        // current points at.
        playList = new ArrayList<Song>(songs);
    }

    public void playAt(int index) {
        // The old player is released before a new one is made for each song, which frees its
        // resources.
        if (player != null) player.release();
        current = index;
        player = new MediaPlayer();
        // Set before start, so the end of every song reaches onCompletion.
        player.setOnCompletionListener(this);
        try {
            player.setDataSource(context, playList.get(index).getUri());
            player.prepare();
            player.start();
        } catch (IOException e) {
            Log.e("MusicPlayService", "cannot play " + playList.get(index).title, e);
        }
    }

    /**
     * Pauses a playing song, or plays the current one (the first when none is).
     */
    public void togglePlay() {
        if (player == null) {
            if (!playList.isEmpty()) playAt(0);
        } else if (player.isPlaying()) {
            player.pause();
        } else {
            player.start();
        }
    }

    public void stopPlaying() {
        // Pauses rather than releasing the player, so togglePlay can resume from the same place.
        if (isPlaying()) player.pause();
    }

    public void next() {
        if (playList.isEmpty()) return;
        // Mode 3 picks any index, which may be the same song again. Other modes step forward and
        // wrap: current 4 of 5 songs gives (4+1)%5 = 0.
        playAt(playMode == 3 ? random.nextInt(playList.size()) : (current + 1) % playList.size());
    }

    public void previous() {
        if (playList.isEmpty()) return;
        // Adding the size keeps the value non-negative before the modulo: current 0 of 5 songs
        // gives (0-1+5)%5 = 4, the last song.
        playAt((current - 1 + playList.size()) % playList.size());
    }

    public void seekTo(int position) {
        if (player != null) player.seekTo(position);
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public int getPlayMode() {
        return playMode;
    }

    public void setPlayMode(int playMode) {
        this.playMode = playMode;
    }

    public int getDuration() {
        return player == null ? 0 : player.getDuration();
    }

    public int getCurrentPosition() {
        return player == null ? 0 : player.getCurrentPosition();
    }

    /**
     * The song being played, or null before the first.
     */
    public Song getCurrentSong() {
        return current < 0 ? null : playList.get(current);
    }

    public String getTitle() {
        // Returns empty text rather than null before the first song.
        return current < 0 ? "" : getCurrentSong().title;
    }

    public String getArtist() {
        return current < 0 ? "" : getCurrentSong().getArtist();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Mode 1 restarts the same index. Every other mode goes through next, where only mode 3 is
        // random.
        if (playMode == 1) {
            playAt(current);
        } else {
            next();
        }
    }
}
