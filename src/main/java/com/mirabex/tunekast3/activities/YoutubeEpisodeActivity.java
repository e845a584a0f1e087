/*
 * Plays one YouTube video by id with the YouTube Android Player API, optionally after a pre-roll
 * interstitial ad. onCreate injects its fields, reads the video id from the intent and the
 * developer key from the preferences kept by YoutubeChannelActivity, and closes with a toast if
 * either is missing. When EXTRA_NEED_TO_SHOW_AD_VIDEO is set and ad data is stored, it requests an
 * interstitial and starts the video only once the ad fails to arrive or is closed; otherwise it
 * starts the video at once. A start broadcast is sent on creation and a stop broadcast when the
 * activity finishes, at which point the player is released and isClosed turns true.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.norvazo.logging.LogFactory;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.google.inject.Inject;

import java.util.HashMap;

import roboguice.RoboGuice;

public class YoutubeEpisodeActivity extends YouTubeBaseActivity implements ClosableEntity {
	
	public static final String EXTRA_NEED_TO_SHOW_AD_VIDEO = "EXTRA_NEED_TO_SHOW_AD_VIDEO";
	public static final String YOUTUBE_PRE_ROLL_VIDEO_TAG  = "YoutubePreRollVideo";
	
	private static final int RECOVERY_DIALOG_REQUEST = 1;
	
	private String developerKey = null;
	private String videoId = null;
	
	/**
	 * Taken from the EXTRA_NEED_TO_SHOW_AD_VIDEO intent extra, false when absent.
	 */
	private boolean showAdBeforeVideo = false;
	
	@Inject
	private InterstitialController interstitialController;
	@Inject
	private TestingHelper testingHelper;
	
	private YouTubePlayerView  playerView;
	private YouTubePlayer      youtubePlayer;
	private WebView            webView;
	
	private HandlerWrapper handlerWrapper;
	
	/**
	 * Reported through isClosed(); set only in onPause when the activity is finishing, and the
	 * activity passes itself to its HandlerWrapper as the ClosableEntity.
	 */
	private boolean isClosed = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);		
		isClosed = false;
		
		// Bound to the main looper, so runnables posted here, including startYoutubeVideo, run on
		// the UI thread.
		handlerWrapper = new HandlerWrapper(this, new Handler(Looper.getMainLooper()), this);
		// Fields marked @Inject are filled in here; this must happen before testingHelper and
		// interstitialController are used below.
		RoboGuice.injectMembers(getApplicationContext(), this);		
		
		setContentView(R.layout.youtube_episode_activity);
		
		testingHelper.test(100, this, savedInstanceState);
		
		videoId      = getIntent().getStringExtra(YoutubeChannelActivity.EXTRA_VIDEO_ID);		
		developerKey = YoutubeChannelActivity.loadYoutubeDeveloperKey(this);
		showAdBeforeVideo = getIntent().getBooleanExtra(EXTRA_NEED_TO_SHOW_AD_VIDEO, false);
		
		playerView = (YouTubePlayerView) findViewById(R.id.youtube_player);
		webView    = (WebView) findViewById(R.id.youtube_web_view);
		
		// Paired with the StopAction broadcast sent from onPause when finishing.
		sendBroadcast(new Intent("com.mirabex.SAMPLE_STATION.VideoActivity.StartAction"));
		
		// Both the id and the key are required; without either there is nothing to play, so the
		// screen closes.
		if (videoId != null && developerKey != null) {
			if (showAdBeforeVideo) {
				LogFactory.get().i(YoutubeEpisodeActivity.class, "need to show ad video");
				
				AdInterstitialData adData = interstitialController.prefs().loadPageMasterAdVideoData();
				if (adData != null) {
					HashMap<String, Object> mapParameters = adData.mapParameters();
					String siteId = adData.getSiteId();
					String pubId  = adData.getPartnerId();
					
					interstitialController.createInterstitial(
							YOUTUBE_PRE_ROLL_VIDEO_TAG, 
							this,
							mapParameters,
							pubId,
							siteId,
							new InterstitialController.OperationComplete() {
								@Override
								public void onComplete(boolean result) {
									// On success the ad is displayed and the video waits for the
									// close callback below; on failure the video starts straight
									// away.
									if (result == true) {
										LogFactory.get().i(YoutubeEpisodeActivity.class, "Received ad video - display.");
										
										interstitialController.tryDisplayInterstitial(YOUTUBE_PRE_ROLL_VIDEO_TAG, YoutubeEpisodeActivity.this);
									}
									else {
										// Posted through handlerWrapper so the player starts on
										// the main looper, whichever thread delivered the
										// callback.
										handlerWrapper.post(new Runnable() {
											@Override
											public void run() {
												LogFactory.get().i(YoutubeEpisodeActivity.class, "Fail to receive ad video - show youtube video.");
												
												startYoutubeVideo();
											}
										}); 
									}
								}
							},
							new Runnable() {
								@Override
								public void run() {
									handlerWrapper.post(new Runnable() {
										@Override
										public void run() {
											LogFactory.get().i(YoutubeEpisodeActivity.class, "Ad was closed - show youtube video.");
											
											startYoutubeVideo();
										}
									}); 
								}
							});
				}
				else {
					LogFactory.get().w(YoutubeEpisodeActivity.class, "There is no page master ad properties.");
					
					// No stored ad data, so the video plays without a pre-roll.
					startYoutubeVideo();
				}			
			}
			else {
				LogFactory.get().i(YoutubeEpisodeActivity.class, "No need to show ad video - show youtube video.");
				
				startYoutubeVideo();
			}
		}
		else {			
			Toast.makeText(YoutubeEpisodeActivity.this,
						   "Fail to get video id or developer key id",
						   Toast.LENGTH_LONG).show();
			
			finish();
		}
	}
	
	@Override
	public boolean isClosed() {
		return isClosed;
	}
	
	private void startYoutubeVideo() {
		LogFactory.get().i(YoutubeEpisodeActivity.class, "Show youtube video.");
		
		// Initialization is asynchronous; the video is loaded only when the player was not
		// restored from saved state, which already has its own video.
		playerView.initialize(developerKey, new YouTubePlayer.OnInitializedListener() {
			@Override
			public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
				youtubePlayer = player;
				if (!wasRestored) {
					youtubePlayer = player;
					youtubePlayer.loadVideo(videoId);
				}				
			}
			
			@Override
			public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {				
				// On failure a generic message box is shown and the activity stays open.
				DialogUtils.showMessageBox(YoutubeEpisodeActivity.this, YoutubeEpisodeActivity.this.getString(R.string.youtube_common_error_message));
			}
		});
	}
	
	private void playVideoInWebView(String videoId) {		
		playerView.setVisibility(View.GONE);
		
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setVisibility(View.VISIBLE);
		
		WebChromeClient client = new WebChromeClient();
		webView.setWebChromeClient(client);
		
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setPluginState(WebSettings.PluginState.ON);
		
		String url = "http://www.youtube.com/v/" + videoId;
		webView.loadUrl(url);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		testingHelper.test(101, YoutubeEpisodeActivity.this);
		
		interstitialController.resume(getApplicationContext());
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Cleanup happens only when the activity is finishing, not on a temporary pause.
		if (isFinishing()) {
			testingHelper.test(104, YoutubeEpisodeActivity.this);
			
			isClosed = true;
			
			if (youtubePlayer != null) {
				// Released and nulled so the finished activity keeps no player.
				youtubePlayer.release();
				youtubePlayer = null;
			}
			
			// The WebView is stopped and destroyed here, so onDestroy does not touch it.
			webView.stopLoading();
			webView.destroy();
			sendBroadcast(new Intent("com.mirabex.SAMPLE_STATION.VideoActivity.StopAction"));
		}
		else {
			testingHelper.test(103, YoutubeEpisodeActivity.this);
		}
	}

    @Override
	protected void onDestroy() {
		testingHelper.test(105, YoutubeEpisodeActivity.this);
		
    	super.onDestroy();
	}
    
}
