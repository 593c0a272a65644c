/*
 * Shows a compact now-playing bar with title, artist, album art, progress and a play/pause button,
 * and tapping the bar opens NowPlayingActivity. A one-second loop on the handler reads everything
 * from the shared play service. setUserVisibleHint(true) posts the loop and false removes it, so
 * the parent page must pass its visibility on. The button toggles playback and updates its icon at
 * once instead of waiting for the next tick.
 */
package com.music.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.MyApplication;
import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.music.activity.NowPlayingActivity;
import com.music.service.MusicPlayService;
import com.music.util.PlaylistStore;
import com.music.widget.PlayPauseButton;

public class QuickControlFragment extends Fragment implements View.OnClickListener
{
	private ImageView albumArt;
	private TextView titleText;
	private TextView artistText;
	private PlayPauseButton playPauseButton;
	private RelativeLayout topContainer;
	private long currentAlbumId;
	private ProgressBar progressBar;
	private MusicPlayService playService;

	private void initView(View view)
	{
		albumArt = (ImageView)view.findViewById(R.id.album_art_nowplayingcard);
		progressBar = (ProgressBar)view.findViewById(R.id.song_progress_normal);
		titleText = (TextView)view.findViewById(R.id.title);
		artistText = (TextView)view.findViewById(R.id.artist);
		playPauseButton = (PlayPauseButton)view.findViewById(R.id.play_pause);
		topContainer = (RelativeLayout)view.findViewById(R.id.topContainer);
		playPauseButton.setOnClickListener(this);
	}
	
	/**
	 * Animates the button only when the service's state differs from the cached isPlaying, so
	 * ticks with no change leave the icon alone. isPlaying starts false, so a first sync during
	 * playback animates once.
	 */
	public void syncPlayState()
	{
		boolean currentPlayState = playService.isPlaying();
		if(isPlaying!=currentPlayState)
		{
			isPlaying = currentPlayState;
			playPauseButton.setPlayed(isPlaying);
			playPauseButton.playAnimation();
		}
	}
	private boolean isPlaying;
	@Override
	public void onClick(View view)
	{
		switch (view.getId()) 
		{
			case R.id.play_pause:
				playService.togglePlay();
				syncPlayState();
				break;

			default:
				break;
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.bottom_nowplaying_card, container , false);

		playService = ((MyApplication)getActivity().getApplication()).getPlayService();

		initView(view);
		syncPlayState();

		topContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent nowPlayingIntent=new Intent(getActivity(),NowPlayingActivity.class);
				startActivity(nowPlayingIntent);
			}
		});
		return view;
	}
	Handler handler = new Handler();

	/**
	 * Any exception, such as a view not created yet when the hint comes before onCreateView, is
	 * caught, so the loop still posts itself again every second until removeCallbacks.
	 */
	Runnable updateRunnable = new Runnable() {
		@Override
		public void run() {
			Log.i("", "QuickControlFragment 更新UI");
			try {
				syncPlayState();
				progressBar.setMax(playService.getDuration());
				progressBar.setProgress(playService.getCurrentPosition());

				titleText.setText(playService.getTitle());
				artistText.setText(playService.getArtist());

				// Album art is loaded only when the album id changes, so the bitmap is not fetched
				// every second; currentAlbumId starts at 0, and a null bitmap shows the
				// placeholder.
				if(playService.getCurrentSong().getAlbumId()!=currentAlbumId)
				{
					currentAlbumId = playService.getCurrentSong().getAlbumId();
					Bitmap currentBitmap = PlaylistStore.getAlbumArt(getActivity(), currentAlbumId);
					if(currentBitmap!=null)
						albumArt.setImageBitmap(currentBitmap);
					else
						albumArt.setImageResource(R.drawable.ic_empty_music2);
				}
			}catch (Exception e){
				e.printStackTrace();
			}
			handler.postDelayed(updateRunnable, 1000);
		}
	};

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		Log.i("", "isVisibleToUser:" + isVisibleToUser);
		if(isVisibleToUser)
		{
			handler.post(updateRunnable);
		}
		else {
			handler.removeCallbacks(updateRunnable);
		}
	}
}
