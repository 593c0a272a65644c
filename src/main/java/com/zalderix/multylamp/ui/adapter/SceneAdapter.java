/*
 * Shows an "add" cell at position 0 followed by the scenes of one room. reloadScenes queues a
 * query on a single worker thread, ordered by myOrder. The result goes back through handler, which
 * replaces the list and redraws on the handler's thread. Until the first load finishes, only the
 * "add" cell is shown.
 */
package com.zalderix.multylamp.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.core.BitmapCacheManager;
import com.zalderix.multylamp.core.DbHolder;
import com.zalderix.multylamp.entity.Scene;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SceneAdapter extends BaseAdapter {

	
	
	 List<Scene> scenes = new ArrayList<Scene>();
	 
	 /**
	  * One worker thread runs loads one after another, so results come back in request order and
	  * the last room asked for is drawn last.
	  */
	 ExecutorService executor = Executors.newSingleThreadExecutor();
	 /**
	  * The handler is bound to the thread that created the adapter, and the list is only changed
	  * there.
	  */
	 Handler handler = new Handler(){
		 @Override
		public void handleMessage(Message msg) {
			 super.handleMessage(msg);
			 // The list the views read changes here, on the main thread, with its notice.
			 scenes.clear();
			 // The cast relies on loadScenes always posting a List<Scene>, which may be empty.
			 scenes.addAll((List<Scene>) msg.obj);
			 notifyDataSetChanged();
		 }
	 };
	 
	private BitmapUtils imageLoader;
	
	private Context context;
	
	public SceneAdapter(Context context) {
		this.context = context;
		imageLoader=BitmapCacheManager.getBitmapUtils(context.getApplicationContext());
		imageLoader.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
	}
	
	private void loadScenes(final int roomId){
		executor.execute(new Runnable() {
			
			@Override
			public void run() {
				List<Scene> loaded = new ArrayList<Scene>();
				DbUtils db = DbHolder.getInstance().getDbUtils(context);
				try {
					List<Scene> allScenes = db.findAll(Selector.from(Scene.class).where("roomId", "=", roomId).orderBy("myOrder", true));
					if(allScenes != null ){
						loaded.addAll(allScenes);
					}
				} catch (DbException e) {
					e.printStackTrace();
				}
				// Hands the scenes to the handler's thread instead of changing the list from the
				// worker.
				handler.obtainMessage(0, loaded).sendToTarget();
			}
		});
	}
	
	public Scene getScene(int position){
		// Position 0 is the "add" cell and yields null; others shift by one. Example: position 3
		// gives scenes index 2.
		return  position == 0 ? null : scenes.get(position - 1);
	}
	
	public void reloadScenes(int roomId){
		loadScenes(roomId);
	}

	@Override
	public int getCount() {
		// The extra item is the "add" cell, so the count is 1 even with no scenes.
		return scenes.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return getScene(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final View view;
		 // A fresh view is inflated every time and convertView is not reused, so the "add" layout
		 // and the scene layout never get mixed up.
		 if(position == 0){// position == 0, return add icon
			 view = LayoutInflater.from(context).inflate(R.layout.item_scene_add, parent, false);
		 }else{
			 view = LayoutInflater.from(context).inflate(R.layout.item_mode, parent, false);
			 ImageView image = (ImageView) view.findViewById(R.id.image);
			 TextView name = (TextView) view.findViewById(R.id.name);
			 Scene scene = scenes.get(position - 1);
			 imageLoader.display(image, scene.getStringPath() );
			 name.setText(scenes.get(position - 1).getName() );
			 
		 }
		return view;
	}

}
