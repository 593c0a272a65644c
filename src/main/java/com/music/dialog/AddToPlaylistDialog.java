/*
 * Shows a dialog that lists every playlist except the given one. When a row is tapped, it appends
 * the given songs to that playlist, tells the optional listener and closes. The names come from
 * PlaylistStore.getPlaylistNames, which refills PlaylistStore.playlistIds in the same order, so
 * the two lists are walked together by index.
 */
package com.music.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.music.model.Song;
import com.music.util.PlaylistStore;
import com.zalderix.multylamp.WIFI_Multy_CDB.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the other playlists; the songs are added to the one picked.
 */
public class AddToPlaylistDialog extends Dialog {
    public interface OnAddedListener {
        void onAdded();
    }

    private OnAddedListener addedListener;

    public AddToPlaylistDialog(final Context context, final List<Song> songs, long playlistId) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog);
        setTitle(R.string.AddToPlaylist);
        List<String> names = new ArrayList<String>();
        // ids keeps the id of each name shown, in the same order, so a tapped row's position maps
        // straight to its playlist id; for example, ids 3, 5 and 8 with playlistId 5 give rows for
        // 3 and 8.
        final List<Long> ids = new ArrayList<Long>();
        List<String> allNames = PlaylistStore.getPlaylistNames(context);
        for (int i = 0; i < allNames.size(); i++) {
            // This only works after getPlaylistNames has refilled playlistIds, so that index i of
            // both lists means the same playlist.
            long id = Long.parseLong(PlaylistStore.playlistIds.get(i));
            if (id != playlistId) {
                names.add(allNames.get(i));
                ids.add(id);
            }
        }
        ListView list = new ListView(context);
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PlaylistStore.addSongsToPlaylist(context, songs, ids.get(position));
                // The listener is read when the row is clicked, so setOnAddedListener can be
                // called after the constructor.
                if (addedListener != null) addedListener.onAdded();
                dismiss();
            }
        });
        setContentView(list);
    }

    public void setOnAddedListener(OnAddedListener listener) {
        addedListener = listener;
    }
}
