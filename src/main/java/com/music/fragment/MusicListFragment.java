/*
 * Shows the device's playlists as an expandable list and starts playback when a song is tapped,
 * adding a quick-control bar fragment under the list on the first play. The list is built only
 * with storage read permission, by whichever of onCreateView, onRequestPermissionsResult or the
 * first visible hint finds both the view and the permission. Building first runs a reset that
 * deletes the stored playlists and creates the unclassified one holding every song. The menu can
 * rescan media and add missing songs to the first stored playlist. The page also passes its
 * visible hint to the bar, so the bar refreshes only while the page is shown.
 */
package com.music.fragment;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.MyApplication;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.util.PermissionChecker;
import com.zalderix.multylamp.util.SettingsStore;
import com.music.activity.ChooseSoundBoxActivity;
import com.music.adapter.PlaylistExpandableAdapter;
import com.music.model.Song;
import com.music.service.MusicPlayService;
import com.music.util.PlaylistStore;

import java.util.ArrayList;
import java.util.List;

public class MusicListFragment extends Fragment
{
	private ExpandableListView listView;
	/**
	 * Null until initListView runs; setUserVisibleHint reads null as meaning the list is not built
	 * yet.
	 */
	private PlaylistExpandableAdapter adapter;
	/**
	 * Created on the first play, or when the service is already playing as the view is made; once
	 * set it is kept, so a recreated view adds the same instance again.
	 */
	private QuickControlFragment quickControlFragment;
	/**
	 * Registered only below KitKat during a rescan; it unregisters itself when the scan finishes.
	 */
	private ScanSdReceiver scanReceiver;
	private MusicPlayService playService;
	private ProgressDialog progressDialog;
	
	public MusicListFragment()
	{

	}
	
	/**
	 * Gives the service the whole group's song list and starts the tapped index, so playback moves
	 * within that group. The bar is added only once, and setting its visible hint to true starts
	 * its one-second refresh loop.
	 */
	private void playFromList(int groupPosition,int childPosition)
	{
		List<Song> songs = adapter.getSongs(groupPosition);
		playService.setPlayList(songs);
		playService.playAt(childPosition);

		if(quickControlFragment==null)
		{
			quickControlFragment = new QuickControlFragment();
			getChildFragmentManager().beginTransaction()
					.add(R.id.quickControl_container, quickControlFragment)
					.commit();
			quickControlFragment.setUserVisibleHint(true);
		}
	}

	/**
	 * Runs only while the stored "needInitMusic" flag is false and saves it as true at the end, so
	 * later calls skip the reset.
	 */
	private void initDefaultPlaylist()
	{
		if(SettingsStore.getBoolean(getActivity(), "needInitMusic")==false)
		{
			//获取未分类的播放列表Id
			String unclassifiedName = getString(R.string.unclassified);
			Log.i("", "getPlayListId-unclassified:" + PlaylistStore.getPlaylistId(getActivity(), unclassifiedName));

			//删除所有播放列表
			PlaylistStore.loadPlaylistIds(getActivity());
			// Deletes every playlist id loaded into the shared PlaylistStore.playlistIds; the ids
			// are kept as strings and parsed back to ints for the content URI.
			ArrayList<String> playlistIds = PlaylistStore.playlistIds;
			for(int i=0;i<playlistIds.size();i++)
			{
				Uri deleteUri = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
						Integer.parseInt(playlistIds.get(i)));
				getActivity().getContentResolver().delete(deleteUri, null, null);
			}

			//创建未分类的播放列表
			ContentValues values = new ContentValues(1);
			values.put(MediaStore.Audio.Playlists.NAME, unclassifiedName);
			getActivity().getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);

			// Looked up by name after the insert, since the URI returned by insert is not kept.
			long unclassifiedId = PlaylistStore.getPlaylistId(getActivity(), unclassifiedName);

			//添加所有的歌到未分类播放列表
			PlaylistStore.loadPlaylistIds(getActivity());
			ArrayList<Song> songs = PlaylistStore.getAllSongs(getActivity());
			long[] songIds = new long[songs.size()];
			for(int i=0;i<songs.size();i++)
			{
				songIds[i] = songs.get(i).getId();
			}
			Log.i("", "songIds.length:"+songIds.length+"  playlistId:"+unclassifiedId);
			PlaylistStore.addSongIdsToPlaylist(getActivity(), songIds,unclassifiedId);

