/*
 * Feeds a Gallery with the rooms stored in the database, followed by a fixed trailing "add" entry.
 * Item sizes are computed once from the screen width. getView sizes the selected item larger,
 * shows and animates its name, and shrinks the other items and hides their names. setSelectedIndex
 * redraws only when the selection changes, and loadRooms can be called again to rebuild the list.
 */
package com.zalderix.multylamp.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.util.FileLog;
import com.zalderix.multylamp.util.ViewFinder;
import com.zalderix.multylamp.core.BitmapCacheManager;
import com.zalderix.multylamp.core.DbHolder;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Room;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.core.BitmapSize;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.List;

public class RoomGalleryAdapter extends BaseAdapter {

	private List<Room> rooms = new ArrayList<Room>();

	private int selectedItemWidth;
	private int selectedItemHeight;
	private int itemWidth;
	private int itemHeight;

	private Context context;

	private int screenWidth;
	private int screenHeight;
	private int selectedIndex;

	private BitmapUtils imageLoader;

	public RoomGalleryAdapter(Context context) {
		this.context = context;
		Log.i("", "RoomAdapter init");
		imageLoader = BitmapCacheManager.getBitmapUtils(context.getApplicationContext());
		// Pictures are decoded at most 300 by 200, which is enough for the item sizes below.
		imageLoader.configDefaultBitmapMaxSize(new BitmapSize(300, 200));
		

		loadRooms(context);

		DisplayMetrics metric = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metric);
		screenWidth = metric.widthPixels;
		screenHeight = metric.heightPixels; // 屏幕高度（像素）

		// item sizes derived from the screen width
		selectedItemWidth = (int) (screenWidth * 0.56);
		// Example for a screen 1080 px wide: selected width 604, item width 398, selected height
		// 332 and item height 219, each truncated to int.
		itemWidth = (int) (selectedItemWidth * 0.66);
		selectedItemHeight = (int) (selectedItemWidth * 0.55);
		itemHeight = (int) (selectedItemHeight * 0.66);

	}

	public Room getRoom(int idx) {
		return rooms.get(idx);
	}
	
	public List<Room> getRooms(){
		return rooms;
	}

	/**
	 * Clears and rebuilds the list, so repeated calls do not duplicate rooms. A failed or empty
	 * query leaves only the "add" entry.
	 */
	public void loadRooms(Context context) {
		rooms.clear();
		Log.i("", "Cache.allLamps.size:" + LampManager.lamps.size());

		DbUtils db = DbHolder.getInstance().getDbUtils(context);

		try {
			List<Room> roomList = db.findAll(Room.class);
			if (roomList != null) {
				rooms.addAll(roomList);
			}

		} catch (DbException e) {
			e.printStackTrace();
		}
		 
		// The "add" entry always goes last with id 100 and an empty name, so getCount is at least
		// 1 and the last position is that entry.
		Room addRoom = new Room();
		addRoom.setPicPath( FileLog.getPicturesDir(  context) + "/defaultSceneRoom_Add");
		addRoom.setName("");
		addRoom.setId(100);
		rooms.add(addRoom);
	}

	public void setSelectedIndex(int selectedIndex) {
		// The field starts at 0, so position 0 is drawn as selected until another index is set;
		// the same index again causes no redraw.
		if (selectedIndex == this.selectedIndex) {
			return;
		} else {
			Log.e("", "selectedItem changed");
			this.selectedIndex = selectedIndex;
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		Log.i("", "RoomAdapter.getCount:" + rooms.size());
		return rooms.size();
	}

	@Override
	public Object getItem(int position) {
		return getRoom(position);
	}

	@Override
	public long getItemId(int position) {
		// The item id is the position and does not follow the room's own id.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate( R.layout.gallery_item_room, parent, false);
		}
		// Every item's frame has the selected size, so a smaller item sits inside it at the bottom
		// center and items keep an even spacing.
		convertView.setLayoutParams(new Gallery.LayoutParams(selectedItemWidth, selectedItemHeight));

		ImageView imgView = (ImageView) ViewFinder.find(convertView, R.id.gallery_pic);
		TextView textView = (TextView) ViewFinder.find(convertView, R.id.gallery_text);
		Log.i("", "roomImagePath:" + rooms.get(position).getPicPath());

		imageLoader.display( imgView, rooms.get(position).getPicPath());

		
		textView.setText(rooms.get(position).getName());
		// The selected item fills the frame, shows its name and plays the scale animations from
		// the two anim resources.
		if (selectedIndex == position) {
			Animation anim = AnimationUtils.loadAnimation(context, R.anim.my_scale_action);
			Animation textAnim = AnimationUtils.loadAnimation(context, R.anim.my_scale_action_textview);
			
			RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(selectedItemWidth, selectedItemHeight); // 设置gallery_pic的width和height
			imageParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			imgView.setLayoutParams(imageParams);

			RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(selectedItemWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
			textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			textParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			textView.setLayoutParams(textParams);

			textView.setVisibility(View.VISIBLE);
			imgView.startAnimation(anim); // 为gallery_pic指定Animation.
			textView.startAnimation(textAnim); // 为text指定Animation

			
		} else {

			// Unselected items use the smaller size, and their names are hidden.
			RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(itemWidth, itemHeight); // 设置gallery_pic的width和height
			imageParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			imageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			imgView.setLayoutParams(imageParams);

			RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(itemWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
			textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			textParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			textView.setLayoutParams(textParams);
			textView.setVisibility(View.GONE);

		}

		return convertView;
	}

}
