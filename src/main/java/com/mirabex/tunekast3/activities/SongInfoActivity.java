/*
 * Shows the details of one song fetched from the URL in the NXT_SCRN_URL extra: title, artist and
 * album lines, cover art at screen width and a numbered track list. onCreate greys out the audio
 * sample, video sample and buy buttons and starts the fetch. The fetch callback stores the result
 * in songInfo and hands over to initializeSongInfoUi, which enables only the buttons whose URL is
 * present. The audio sample plays through audioUiController, and a broadcast receiver keeps the
 * button label and audioSampleIsPlaying in step with playback events.
 */
package com.mirabex.tunekast3.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.SongInfo;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.JSONSharedPreferencesStorage;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.norvazo.cache.atlas.AtlasCache;
import com.norvazo.logging.LogFactory;
import com.norvazo.utils.StringUtils;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.net.SocketTimeoutException;

import roboguice.inject.InjectView;

@SuppressWarnings("deprecation")
public class SongInfoActivity extends BaseAdActivityGroup {
	/**
	 * Intent extra key for the URL the details are fetched from; it is read only on a fresh start,
	 * since a recreated screen takes the URL from the restored songInfo.
	 */
	public static final String NXT_SCRN_URL = "nxt_scrn_url";

	@InjectView(R.id.buy_button)
	private Button buyButton;
	
	@InjectView(R.id.header_title_textview)
	private TextView headerTitleTextView;
	
	@InjectView(R.id.song_info_layout)
	private LinearLayout songInfoLayout;
	
	@InjectView(R.id.audiosample_button)
	private Button audiosampleButton;
	
	@InjectView(R.id.videosample_button)
	private Button videsampleButton;
	
	@InjectView(R.id.song_textview)
	private TextView songTextView;
	
	@InjectView(R.id.album_textview)
	private TextView albumTextView;
	
	@InjectView(R.id.artist_textview)
	private TextView artistTextView;
	
	@InjectView(R.id.song_info_imageview)
	private ImageView songInfoImageView;
	
	@InjectView(R.id.album_songs_title_textview)
	private TextView albumSongsTitleTextView;
	
	@InjectView(R.id.song_title_textview)
	private TextView songTitleTextView;

	@InjectView(R.id.artist_title_textview)
	private TextView artistTitleTextView;

	@InjectView(R.id.album_title_textview)
	private TextView albumTitleTextView;
	
	@InjectView(R.id.header_back_button)
	private Button headerBackButton;
	
	@InjectView(R.id.header_back_button_area)
	private FrameLayout backButtonArea;

	@InjectView(R.id.indicator_image_view)
	private ImageView indicatorImageView;

	@InjectView(R.id.songinfo_main_layout)
	private ViewGroup mainLayout;

    @InjectView(R.id.admarvel_view)
    private AdMarvelView adMarvelView;

    @InjectView(R.id.admarvel_container)
    private RelativeLayout adMarvelContainer;

	/**
	 * URL the details are loaded from; onReady copies it into songInfo so it survives a save and
	 * restore.
	 */
	private String url;

	/**
	 * Becomes true on a buffering, play or resume broadcast and false on pause or stop; the audio
	 * sample button uses it to choose between stopping and starting.
	 */
	private boolean audioSampleIsPlaying = false;

	@Inject @Named("current_master")
	private AtlasCache oneImageAtlasCache;

	/**
	 * Replaced by the fetched object in onReady and by the stored copy in onRestore; until the
	 * fetch returns, its URL getters decide whether button clicks do anything.
	 */
	@Inject
	private SongInfo songInfo;

	@InjectView(R.id.songinfo_empty_layout)
	private FrameLayout songinfoEmptyLayout;
	
	private TunekastReceiver audioUiControllerReceiver;
	
	/**
	 * Set in onCreate from whether the radio was running when this screen opened.
	 */
	protected boolean radioWasPlaying = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// A recreated screen whose saved SongInfo backup is empty has nothing to show or refetch
		// from, so it closes before touching any views.
		if (savedInstanceState != null && storageDAO.hasEmptyRestore(SongInfo.class)){
			finish();
			return;
		}

		audioSampleIsPlaying = false;

		if (!audioUiController.isRadioStopped()){
			radioWasPlaying = true;
		} else {
			radioWasPlaying = false;
		}
		
