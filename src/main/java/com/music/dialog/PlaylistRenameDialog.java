/*
 * Uses InputDialog to ask for a name, then gives that name to the playlist with the given id
 * through PlaylistStore.renamePlaylist and tells the optional listener.
 */
package com.music.dialog;

import android.content.Context;
import android.widget.Toast;

import com.music.util.PlaylistStore;
import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.ui.dialog.InputDialog;

/**
 * Asks for a playlist's new name and renames it; an empty name is refused.
 */
public class PlaylistRenameDialog extends InputDialog {
    public interface OnRenameListener {
        void onRenamed();
    }

    private OnRenameListener renameListener;

    public PlaylistRenameDialog(final Context context, final long playlistId) {
        super(context);
        setTitleText(context.getString(R.string.Rename));
        setInputListener(new OnInputListener() {
            @Override
            public void onInput(String name) {
                // Blank or whitespace-only input shows a toast and returns, so neither the store
                // nor the listener is touched. Any other input is trimmed before it is saved, so "
                // Road  " becomes "Road".
                if (name.trim().isEmpty()) {
                    Toast.makeText(context, context.getString(R.string.PleaseInputName), Toast.LENGTH_SHORT).show();
                    return;
                }
                PlaylistStore.renamePlaylist(context, playlistId, name.trim());
                if (renameListener != null) renameListener.onRenamed();
            }
        });
    }

    public void setOnRenameListener(OnRenameListener listener) {
        renameListener = listener;
    }
}
