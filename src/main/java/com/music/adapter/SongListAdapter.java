/*
 * Fills a ListView with song rows built from a list of maps, one map per row, read with the keys
 * "deleteIcon", "songName" and "singerName". Album art paths and selection keys are held in
 * separate lists that must line up by position with the data list. Each row is inflated once, its
 * subviews are cached in a ViewHolder, and the row is then rebound on every getView call.
 */
package com.music.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.music.util.AlbumArtLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SongListAdapter extends BaseAdapter {

	private Context context;

	/**
	 * Each map is read under the keys "deleteIcon" (an Integer drawable id, or -1), "songName" and
	 * "singerName".
	 */
	private List<Map<String, Object>> data;

	/**
	 * Holds art paths; a row whose artPaths entry is in this list gets the music_add badge.
	 */
	private ArrayList<String> selectedKeys;
	/**
	 * Position-aligned with data; used for selection matching, and for art whenever localArtPaths
	 * is empty.
	 */
	private ArrayList<String> artPaths;
	/**
	 * Takes precedence over artPaths for loading art when it is non-empty, and must then be as
	 * long as data.
	 */
	private ArrayList<String> localArtPaths;


	private int layoutId;

	private boolean roundArt = false;

	private AlbumArtLoader albumArtLoader;


	public SongListAdapter(Context context, List<Map<String, Object>> data, int layoutId) {
		super();
		this.context = context;

		this.data = data;
		this.selectedKeys = new ArrayList<String>();
		this.artPaths = new ArrayList<String>();
		this.localArtPaths = new ArrayList<String>();

		this.layoutId = layoutId;

		this.albumArtLoader = new AlbumArtLoader(this.context);
	}

	/**
	 * @param selectedKeys the selectedKeys to set
	 */
	public void setSelectedKeys(ArrayList<String> selectedKeys) {
		this.selectedKeys = selectedKeys;
	}

	/**
	 * @param data the data to set
	 */
	public void setData(List<Map<String, Object>> data) {
		this.data = data;
	}

	public void setArtPaths(ArrayList<String> artPaths) {
		this.artPaths = artPaths;
	}

	public void setLocalArtPaths(ArrayList<String> localArtPaths) {
		this.localArtPaths = localArtPaths;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {

		final ViewHolder viewHolder;
		if (view == null) {

			// Inflating with a null parent means the root layout parameters of layoutId are not
			// applied against the ListView.
			view = LayoutInflater.from(context).inflate(layoutId, null);

			viewHolder = new ViewHolder(view);

			view.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		// Unboxing an Integer; a map with no "deleteIcon" entry makes this throw.
		final int icon = (int) data.get(position).get("deleteIcon");
		// -1 hides the icon. Any other value is a drawable id, and it is replaced by music_add
		// while the row's art path is selected.
		if (icon != -1) {
			viewHolder.icon.setVisibility(View.VISIBLE);
			// The size checks skip lookups when nothing is selected or no art paths were set;
			// artPaths must otherwise cover this position.
			if (selectedKeys.size() > 0 && artPaths.size() > 0 && selectedKeys.contains(artPaths.get(position))) {
				viewHolder.icon.setBackgroundResource(R.drawable.music_add);
			} else {
				viewHolder.icon.setBackgroundResource(icon);
			}
		} else {
			viewHolder.icon.setVisibility(View.GONE);
		}

		viewHolder.titleView.setText((String) data.get(position).get("songName"));
		viewHolder.artistView.setText((String) data.get(position).get("singerName"));

		String albumUri;
		if (localArtPaths.size() > 0) {
			albumUri = localArtPaths.get(position);
		} else {
			albumUri = artPaths.get(position);
		}
		// Puts the placeholder back before the load starts, so a recycled row does not keep the
		// previous song's art.
		viewHolder.albumView.setImageResource(R.drawable.audioplayernoartwork);
		// roundArt sets the last argument passed to loadAlbumArt.
		if (roundArt == false) {
			albumArtLoader.loadAlbumArt(albumUri, viewHolder.albumView, false);
		} else {
			albumArtLoader.loadAlbumArt(albumUri, viewHolder.albumView, true);
		}

		return view;
	}

	/**
	 * Caches the four subviews in the row's tag so findViewById runs only once per inflated row.
	 */
	static class ViewHolder {
		ImageView icon;
		TextView titleView;
		TextView artistView;
		ImageView albumView;

		public ViewHolder(View view) {
			icon = (ImageView) view.findViewById(R.id.icon);
			titleView = (TextView) view.findViewById(R.id.songName);
			artistView = (TextView) view.findViewById(R.id.singerName);
			albumView = (ImageView) view.findViewById(R.id.albumPicture);
		}
	}
}