		// All three buttons start disabled and grey; initializeSongInfoUi enables each one only
		// once the fetched data holds the matching URL.
		disableButton(videsampleButton);
		audiosampleButton.setText(R.string.audio_sample_button);
		disableButton(audiosampleButton);
		disableButton(buyButton);
		// On a fresh start the URL comes from the launching intent; after recreation it comes from
		// songInfo, whose URL onReady set before the backup was taken.
		if (savedInstanceState == null) {
			url = getIntent().getStringExtra(NXT_SCRN_URL);
		} else {
			url = songInfo.getUrl();
		}
		showIndicator(indicatorImageView);
		headerBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		audiosampleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One button toggles: it stops the sample while one is buffering or playing, and
				// otherwise starts it only if an audio URL is present, so an empty URL makes the
				// click do nothing.
				if (audioSampleIsPlaying){
					audioUiController.stopEpisode();
				} else {
					if (StringUtils.isNotEmpty(songInfo.getAudioUrl())) {
						audioUiController.onPlayEpisode(null, songInfo.getAudioUrl(), null);
					}
				}
			}
		});
		videsampleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (StringUtils.isNotEmpty(songInfo.getVideoUrl())) {
					// Opens the video player with the sample URL and asks it to close itself when
					// playback completes.
					Intent activityIntent = new Intent();
					activityIntent.putExtra("uri", songInfo.getVideoUrl());
					activityIntent.putExtra("finish_on_completion", true);
					activityIntent.setClass(SongInfoActivity.this, VideoActivity.class);
					activityIntent.setPackage(getPackageName());
					MirabexAppUtils.openActivity(SongInfoActivity.this, VideoActivity.class, activityIntent);
				}
			}
		});
		buyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (StringUtils.isNotEmpty(songInfo.getMercSongUrl())) {
					MirabexAppUtils.openBrowser(SongInfoActivity.this, songInfo.getMercSongUrl());
				}
			}
		});
		initializeSongInfo();
		expandTouchArea(backButtonArea, headerBackButton);
		initializeAdBanner();
		
		
		getAudioUiControllerReceiver().registerReceiver(this, getIntentFilter());
	}


	/**
	 * Lists the five audio sample events the receiver reacts to; onCreate and onResume register
	 * the receiver with it.
	 */
	private IntentFilter getIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.mirabex.SAMPLE_STATIONAudioUiController.BufferingEpisode");
		intentFilter.addAction("com.mirabex.SAMPLE_STATIONAudioUiController.PlayEpisode");
		intentFilter.addAction("com.mirabex.SAMPLE_STATIONAudioUiController.PauseEpisode");
		intentFilter.addAction("com.mirabex.SAMPLE_STATIONAudioUiController.ResumeEpisode");
		intentFilter.addAction("com.mirabex.SAMPLE_STATIONAudioUiController.StoppedEpisode");
		return intentFilter;
	}
	/**
	 * Created once and reused, so onPause unregisters the same instance that was registered.
	 * Buffering, play and resume mark the sample as playing and relabel the button; pause and stop
	 * restore the default label and clear the flag. Actions are compared without regard to case,
	 * and any other action leaves the state untouched.
	 */
	public TunekastReceiver getAudioUiControllerReceiver() {
		if ( audioUiControllerReceiver == null) {
			audioUiControllerReceiver = new TunekastReceiver() {


				@Override
				public void onReceive(Context context, Intent intent) {
					String intentAction = intent.getAction();
					if ("com.mirabex.SAMPLE_STATIONAudioUiController.BufferingEpisode".equalsIgnoreCase(intentAction)) {
						audiosampleButton.setText(R.string.audio_sample_button_buffering_text);
						audioSampleIsPlaying = true;
					} else if ("com.mirabex.SAMPLE_STATIONAudioUiController.PlayEpisode".equalsIgnoreCase(intentAction)) {
						audiosampleButton.setText(R.string.audio_sample_button_playing_text);
						audioSampleIsPlaying = true;
					} else if ("com.mirabex.SAMPLE_STATIONAudioUiController.ResumeEpisode".equalsIgnoreCase(intentAction)) {
						audiosampleButton.setText(R.string.audio_sample_button_playing_text);
						audioSampleIsPlaying = true;
					} else if  ("com.mirabex.SAMPLE_STATIONAudioUiController.PauseEpisode".equalsIgnoreCase(intentAction)){
						audiosampleButton.setText(R.string.audio_sample_button);
						audioSampleIsPlaying = false;
					} else if  ("com.mirabex.SAMPLE_STATIONAudioUiController.StoppedEpisode".equalsIgnoreCase(intentAction)){
						audiosampleButton.setText(R.string.audio_sample_button);
						audioSampleIsPlaying = false;
					}
				}
			};
		}
		return audioUiControllerReceiver;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving the screen ends any audio sample started from it.
		audioUiController.stopEpisode();
	}

	@Override
	protected void onPause() {
		// The receiver is removed before the superclass pause, so button updates stop while the
		// screen is in the background.
		getAudioUiControllerReceiver().unregisterReceiver(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		getAudioUiControllerReceiver().registerReceiver(this, getIntentFilter());
		// A sample that stopped while the screen was paused sent its broadcast to no receiver.
		if (audioUiController.isEpisodeStoppedy()) {
			audiosampleButton.setText(R.string.audio_sample_button);
			audioSampleIsPlaying = false;
		}
	}

	@Override
	protected void onSave() {
		// Stores songInfo, including the URL set in onReady, so onRestore can reload it and
		// onCreate can refetch from that URL.
		storageDAO.backupData(SongInfo.class, songInfo);
	}
	
	@Override
	protected void onRestore() {
		super.onRestore();
		this.songInfo = (SongInfo) storageDAO.restoreData(SongInfo.class);
	}

	@Override
	protected AdMarvelView getAdMarvelView() {
		return adMarvelView;
	}

	@Override
	protected ViewGroup getAdBannerContainer() {
		return adMarvelContainer;
	}

	@Override
	protected AdRequestProperties createAdBannerProperties() {
        // Ad banner settings are read as JSON from shared preferences under a fixed key.
        return JSONSharedPreferencesStorage.get("SHARED_PAGE_MASTER_AD_PROPERTIES", AdRequestProperties.class, preferences);
	}

	private void initializeSongInfo() {
		// Fetches asynchronously, with callbacks delivered through handlerWrapper. On a timeout a
		// connection error toast is shown and the loading indicator stays up; other errors are
		// only logged, which leaves the buttons disabled and the detail layout unfilled.
		mirabexHttpUtils.getSongInfo(url, handlerWrapper, new DataCallback<SongInfo>() {
			
			@Override
			public void onTimeout(SocketTimeoutException e) {
				Toast.makeText(SongInfoActivity.this, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
				LogFactory.get().e(SongInfoActivity.class, "timeout exception", e);
			}
			
			@Override
			public void onReady(SongInfo data) {
				songInfo = data;
				// The URL is copied in so a later onSave backup carries it for refetching after
				// recreation.
				songInfo.setUrl(url);
				hideIndicator(indicatorImageView);
				initializeSongInfoUi();
			}
			
			@Override
			public void onError(Exception e) {
				LogFactory.get().e(SongInfoActivity.class, "getSongInfo(...) error ", e);
			}
		});
	}

    private void initializeSongInfoUi() {
        // Each button is enabled only for a non-empty URL, so missing media leaves it grey and
        // inert.
        if (StringUtils.isNotEmpty(songInfo.getVideoUrl())) {
            enableButton(videsampleButton);
        }
        if (StringUtils.isNotEmpty(songInfo.getAudioUrl())) {
            enableButton(audiosampleButton);
        }
        if (StringUtils.isNotEmpty(songInfo.getMercSongUrl())) {
            enableButton(buyButton);
        }
        songInfoLayout.setVisibility(View.VISIBLE);
        // The cover is requested at the full screen width and, once loaded, shown as a square of
        // that size; for example a 720-pixel-wide screen gets a 720 by 720 image view. A null
        // drawable leaves the image view unchanged.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        final int width = metrics.widthPixels;
        oneImageAtlasCache.loadOrGetDrawable(songInfo.getCoverArt(), null, null, width, null,
                false, null, new AtlasCache.LoadDrawableCallback() {

                    @Override
                    public void loaded(Drawable drawable, Object state) {
                        if (drawable != null) {
                            ViewGroup.LayoutParams params = songInfoImageView.getLayoutParams();
                            params.width = width;
                            params.height = width;
                            songInfoImageView.setLayoutParams(params);
                            songInfoImageView.setImageDrawable(drawable);
                        }
                    }

                }, handlerWrapper.getHandler());


        // The seven text lines fill, in order, the song, artist and album title and value pairs
        // and the track list heading; getLine2 also supplies the header title.
        songTitleTextView.setText(songInfo.getLine1());
        songTextView.setText(songInfo.getLine2());
        headerTitleTextView.setText(songInfo.getLine2());
        artistTitleTextView.setText(songInfo.getLine3());
        artistTextView.setText(songInfo.getLine4());
        albumTitleTextView.setText(songInfo.getLine5());
        albumTextView.setText(songInfo.getLine6());
        albumSongsTitleTextView.setText(songInfo.getLine7());
        // Each track is inflated as its own text view and appended to the detail layout, numbered
        // from one: index 0 shows as "1. " followed by its title.
        if (songInfo.getSize() > 0) {
            for (int i = 0; i < songInfo.getSize(); i++) {
                String song = songInfo.getSong(i);
                TextView songTitle = (TextView) getLayoutInflater().inflate(R.layout.song_text, null);
                songTitle.setText(i + 1 + ". " + song);
                songInfoLayout.addView(songTitle);
            }
        }
    }

	/**
	 * Pairs the disabled state with dark grey text; enableButton sets it back to blue.
	 */
	private void disableButton(Button button) {
		button.setEnabled(false);
		button.setTextColor(getResources().getColor(R.color.color_dark_gray));
	}

	private void enableButton(Button button) {
		button.setEnabled(true);
		button.setTextColor(getResources().getColor(R.color.color_text_blue));
	}
	
	@Override
	protected int getContentViewId() {
		// The empty frame layout is the container for this screen's content, filled completely per
		// getContentViewLayoutParams.
		return R.id.songinfo_empty_layout;
	}
	
	@Override
	protected ViewGroup.LayoutParams getContentViewLayoutParams() {
		return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}
	
	@Override
	protected int getExtendedActivityLayoutId() {
		return R.layout.songinfo_layout;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// On a back key press the event is consumed when onExiting() returns false, so the screen
		// stays open; otherwise, and for all other keys and actions, the superclass handles it.
		switch (event.getAction()) {
        case KeyEvent.ACTION_DOWN:
        	switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				if (!onExiting()) {
					return true;
				}
				break;
			}
        }
		return super.dispatchKeyEvent(event);
	}

}