			SettingsStore.save(getActivity(),"needInitMusic",true);
		}
	}

	/**
	 * Asks before playing when the lamp is bright. OK sets the first selected lamp's lightness_d
	 * to 140, sends it with code 167 and the lamp id to the lamp's IP, then plays; Cancel only
	 * closes the dialog and nothing plays.
	 */
	private void confirmPowerAndPlay(final int groupPosition, final int childPosition){
		final NormalDialog dialog = new NormalDialog(getActivity());
		dialog.isTitleShow(false);
		dialog.content(getString(R.string.AllPowerAlert));
		dialog.btnNum(2);
		dialog.btnText(getString(R.string.Cancel),getString(R.string.OK));
		dialog.setOnBtnClickL(new OnBtnClickL() {
			@Override
			public void onBtnClick() {
				dialog.dismiss();
			}
		},new OnBtnClickL(){
			@Override
			public void onBtnClick() {
				Lamp myLamp = LampManager.selectedLamps.get(0);
				myLamp.setLightness_d(140);
				DataService.getInstance().send(getActivity(),myLamp.getIp(), 167,myLamp.getLampId(),myLamp.getLightness_d());

				playFromList(groupPosition,childPosition);
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for onCreateOptionsMenu to be called for this fragment.
		setHasOptionsMenu(true);
		// The player comes from the Application, so this list, the bar and the now-playing screen
		// all drive the same service.
		playService = ((MyApplication)getActivity().getApplication()).getPlayService();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		Lamp myLamp = LampManager.selectedLamps.get(0);

		// Item ids 0 and 1 are the cases that onOptionsItemSelected switches on, so the two must
		// stay in step.
		MenuItem syncItem = menu.add(0, 0, 0, getString(R.string.UpdateMusic));
		syncItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, 1, 1, getString(R.string.DeviceList));
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_songs_list, container , false);

		listView = (ExpandableListView)view.findViewById(R.id.listview);

		//listview去除左边的箭头
		listView.setGroupIndicator(null);
		
		// Without the permission the list stays empty until onRequestPermissionsResult or a later
		// visible hint builds it.
		if(PermissionChecker.hasPermission(getActivity(),Manifest.permission.READ_EXTERNAL_STORAGE))
		{
			initDefaultPlaylist();
			initListView();
		}

		// If music is already playing when the view is made, the bar appears without waiting for a
		// tap.
		if(playService.isPlaying()&&quickControlFragment==null)
			quickControlFragment = new QuickControlFragment();

		// A bar added before keeps its place when the pager recreates this view.
		if(quickControlFragment!=null&&!quickControlFragment.isAdded())
		{
			getChildFragmentManager().beginTransaction()
					.add(R.id.quickControl_container, quickControlFragment)
					.commit();
			// The bar's refresh loop follows this page's visible hint, which may have come before.
			quickControlFragment.setUserVisibleHint(getUserVisibleHint());
		}

		// Shown while a rescan runs and dismissed by syncNewSongs when it finishes; touches
		// outside do not close it.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setCanceledOnTouchOutside(false);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the bar's refresh loop, which would otherwise keep posting itself after this page
		// is gone.
		if(quickControlFragment!=null)
			quickControlFragment.setUserVisibleHint(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())
		{
			// Id 1 opens the sound box list.
			case 1:
				startActivity(new Intent(getActivity(), ChooseSoundBoxActivity.class));
				break;
			case 0:
				// The dialog is shown before the scan starts; as the last case, this one needs no
				// break.
				progressDialog.show();
				scanMedia();
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void initListView()
	{
	    // A new adapter each time, which also makes the null check in setUserVisibleHint see the
	    // list as built.
	    adapter = new PlaylistExpandableAdapter(getActivity());
		adapter.reloadPlaylists();
		listView.setAdapter(adapter);

		//展开所有组
		for(int i=0; i<adapter.getGroupCount(); i++)
		{
			// Every group starts expanded, so all songs are visible without tapping a header.
			listView.expandGroup(i);
		}
		
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
					long id) {
				
				Lamp myLamp = LampManager.selectedLamps.get(0);

				// Confirmation is needed when the lamp is on and is either in state 1 with
				// lightness_d above 140 or in state 2 with mode 3, 4 or 8. Example: state 1 at 200
				// asks first, while state 1 at 140 plays at once, since the test is strictly
				// greater.
				if(myLamp.isOn()&&
						((myLamp.getState()==1
							&&myLamp.getLightness_d()>140)
							||(myLamp.getState()==2&&(myLamp.getModeId()==3||myLamp.getModeId()==4||myLamp.getModeId()==8))))
				{
					confirmPowerAndPlay(groupPosition, childPosition);
				}
				else {
					playFromList(groupPosition, childPosition);
				}

				// Returning true marks the click as handled.
				return true;
			}
		});
	}

	public class ScanSdReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action))
			{
				// nothing to do until the scan has finished
			}
			else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action))
			{
				// Syncing waits for the finished broadcast. The receiver then unregisters itself,
				// so each rescan registers a new one.
				syncNewSongs();
				getActivity().unregisterReceiver(this);
			}
		}
	}
	
	/**
	 * 对比播放列表中是否有新加入歌曲，有就要加入到列表中记录
	 */
	private void syncNewSongs()
	{
		// Compares songs off the main thread. A song is new when no song in the adapter has the
		// same id, and each new song is added on its own to the playlist whose id is first in
		// PlaylistStore.playlistIds. Example: media store ids 1, 2, 3 against list ids 1, 3 add
		// only song 2.
		AsyncTask<String, Object, String> task=new AsyncTask<String, Object, String>()
		{
			@Override
			protected String doInBackground(String... params) {
				
				ArrayList<Song> allSongs = PlaylistStore.getAllSongs(getActivity());
				
				Log.i("", "数据库所有歌曲数量："+allSongs.size());
				
				List<Song> localSongs = adapter.getAllSongs();
				
				Log.i("", "项目内歌曲数量："+localSongs.size());
				
				
				for (int i = 0; i < allSongs.size(); i++) 
				{
					//找到新歌曲
					boolean isExist = false;
					for (int j = 0; j < localSongs.size(); j++)
					{
						if(localSongs.get(j).getId()==allSongs.get(i).getId())
						{
							isExist = true;
							break;
						}
					}
					//没在本地列表中找到则为新歌曲
					if(isExist == false)
					{
						Log.i("", "找到新歌曲");
						// Depends on PlaylistStore.playlistIds having been loaded, as
						// initDefaultPlaylist does; if that list is empty, get(0) throws.
						long playlistId = Long.parseLong(PlaylistStore.playlistIds.get(0));
						List<Song> songs = new ArrayList<Song>();
						songs.add(allSongs.get(i));
						PlaylistStore.addSongsToPlaylist(getActivity(), songs, playlistId);
					}
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(String result) {
				
				// onPostExecute runs on the main thread after every addition, so the adapter and
				// dialog are updated there.
				super.onPostExecute(result);

				//刷新列表界面
				adapter.reloadPlaylists();
				adapter.notifyDataSetChanged();
				progressDialog.dismiss();
			}
		};
		task.execute("");
	}
	
	/**
	 * android4.4.0以下，这个方式可以扫描到
	 */
	private void scanMedia() {

		// From KitKat on, the comparison runs at once against what the media store already holds.
		// Below it, a mounted broadcast for the external storage root starts the media scanner,
		// and the receiver runs the comparison when the scan ends.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			syncNewSongs();
		} else {
			IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
			intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
			// The scanner broadcasts carry a file URI, so the filter needs the file scheme to
			// match them.
			intentFilter.addDataScheme("file");
			scanReceiver=new ScanSdReceiver();
			getActivity().registerReceiver(scanReceiver, intentFilter);
			getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
					Uri.parse("file://" + Environment.getExternalStorageDirectory())));
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		Log.i("", "onRequestPermissionsResult");

		// Checks the permission again instead of reading grantResults, so the result of any
		// request can start the build.
		if(PermissionChecker.hasPermission(getActivity(),Manifest.permission.READ_EXTERNAL_STORAGE))
		{
			Log.i("", "get Manifest.permission.READ_EXTERNAL_STORAGE success !");
			initDefaultPlaylist();
			initListView();
		}

	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		if(quickControlFragment!=null)
		{
			// Keeps the bar's refresh loop in step with this page's visibility.
			quickControlFragment.setUserVisibleHint(isVisibleToUser);
		}

		if(isVisibleToUser){
			// The list is built on the first visible hint only; a non-null adapter means it
			// already exists. Before the view exists, or without read permission, onCreateView or
			// onRequestPermissionsResult builds it.
			if(adapter==null&&listView!=null&&PermissionChecker.hasPermission(getActivity(),Manifest.permission.READ_EXTERNAL_STORAGE)){
				initDefaultPlaylist();
				initListView();
			}
		}
	}
}
