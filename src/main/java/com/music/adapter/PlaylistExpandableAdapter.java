/*
 * Shows each stored playlist as an expandable group whose children are that playlist's songs, for
 * an ExpandableListView. reloadPlaylists pulls names, ids and songs from PlaylistStore, and the
 * group views read them by matching position: group i uses playlistNames.get(i),
 * PlaylistStore.playlistIds.get(i) and songsByPlaylist.get(i). Each row carries a popup menu that
 * renames or deletes the playlist, or adds a song to another playlist. When one of those actions
 * finishes, it posts a message to the shared handler, which refreshes the adapter and recreates
 * the hosting Activity so the lists are rebuilt.
 */
package com.music.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.music.model.Song;
import com.music.dialog.AddToPlaylistDialog;
import com.music.dialog.PlaylistRenameDialog;
import com.music.util.ImageLoader;
import com.music.util.PlaylistStore;
import com.zalderix.multylamp.util.ViewFinder;
import com.music.widget.MusicVisualizer;

import java.util.ArrayList;
import java.util.List;

public class PlaylistExpandableAdapter extends BaseExpandableListAdapter {

	/**
	 * Must be an Activity, because the handler casts it to one to recreate the screen.
	 */
	private Context context;
	/**
	 * Stays null until reloadPlaylists runs, so getGroupCount cannot be called before the first
	 * reload.
	 */
	private List<String> playlistNames;
	/**
	 * Indexed in parallel with playlistNames and PlaylistStore.playlistIds: entry i holds the
	 * songs of group i.
	 */
	private List<List<Song>> songsByPlaylist = new ArrayList<>();
	private Handler handler;
	private ImageLoader imageLoader;

