/*
 * Runs the full now-playing screen: it sets its toolbar as the activity's action bar and wires
 * previous, next, play/pause and play-mode controls to the shared play service. It seeks when a
 * drag on the progress bar ends. A one-second loop posted from onCreateView refreshes progress,
 * times, title, artist and album art from the service until onDestroy removes it. The play/pause
 * and play-mode icons change only at creation and after their own clicks, not in the loop.
 */
package com.music.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.MyApplication;
import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.ui.widget.PlayPauseDrawable;
import com.music.service.MusicPlayService;
import com.music.util.PlaylistStore;

public class Timber3 extends Fragment implements View.OnClickListener
{
	private ImageView albumArt,shuffleButton,repeatButton,previousButton,nextButton;
    private TextView titleText,artistText,albumText,elapsedText,durationText;
    private SeekBar progressSeekBar;
	private MusicPlayService playService;
	private FloatingActionButton playPauseFab;
    private long currentAlbumId;
	/**
	 * One drawable is reused for the floating button and tinted black in initView.
	 */
	PlayPauseDrawable playPauseDrawable = new PlayPauseDrawable();

	/**
	 * Modes 1, 2 and 3 map to the single, repeat and shuffle icons; any other value leaves the
	 * current icon.
	 */
	private void updateRepeatIcon()
	{
		switch (playService.getPlayMode())
		{
			case 1:
				repeatButton.setImageResource(R.drawable.ic_player_mode_single);
				break;
			case 2:
				repeatButton.setImageResource(R.drawable.ic_player_mode_repeat);
				break;
			case 3:
				repeatButton.setImageResource(R.drawable.ic_player_mode_shuffle);
				break;
		}
	}

	private void initView(View view)
	{
		albumArt = (ImageView)view.findViewById(R.id.album_art);

		titleText = (TextView)view.findViewById(R.id.song_title);
		artistText = (TextView)view.findViewById(R.id.song_artist);
		shuffleButton = (ImageView)view.findViewById(R.id.shuffle);
		repeatButton = (ImageView)view.findViewById(R.id.repeat);
		progressSeekBar = (SeekBar)view.findViewById(R.id.song_progress);
		albumText = (TextView)view.findViewById(R.id.song_album);
		elapsedText = (TextView)view.findViewById(R.id.song_elapsed_time);
		durationText = (TextView)view.findViewById(R.id.song_duration);
		previousButton = (ImageView)view.findViewById(R.id.previous);
		playPauseFab = (FloatingActionButton)view.findViewById(R.id.playpausefloating);
		nextButton = (ImageView)view.findViewById(R.id.next);
		playPauseFab.setOnClickListener(this);
		previousButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		repeatButton.setOnClickListener(this);

		playPauseDrawable.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
		playPauseFab.setImageDrawable(playPauseDrawable);

		progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				// Seeks only when the drag ends, so moving the thumb does not seek at every step;
				// the bar's range comes from getDuration in the refresh loop.
				playService.seekTo(seekBar.getProgress());
			}
		});
	}
	
	/**
	 * Turns milliseconds into mm:ss, padding values below 10 with a zero, and minutes do not roll
	 * into hours. Example: 754321 ms gives 754 s, which is 12 min 34 s, so "12:34"; 3725000 ms
	 * gives "62:05".
	 */
	public String formatTime(int duration)
	{
		int second = duration/1000;
		int minute = second/60;
		second = second%60;
		String minuteStr = minute<10?"0"+minute:minute+"";
		String secondStr = second<10?"0"+second:second+""; 
		return minuteStr+":"+secondStr;
	}

	public void updatePlayPauseIcon()
	{
		if(playService.isPlaying()) {
			playPauseDrawable.showPause(false);
		}
		else
		{
			playPauseDrawable.showPlay(false);
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_timber3, container , false);

		playService = ((MyApplication)getActivity().getApplication()).getPlayService();

		Toolbar mToolbar = (Toolbar) view.findViewById(R.id.tool_bar);
		((AppCompatActivity)getActivity()).setSupportActionBar(mToolbar);

		// getSupportActionBar returns the toolbar just set, which then gets the back icon and the
		// Music title.
		ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		actionBar.setHomeAsUpIndicator(R.drawable.back);
		actionBar.setDisplayHomeAsUpEnabled(true);

		actionBar.setTitle(getString(R.string.Music));

		initView(view);
		updatePlayPauseIcon();
		updateRepeatIcon();

		// Starts the one-second refresh, once however often the view is made. onDestroy removes it.
		handler.removeCallbacks(updateRunnable);
		handler.post(updateRunnable);

		return view;
	}
	
	Handler handler = new Handler();

	/**
	 * Exceptions are caught so the loop keeps posting itself every second. Album art is fetched
	 * only when the album id differs from currentAlbumId, which starts at 0, and a null bitmap
	 * shows the placeholder.
	 */
	Runnable updateRunnable = new Runnable() {
		@Override
		public void run() {
			Log.i("", "更新UI");
			try {

				progressSeekBar.setMax(playService.getDuration());
				progressSeekBar.setProgress(playService.getCurrentPosition());

				titleText.setText(playService.getTitle());
				artistText.setText(playService.getArtist());
				elapsedText.setText(formatTime(playService.getCurrentPosition()));
				durationText.setText(formatTime(playService.getDuration()));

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
	public void onClick(View view)
	{
		switch(view.getId())
		{
			case R.id.playpausefloating:
				playService.togglePlay();
				updatePlayPauseIcon();
				break;
			case R.id.previous:
				// Previous and next refresh nothing here; the next tick of the loop shows the new
				// song within a second.
				playService.previous();
				break;
			case R.id.next:
				playService.next();
				break;
			case R.id.repeat:
				// Cycles the mode from 1 to 2 to 3 and back to 1. Any other mode stays unchanged,
				// and the icon is then updated to match.
				switch (playService.getPlayMode())
				{
					case 1:
						playService.setPlayMode(2);
						break;
					case 2:
						playService.setPlayMode(3);
						break;
					case 3:
						playService.setPlayMode(1);
						break;
				}

				updateRepeatIcon();
				break;
			default:
				break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the loop, which otherwise keeps posting itself through the handler after the
		// screen is gone.
		handler.removeCallbacks(updateRunnable);
	}
}
