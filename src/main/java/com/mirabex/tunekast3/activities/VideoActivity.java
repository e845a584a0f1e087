/*
 * Plays one video full screen from the URI in the launch intent, optionally after a pre-roll
 * interstitial ad. onCreate sets up the window. When ad data is stored, it asks
 * interstitialController to create the ad; a failed load or the ad closing posts startVideo to the
 * handler, while no stored ad data starts the video at once. startVideo reads the URI and finish
 * flag, shows the close button and starts playback. onPrepared then hides the progress views, and
 * onCompletion may finish the screen.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.mirabex.media.MediaServiceFacade;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.norvazo.logging.LogFactory;

import java.util.HashMap;

import roboguice.inject.InjectView;

public class VideoActivity extends BaseAdActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

	/**
	 * Broadcast when the activity finishes, limited to this app's package.
	 */
	public static final String VIDEO_STOP_ACTION = "com.mirabex.SAMPLE_STATION.VideoActivity.StopAction";

	/**
	 * Broadcast once from onCreate, before any ad or video is shown.
	 */
	public static final String VIDEO_START_ACTION = "com.mirabex.SAMPLE_STATION.VideoActivity.StartAction";
	
	public static final String URI_PARAMETER = "uri";

	public static final String FINISH_ON_COMPLETION_PARAMETER = "finish_on_completion";

	/**
	 * Tag that links the created interstitial with the later display call.
	 */
	public static final String VIDEO_ACTIVITY_PRE_ROLL_VIDEO_TAG = "VideoActivityPreRollVideo";
	
	@InjectView(R.id.video_view)
	private VideoView videoView;
	
	@InjectView(R.id.video_progressbar)
	private View progressBar;
	
	@InjectView(R.id.video_textview)
	private TextView progressTextView;

	@InjectView(R.id.video_close)
	private View closeButton;
	
	/**
	 * Read from the intent in startVideo; false when the extra or the extras are absent.
	 */
	private boolean finishOnCompletion;
	
	private Uri mUri;
	
	/**
	 * False until startVideo runs; while false, onBackPressed ignores the back key, so the ad
	 * stage cannot be left that way.
	 */
	private boolean isStarted;

	/** Where the video was, and whether it played, when the screen paused **/
	private int pausedPosition;
	private boolean pausedPlaying;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Request full screen mode
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		Window window = getWindow();
		// Window features must be requested before setContentView, which follows.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		window.setFormat(PixelFormat.TRANSLUCENT); // itt adom meg a szin formatumot
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.video_activity);
		isStarted = false;
		sendBroadcast(new Intent(VIDEO_START_ACTION));
		closeButton.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		LogFactory.get().i(VideoActivity.class, "show ad video");
		AdInterstitialData pageMasterAdVideo = interstitialController.prefs().loadPageMasterAdVideoData();
		if(pageMasterAdVideo != null){
			
			HashMap<String, Object> targetParams = pageMasterAdVideo.mapParameters();
			String siteId = pageMasterAdVideo.getSiteId();
			String partnerId = pageMasterAdVideo.getPartnerId();

			interstitialController.createInterstitial(VIDEO_ACTIVITY_PRE_ROLL_VIDEO_TAG, this, targetParams, partnerId, siteId,
					new InterstitialController.OperationComplete() {

				@Override
				public void onComplete(boolean success) {
					// On success the ad is shown, and the video starts only when the close
					// runnable runs; on failure the video starts through the handler, so
					// startVideo runs on the handler's thread.
					if (success){
						LogFactory.get().i(VideoActivity.class, "Received ad video - display.");
						interstitialController.tryDisplayInterstitial(VIDEO_ACTIVITY_PRE_ROLL_VIDEO_TAG, VideoActivity.this);
					} else {
						handlerWrapper.post(new Runnable() {
							@Override
							public void run() {
								LogFactory.get().i(VideoActivity.class, "Fail to receive ad video - show video.");
								startVideo();
							}
						});
					}
				}
			}, new Runnable() {

				@Override
				public void run() {
					handlerWrapper.post(new Runnable() {
						@Override
						public void run() {
							LogFactory.get().i(VideoActivity.class, "Ad was closed - show video.");
							startVideo();
						}
					});
				}
			})
			;
		} else {
			LogFactory.get().w(VideoActivity.class, "There is no page master ad properties.");
			startVideo();
		}

		
	}

	private void startVideo(){
		// With no extras the URL stays empty and finishOnCompletion keeps its default false.
		String url = "";
		isStarted = true;
		closeButton.setVisibility(View.VISIBLE);
		
		if (getIntent().getExtras() != null) {
			url  = getIntent().getExtras().getString(URI_PARAMETER);
			finishOnCompletion = getIntent().getExtras().getBoolean(FINISH_ON_COMPLETION_PARAMETER, false);
		}
		LogFactory.get().i(VideoActivity.class, "video url=" + url);

		videoView.setKeepScreenOn(true);
		progressBar.setKeepScreenOn(true);
		closeButton.setKeepScreenOn(true);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Listeners are set before the URI so preparation and completion callbacks reach this
		// activity.
		mUri = Uri.parse(url);
		videoView.setOnCompletionListener(this);
		videoView.setOnPreparedListener(this);
		videoView.setVideoURI(mUri);
		MediaController controller = new MediaController(this);
		videoView.setMediaController(controller);
		videoView.requestFocus();
		videoView.start();
	}

	@Override
	protected String getMyName() {
		return "VideoActivity";
	}
	
	@Override
	public void onBackPressed() {
		if (isStarted){
			super.onBackPressed();
		}
	}
	
	@Override
	protected boolean isPlayerStopped() {
		// audio service states 0 and 3 count as stopped
		int state = audioUiController.getRawAudioServiceState();
		// Reports stopped only when the audio service is stopped or paused and the video view is
		// not playing either.
		return 
				(state == MediaServiceFacade.STATE_STOPPED 
				|| state == MediaServiceFacade.STATE_PAUSED) 
				&&
				(!videoView.isPlaying());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Playback is stopped on every pause, and onResume takes it up again where it was; the
		// stop broadcast, limited to the app package, is sent only when the activity is finishing.
		pausedPosition = videoView.getCurrentPosition();
		pausedPlaying = videoView.isPlaying();
		videoView.stopPlayback();
		if (this.isFinishing()) {
			videoView.stopPlayback();
			Intent intent = new Intent(VIDEO_STOP_ACTION);
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		videoView.resume();
		// Restores the position saved in onPause and resumes playback only if it was running; for
		// example, pausing at 42000 ms during playback restarts at 42 s and plays, while a paused
		// video stays paused there.
		videoView.seekTo(pausedPosition);
		if (pausedPlaying) {
			videoView.start();
		}
	}


	public boolean onError(MediaPlayer mp, int arg1, int arg2) {
		LogFactory.get().i(VideoActivity.class, "Error");
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// RESULT_OK is set on every completion; the screen closes only if the caller asked for it.
		setResult(RESULT_OK);
		if (finishOnCompletion){
			finish();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		LogFactory.get().i(VideoActivity.class, "Prepared");
		// The buffering indicators stay up until the player is ready.
		progressBar.setVisibility(View.GONE);
		progressTextView.setVisibility(View.GONE);
	}
}