	public PlaylistExpandableAdapter(final Context context) {


		this.context = context;
		// Built on the thread that creates the adapter, so the menu callbacks reach the UI through
		// it no matter which thread they run on.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				notifyDataSetChanged();
				((Activity) context).recreate();
				Log.i("", "notifyDataSetChanged");
			}
		};
		imageLoader = ImageLoader.getInstance();

	}

	/**
	 * Bound again on every getGroupView call, so a recycled row always acts on the playlist it
	 * currently shows.
	 */
	private void showPlaylistMenu(ImageView menuImageView, final long playlistId) {
		menuImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupMenu popupMenu = new PopupMenu(context, v);
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
							case R.id.popup_song_group_rename:
								PlaylistRenameDialog renameDialog = new PlaylistRenameDialog(context, playlistId);
								renameDialog.setOnRenameListener(new PlaylistRenameDialog.OnRenameListener() {
									@Override
									public void onRenamed() {
										handler.sendEmptyMessage(0);
									}
								});
								renameDialog.show();
								break;
							case R.id.popup_song_group_delete:
								// A playlist is deleted only when it is empty; otherwise the user
								// is told to move its songs out first and nothing changes.
								if(PlaylistStore.getPlaylistSongs(context, playlistId).size()>0){
									Toast.makeText(context, context.getString(R.string.MoveOutFirst), Toast.LENGTH_LONG).show();
								}else{
									PlaylistStore.deletePlaylist(context, playlistId);
									handler.sendEmptyMessage(0);
								}
								break;
						}
						// Returning false leaves the click unconsumed by this listener.
						return false;
					}
				});
				popupMenu.inflate(R.menu.popup_song_group);
				popupMenu.show();
			}
		});
	}

	/**
	 * The menu sends the current playlistId to AddToPlaylistDialog along with a one-song list.
	 */
	private void showSongMenu(ImageView menuImageView, final Song song, final long playlistId) {
		menuImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupMenu popupMenu = new PopupMenu(context, v);
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
							case R.id.popup_song_addto_playlist:

								Log.i("", "mp3.sqlId:" + song.getId());
								List<Song> songs = new ArrayList<>();
								songs.add(song);
								AddToPlaylistDialog addToPlaylistDialog = new AddToPlaylistDialog(context, songs, playlistId);
								addToPlaylistDialog.show();
								// The listener is attached after show(), so it only catches an add
								// that completes once the dialog is already visible.
								addToPlaylistDialog.setOnAddedListener(new AddToPlaylistDialog.OnAddedListener() {
									@Override
									public void onAdded() {
										handler.sendEmptyMessage(0);
									}
								});
								break;
						}
						return false;
					}
				});
				popupMenu.inflate(R.menu.popup_song);
				popupMenu.show();
			}
		});
	}

	public Song getSong(int groupPosition, int childPosition) {
		return songsByPlaylist.get(groupPosition).get(childPosition);
	}

	public List<Song> getSongs(int groupPosition) {
		return songsByPlaylist.get(groupPosition);
	}

	/**
	 * Rebuilds the per-group song lists from scratch. The loop walks PlaylistStore.playlistIds and
	 * parses each id from its string form. The three lists keep one shared index only while
	 * playlistNames and playlistIds have the same length.
	 */
	public void reloadPlaylists() {
		playlistNames = PlaylistStore.getPlaylistNames(context);
		songsByPlaylist.clear();
		for (int i = 0; i < PlaylistStore.playlistIds.size(); i++) {
			ArrayList<Song> songsForPlaylist = PlaylistStore.getPlaylistSongs(context, Integer.parseInt(PlaylistStore.playlistIds.get(i)));
			songsByPlaylist.add(songsForPlaylist);
			Log.i("", "songListForPlaylist.size:" + songsForPlaylist.size());
		}
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Joins every group's songs in group order and keeps duplicates. For example, playlists of 2
	 * and 3 songs give a 5-song list, and a song that sits in both appears twice.
	 */
	public List<Song> getAllSongs() {
		List<Song> songs = new ArrayList<>();
		for (int i = 0; i < songsByPlaylist.size(); i++) {
			songs.addAll(songsByPlaylist.get(i));
		}
		return songs;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getSong(groupPosition, childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
	                         View convertView, ViewGroup parent) {
		// Inflates a row only when there is none to recycle; a reused row has all its fields
		// overwritten below.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_song, parent, false);
		}

		TextView tvTitle = ViewFinder.find(convertView, R.id.song_title);
		TextView tvArtist = ViewFinder.find(convertView, R.id.song_artist);
		ImageView ivAlbum = ViewFinder.find(convertView, R.id.albumArt);
		ImageView ivPopupMenu = ViewFinder.find(convertView, R.id.popup_menu);
		MusicVisualizer visualizer = ViewFinder.find(convertView, R.id.visualizer);

		Song song = songsByPlaylist.get(groupPosition).get(childPosition);
		String title = song.title;
		String artist = song.getArtist();

		tvTitle.setText(title);
		tvArtist.setText(artist);

		// The group's id string is parsed to a long so the song menu knows which playlist the row
		// belongs to.
		showSongMenu(ivPopupMenu, song, Long.parseLong(PlaylistStore.playlistIds.get(groupPosition)));

		// ic_empty_music2 is the image shown when the song's album art is unavailable.
		imageLoader.displayImage(context, song.getAlbumArtUri(), R.drawable.ic_empty_music2, ivAlbum);

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return songsByPlaylist.get(groupPosition).size();
	}

	@Override
	public long getCombinedChildId(long groupId, long childId) {
		return 0;
	}

	@Override
	public long getCombinedGroupId(long groupId) {
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return getSongs(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return playlistNames.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_song_playlist, parent, false);
		}


		TextView tvTitle = ViewFinder.find(convertView, R.id.song_title);
		TextView tvArtist = ViewFinder.find(convertView, R.id.song_artist);
		ImageView ivAlbum = ViewFinder.find(convertView, R.id.albumArt);
		ImageView ivPopupMenu = ViewFinder.find(convertView, R.id.popup_menu);
		MusicVisualizer visualizer = ViewFinder.find(convertView, R.id.visualizer);

		// Group rows show only the playlist name. The artist and album views found above are left
		// untouched.
		String title = playlistNames.get(groupPosition);

		tvTitle.setText(title);

		showPlaylistMenu(ivPopupMenu, Long.parseLong(PlaylistStore.playlistIds.get(groupPosition)));

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {

	}

	@Override
	public void onGroupExpanded(int groupPosition) {

	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {

	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {

	}
}
