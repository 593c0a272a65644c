/*
 * Lists eight built-in lighting modes followed by custom modes loaded from the database for the
 * first selected lamp's type, and applies a tapped mode to every selected lamp. Built-in rows read
 * three parallel lists by position, and custom rows use position minus the built-in count. Tapping
 * a built-in row sends its mode number with command 165, after a confirmation dialog in some music
 * cases. Tapping a custom row sends colour and lightness commands built from its first JColor.
 * addCustomMode stores a new mode and its picture on a worker thread, and refreshHandler redraws
 * the list when that work ends; a long press on a custom row deletes it.
 */
package com.zalderix.multylamp.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.MyApplication;
import com.flyco.animation.ZoomInEnter;
import com.flyco.animation.ZoomOutExit;
import com.flyco.dialog.entity.DialogMenuItem;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.flyco.dialog.widget.NormalListDialog;
import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.util.BitmapUtil;
import com.zalderix.multylamp.util.FileLog;
import com.zalderix.multylamp.core.BitmapCacheManager;
import com.zalderix.multylamp.core.DbHolder;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.ImageSelfDefine007;
import com.zalderix.multylamp.entity.JColor;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.ui.fragment.ItemPicFragment;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.music.service.MusicPlayService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ModeListAdapter extends RecyclerView.Adapter{

	private Context context;

	private MusicPlayService musicService;

	private List<Integer> modeIconIds = new ArrayList<Integer>();

	private List<String> modeNames = new ArrayList<String>();
	
	private List<String> modeDescriptions = new ArrayList<String>();
	
	private List<Lamp> lamps ;

	public BitmapUtils imageLoader;
	// 自定义的 off-line effect modes
	private List<ImageSelfDefine007> customModes;

	public ModeListAdapter(Context context) {
		this.context = context;
		// This is the shared selectedLamps list itself, and lamps.get(0) is read here and
		// throughout, so at least one lamp must be selected before the adapter is built.
		lamps = LampManager.selectedLamps;
		musicService = ((MyApplication)((Activity)context).getApplication()).getPlayService();
		imageLoader=BitmapCacheManager.getBitmapUtils(context.getApplicationContext());
		imageLoader.configDefaultBitmapConfig(Bitmap.Config.RGB_565);

		DbUtils db = DbHolder.getInstance().getDbUtils(context);
		try {

			// Only custom modes for the first lamp's type are loaded, ordered by modeId;
			// addCustomMode takes the last entry in this order and adds one to form the next id.
			customModes = db.findAll(Selector.from( ImageSelfDefine007.class).where("lampType", "=", lamps.get(0).getType()).orderBy("modeId", false) );
		} catch (DbException e) {

			e.printStackTrace();
		}
		
		// findAll can leave the list null when the query finds nothing or throws; an empty list
		// keeps getItemCount and the position arithmetic working.
		if(customModes == null){
			Log.i("", "image007List == null");
			customModes =  new ArrayList<ImageSelfDefine007>();
		}

		// effect modes
		modeIconIds.add(R.drawable.mode_candle);
		modeIconIds.add(R.drawable.mode_warm);
		modeIconIds.add(R.drawable.mode_sunlight);
		modeIconIds.add(R.drawable.mode_snow);
		modeIconIds.add(R.drawable.mode_dream);
		modeIconIds.add(R.drawable.mode_relax);
		modeIconIds.add(R.drawable.mode_reading);
		modeIconIds.add(R.drawable.mode_work);

		// Names and descriptions must keep the same order and count as modeIconIds, because
		// onBindViewHolder reads all three lists by the same position, and that count is the
		// boundary between built-in and custom rows.
		modeNames.add("Candle light");
		modeNames.add("Warm light");
		modeNames.add("Natural white");
		modeNames.add("Snow white");
		modeNames.add("Sleep");
		modeNames.add("Relax");
		modeNames.add("Reading");
		modeNames.add("Work");
		
		modeDescriptions.add("Candle-light waving");
		modeDescriptions.add("Warm and light");
		modeDescriptions.add("Warm sunshine");
		modeDescriptions.add("Cold and light");
		modeDescriptions.add("Good dream");
		modeDescriptions.add("Have a rest");
		modeDescriptions.add("Traveling in books");
		modeDescriptions.add("Focus attention");
	}

	/**
	 * The no-argument Handler posts to the thread that built the adapter, so the worker in
	 * addCustomMode can ask for notifyDataSetChanged without touching views itself.
	 */
	Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			notifyDataSetChanged();
		};
	};

	/**
	 * Caches the row's views; grayMask covers every row except the one matching the first lamp's
	 * current mode.
	 */
	public static class ModeViewHolder extends RecyclerView.ViewHolder {

		public final ImageView image;
		public final TextView titleText;
		public final TextView subtitleText;
		public final View grayMask;
		public final View rootView ;
		public ModeViewHolder(View view) {
			super(view);
			rootView  = view;
			image = (ImageView) view.findViewById(R.id.image);
			titleText = (TextView) view.findViewById(R.id.info1);
			subtitleText = (TextView) view.findViewById(R.id.info2);
			grayMask = view.findViewById(R.id.gray);
		}
	}
	
	
	private void showLightnessAlert(final int position){
		final NormalDialog dialog = new NormalDialog(context);
		dialog.isTitleShow(false);
		dialog.content(context.getString(R.string.ToMuchLightnessAlert));
		dialog.setCanceledOnTouchOutside(false);
		dialog.btnNum(2);
		dialog.btnText(context.getString(R.string.Cancel), context.getString(R.string.OK));
		// Cancel only closes the dialog; OK stops music playback before applying the built-in
		// mode, so the mode is not changed while music is still playing.
		dialog.setOnBtnClickL(new OnBtnClickL() {

			@Override
			public void onBtnClick() {
				dialog.dismiss();
			}
		},
				new OnBtnClickL() {

					@Override
					public void onBtnClick() {
						musicService.stopPlaying();
						applyMode(position);
						dialog.dismiss();
					}
				});
		dialog.show();

	} 
	
	
	/**
	 * Applies built-in mode number position + 1 to every selected lamp, so position 0 becomes mode
	 * 1, and sends it with command 165 together with each lamp's id.
	 */
	private void applyMode(int position){
		for (int i = 0; i < lamps.size(); i++) {
			Lamp lamp = lamps.get(i);
			lamp.setState(2);
			lamp.setModeId(position + 1);
			lamp.setOn(true);
			DataService.getInstance().send(context, lamp.getIp(),
					165, lamp.getLampId(),
					lamp.getModeId());
		}
		// The first lamp's mode becomes ItemPicFragment.currentModeId; the redraw then moves the
		// gray mask onto the chosen row.
		ItemPicFragment.currentModeId = lamps.get(0).getModeId();
		notifyDataSetChanged();
		((Activity)context).invalidateOptionsMenu();
	}

	private void showDeleteDialog(final ImageSelfDefine007 mode) {
		final ArrayList<DialogMenuItem> dialogMenuItems = new ArrayList<DialogMenuItem>();
		dialogMenuItems.add(new DialogMenuItem("Delete this item", 0));

		final NormalListDialog dialog = new NormalListDialog(context, dialogMenuItems);

		ZoomInEnter inAnim = new ZoomInEnter();
		ZoomOutExit outAnim = new ZoomOutExit();
		dialog.title("Please Choose").showAnim(inAnim).dismissAnim(outAnim).show();

		dialog.setOnOperItemClickL(new OnOperItemClickL() {
			@Override
			public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case 0: // Delete this item
					// Removes the picture first, then the database rows, then the in-memory entry,
					// so getItemCount shrinks only after storage is updated.
					File file = new File(mode.getImagePath());
					try {
						file.delete();
						Log.i("", "file delete success!");
					} catch (Exception e) {
					}

					DbUtils db = DbHolder.getInstance().getDbUtils(context);
					try {
						// Deletes the mode row and then every JColor row that carries the same
						// modeId, the link addCustomMode sets up.
						db.delete(mode);
						db.deleteAll(db.findAll(Selector.from(JColor.class).where("modeId", "=", mode.getModeId())));
					} catch (DbException e) {
						e.printStackTrace();
					}

					customModes.remove(mode);
					
					// clear the cached images
					BitmapCacheManager.getBitmapUtils(context.getApplicationContext()).clearCache();
					// The caches are cleared because image paths are built from type and mode id,
					// so a mode added later can reuse a deleted path. Example: ids 100 and 101,
					// delete 101, and the next mode gets 101 and the same file name.
					BitmapCacheManager.getBitmapUtils(context.getApplicationContext()).clearMemoryCache();
					BitmapCacheManager.getBitmapUtils(context.getApplicationContext()).clearDiskCache();
					
					notifyDataSetChanged();

					break;
				}
				// The dialog closes for any menu choice, not only for the delete entry.
				dialog.dismiss();
			}
		});

	} 


	@Override
	public int getItemCount() {
		Log.i("", "image007List.size():" + customModes.size());
		// Example: 8 built-in modes and 3 custom ones give 11 rows, and positions 8 to 10 map to
		// customModes 0 to 2.
		return modeIconIds.size() + customModes.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder vh, final int position) {
		ModeViewHolder holder =(ModeViewHolder) vh;
		Log.i("", "position:" + position);
		final ImageSelfDefine007 mode;
		// Positions past the built-in count are custom rows. Example: position 9 reads customModes
		// index 1.
		if (position >= modeIconIds.size()) {
			mode = customModes.get(position - modeIconIds.size());
			Log.i("", "db img path:" + mode.getImagePath());

			imageLoader.display(holder.image, mode.getImagePath());

			// Custom modes without names fall back to fixed placeholder texts.
			String title = "Self Define";
			if (mode.getName1() != null) {
				title = mode.getName1();
			}
			String subtitle = "Define Your own";
			if (mode.getName2() != null) {
				subtitle = mode.getName2();
			}

			holder.titleText.setText(title);
			holder.subtitleText.setText(subtitle); 
			// Only custom rows get a long-press handler, so built-in modes cannot be deleted.
			holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View view) {
					if(position >= modeIconIds.size()){// 只有自定义的mode才能执行delete操作
						showDeleteDialog(mode);
					}
					return true;
				}
			});
		} else {
			holder.image.setImageResource(modeIconIds.get(position));
			holder.titleText.setText(modeNames.get(position));
			holder.subtitleText.setText(modeDescriptions.get(position));
		} 
		// Both texts are filled and then hidden on every row, so only the image shows.
		holder.titleText.setVisibility(View.GONE);
		holder.subtitleText.setVisibility(View.GONE);
		// The mask is removed only while the first lamp is on. Custom rows compare their stored
		// modeId, which starts at 100, and built-in rows compare position + 1. Example: mode 3
		// unmasks position 2.
		if (position >= modeIconIds.size() && lamps.get(0).isOn() && customModes.get(position - modeIconIds.size()).getModeId() == lamps.get(0).getModeId()) {
			holder.grayMask.setVisibility(View.INVISIBLE);
		} else if (position + 1 == lamps.get(0).getModeId() && lamps.get(0).isOn()) {

			holder.grayMask.setVisibility(View.INVISIBLE);
		} else {
			holder.grayMask.setVisibility(View.VISIBLE);
		}
		
		holder.rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (position >= modeIconIds.size()) {
					int customModeIndex = position - modeIconIds.size();
					// Only the first JColor of the custom mode is used, so a custom mode needs at
					// least one stored JColor.
					List<JColor> jColors = customModes.get(customModeIndex).getJColors();
					JColor jColor = jColors.get(0);
					Log.i("", "jColor.state:" + jColor.getLampState());
					for (int i = 0; i < lamps.size(); i++) {
						Lamp lamp = lamps.get(i);
						lamp.setOn(true);
						lamp.setModeId(customModes.get(customModeIndex).getModeId());
						// State 0 sends an RGB colour (command 161) and then a lightness (command
						// 162). State 1 sends 161 with 255 − white and white, for example white
						// 200 gives 55 and 200, and then 167 with the lightness. Any other state
						// only marks the lamp on with the new mode id, and nothing is sent.
						if (jColor.getLampState() == 0) {
							lamp.setState(0);
							lamp.setR(jColor.getR());
							lamp.setG(jColor.getG());
							lamp.setB(jColor.getB());
							lamp.setLightness(customModes.get(customModeIndex).getLightness());
							DataService.getInstance().send(context,lamp.getIp(),161, lamp.getLampId(),lamp.getR(), lamp.getG(), lamp.getB());
							DataService.getInstance().send(context,lamp.getIp(),
									162, lamp.getLampId(),
									customModes.get(customModeIndex).getLightness());
						} else if (jColor.getLampState() == 1) {
							lamp.setState(1);
							lamp.setLightness_d(customModes.get(customModeIndex).getLightness());
							DataService.getInstance().send(context,lamp.getIp(),161, lamp.getLampId(),255 - jColor.getWhite(), jColor.getWhite());
							DataService.getInstance().send(context,lamp.getIp(),167, lamp.getLampId(),lamp.getLightness_d());
						}
					} 
					notifyDataSetChanged();
				} else {
					// 对于音乐控制的灯，某些呼吸不要调整亮度，这里需要提醒用户
					if (musicService.isPlaying() 
							&& lamps.get(0).isOn() 
							&& (position == 2 ||  position == 3 ||  position == 4 || position == 7 || position == 8) 
							) {
						// While music plays and the first lamp is on, the listed positions ask for
						// confirmation before the mode is applied; every other row applies at
						// once.
						showLightnessAlert(position);
					} else { // 其他模式下，直接应用这个offline的灯效果
						applyMode(position);
					}
				}

			}
		});
	}

	public void addCustomMode(ImageSelfDefine007 mode) {

		for (int i = 0; i < customModes.size(); i++) {
			Log.i("", "self define mode id:" + customModes.get(i).getModeId());
		}
		// New ids continue from the last loaded or added mode, or start at 100 when none exist.
		// Example: 100 and 101 give 102.
		if (customModes.size() > 0) {
			mode.setModeId(customModes.get(customModes.size() - 1).getModeId() + 1);
		} else {
			mode.setModeId(100);
		}

		final List<JColor> jColors = mode.getJColors();
		for (int i = 0; i < jColors.size(); i++) {
			// Each JColor gets the mode's id, which is what links them for the delete query and
			// the bulk save.
			jColors.get(i).setModeId(mode.getModeId());
		}

		// The lamp type is set first, since the picture's name carries it.
		mode.setLampType(lamps.get(0).getType());
		// The file name combines LampManager.searching, the lamp type and the mode id, so it can
		// be built only after both ids are set.
		String fileName = LampManager.searching+ "-type" + mode.getLampType() + "_mode" + mode.getModeId() + ".png";
		mode.setImagePath(FileLog.getPicturesDir(context) + "/" + fileName);
		// The list and the lamps change at once on the calling thread; the database save and the
		// picture come later from the worker.
		customModes.add(mode);
		for (int i = 0; i < lamps.size(); i++) {
			lamps.get(i).setModeId(mode.getModeId());
		}

		new Thread(new Runnable() {
			@Override
			public void run() {

				DbUtils db = DbHolder.getInstance().getDbUtils(context);

				try {
					// The mode is saved before its JColors, all under the id set above.
					db.saveBindingId(mode);
					db.saveAll(jColors);
					for (int i = 0; i < jColors.size(); i++) {
						Log.i("", "save jColor-state:" + jColors.get(i).getLampState());
					}

				} catch (DbException e) {
					e.printStackTrace();
				}

				FileInputStream fInputStream = null;
				try {
					// The source picture is expected at temp.jpg in the cache directory.
					fInputStream = new FileInputStream(FileLog.getCachePath(context) + "/temp.jpg");
				} catch (FileNotFoundException e) {
					// Without its picture the mode is stored and listed with no image.
					e.printStackTrace();
					refreshHandler.sendEmptyMessage(0);
					return;
				}
				Bitmap original = BitmapFactory.decodeStream(fInputStream);
				try {fInputStream.close();} catch (IOException e) {e.printStackTrace();}
				// The decoded picture is scaled by BitmapUtil to 200 by 200 before it is stored.
				Bitmap bitmap = BitmapUtil.scaleBitmap(original, 200, 200);

				Log.i("", "before save, bitmap width:" + bitmap.getWidth() + " height:" + bitmap.getHeight());

				FileOutputStream fos;

				try {
					fos = new FileOutputStream(mode.getImagePath());
					// The PNG is written to the mode's imagePath, the same path onBindViewHolder
					// shows, and the redraw below makes the row load it.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.flush();
					fos.close();
					Log.i("", "cache pic 已经保存");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}

				Log.i("", "已经保存");

				refreshHandler.sendEmptyMessage(0);
			}
		}).start();

	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		 
		// create a new view
		View v = LayoutInflater.from(parent.getContext()).inflate( R.layout.list_item, parent, false);
		// Every row, built-in or custom, uses the same list_item layout; there is a single view
		// type.
		ModeViewHolder vh = new ModeViewHolder(v); 
		return vh;
	}

}
