/*
 * Shows one podcast episode page built from a DownloadItem passed as JSON in the launching intent,
 * with a player view, a download button with circular progress, a share button and an ad banner.
 * onCreate parses the item, fills the title and image, disables the player buttons and registers a
 * broadcast receiver. onResume starts a timer that polls until the download manager reports it is
 * loaded, then on the handler enables the buttons and subscribes a listener to the download
 * service accessor, which triggers updateAudio. updateAudio reads the item from the service, sets
 * the download button state and calls setupAudioUi, which attaches a player view for the local
 * file or the stream URL and stores it in shared preferences as the last added audio. The receiver
 * copies that record to the current-play keys when playback or buffering starts, and onPause
 * unsubscribes the listener.
 */
package com.mirabex.tunekast3.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.CircleProgressView;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.parsers.DownloadItemParser;
import com.mirabex.tunekast3.utils.CustomToast;
import com.mirabex.tunekast3.utils.DownloadManager;
import com.mirabex.tunekast3.utils.DownloadService;
import com.mirabex.tunekast3.utils.DownloadServiceAccessor;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.JSONSharedPreferencesStorage;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.norvazo.cache.atlas.AtlasCache;
import com.norvazo.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.Timer;
import java.util.TimerTask;

import roboguice.inject.InjectView;

/**
 * Activity which shows the episode page
 */
public class EpisodeActivity extends BaseAdActivityGroup {

	/**
	 * Defines if podcast should be opened from downloads
	 */
	public static final String EXTRA_USE_DOWNLOADS = "EXTRA_USE_DOWNLOADS";
	/**
	 * Defines shared property with name of current played audio.
	 */
	public static final String SHARED_EPISODE_PLAY_ID = "SHARED_EPISODE_PLAY_ID";
	/**
	 * Defines shared property with name if file is playing.
	 */
	public static final String SHARED_EPISODE_IS_PLAY_FILE = "SHARED_EPISODE_IS_PLAY_FILE";
	
	/**
	 * Defines shared property with name of last added to service audio.
	 */
	public static final String SHARED_LAST_ADDED_PLAY_ID = "SHARED_LAST_ADDED_PLAY_ID";
	/**
	 * Defines shared property with name if file was added to service.
	 */
	public static final String SHARED_LAST_ADDED_IS_PLAY_FILE = "SHARED_LAST_ADDED_IS_PLAY_FILE";

	/*
	 * section variables
	 */
	@InjectView(R.id.episode_seekbar)
	private SeekBar episodeSeekbar;
	@InjectView(R.id.header_title_textview)
	private TextView titleTextView;
	@InjectView(R.id.episode_rewind_button)
	private Button episodeRewindButton;
	@InjectView(R.id.episode_forward_button)
	private Button episodeForwardButton;
	@InjectView(R.id.episode_imageview)
	private ImageView episodeImageView;
	@InjectView(R.id.episode_player_relative_layout)
	private ViewGroup episodePlayerLayout;
	@InjectView(R.id.header_back_button)
	private Button headerBackButton;
	@InjectView(R.id.episode_layout)
	private ViewGroup episodeLayout;
	@InjectView(R.id.episode_share_button)
	private Button episodeShareButton;
	@InjectView(R.id.episode_download_button)
	private Button episodeDownloadButton;
	@InjectView(R.id.episode_button_frame_layout)
	private ViewGroup episodeButtonLayout;
	@InjectView(R.id.admarvel_view)
	private AdMarvelView adMarvelView;
	@InjectView(R.id.admarvel_container)
	private RelativeLayout adMarvelContainer;
	@InjectView(R.id.episode_header_layout)
	private View buttonArea;

	/**
	 * Circular progress shown over the download button; it takes percent values from 0 to 100, so
	 * updateAudio and onItemProgress scale their fractions by 100 before setting it.
	 */
	@InjectView(R.id.episode_download_area_progress)
	private CircleProgressView episodeDownloadProgress;

	/**
	 * Flag which present state of current Downloads. <br><li>If True downloading is ongoing.
	 * <li>If False - downloading is Stopped or finished. 
	 */
	private volatile boolean isStartDownload = false;
	
	/**
	 * Current Downloads value
	 */
	private DownloadItem downloadItem;
	
	/**
	 * Id Of current episode - audio
	 */
	private String downloadItemId = "";
	
	/**
	 * Episode object
	 */
	@Inject
	private Episode episode;
	
	@Inject
	private DownloadServiceAccessor downloadsAccessor;
	@Inject
	private PodcastEpisode podcastEpisode;

	/**
	 * Read from EXTRA_USE_DOWNLOADS in onCreate. When true, updateAudio finishes the activity if
	 * the service has no item with this episode id, instead of falling back to the item parsed
	 * from the intent.
	 */
	private boolean startedFromDownloads;
	 
	 
	/**
	 * AudioPlayerServiceReceiver to process receive for specific action
	 */
	private TunekastReceiver audioServiceReceiver =
		new TunekastReceiver() {
		/**
		 * Remembers the last added audio as the currently played one
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only play and buffering broadcasts promote the last-added record, compared
			// case-insensitively; these are the two actions getIntentFilter registers.
			if ("com.mirabex.SAMPLE_STATIONAudioUiController.PlayEpisode".equalsIgnoreCase(action) ||
					"com.mirabex.SAMPLE_STATIONAudioUiController.BufferingEpisode".equalsIgnoreCase(action))
			{
				LogFactory.get().i(EpisodeActivity.class, "Reveive: " + action);
				boolean isPlayFile = preferences.getBoolean(SHARED_LAST_ADDED_IS_PLAY_FILE, false);
				String audioId = preferences.getString(SHARED_LAST_ADDED_PLAY_ID, null);
				
				// With no last-added id there is nothing to promote, so the current-play keys keep
				// their earlier values.
				if (audioId != null)
				{
					preferences
					.edit()
					.putBoolean(SHARED_EPISODE_IS_PLAY_FILE, isPlayFile)
					.putString(SHARED_EPISODE_PLAY_ID, audioId)
					.commit();
				}
			}
		}
	};

	/**
	 * Named cache used in onCreate to load the podcast image into episodeImageView.
	 */
	@Inject
	@Named("current_master")
	private AtlasCache oneImageAtlasCache;
	
	/**
	 * Contain state of activity
	 */
	boolean isActivityResumed;
	
	@Override
	protected void onResume() {
		super.onResume();
		isActivityResumed = true;
		// Every resume restarts polling; the listener is subscribed only after the download
		// manager is loaded, so the player buttons stay disabled until then.
		createWaitDownloadsTimer();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.mirabex.tunekast3.activities.BaseAdActivityGroup#getAdMarvelView()
	 */
	@Override
	protected AdMarvelView getAdMarvelView() {
		return adMarvelView;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.mirabex.tunekast3.activities.BaseAdActivityGroup#getAdBannerContainer()
	 */
	@Override
	protected ViewGroup getAdBannerContainer() {
		return adMarvelContainer;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.mirabex.tunekast3.activities.BaseAdActivityGroup#createAdBannerProperties()
	 */
	@Override
	protected AdRequestProperties createAdBannerProperties() {
		// Ad request properties are stored as JSON in shared preferences under a fixed key and
		// deserialized on each call.
		return JSONSharedPreferencesStorage.get(
				"SHARED_PAGE_MASTER_AD_PROPERTIES", 
				AdRequestProperties.class, 
				preferences);
	}
	
	/**
	 * Create timer for waiting downloads loading
	 */
	private void createWaitDownloadsTimer()
	{
		// Cancels any earlier timer first, so repeated resumes do not leave several polling
		// threads running.
		cancelWaitTimer();
		waitDownloadsTimer = new Timer();
		// First check after 200 ms, then once every 1000 ms, on the Timer's own background thread.
		waitDownloadsTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				if (downloadManager.isLoaded())
				{
					// Polling stops as soon as the manager reports loaded, so the
					// enable-and-subscribe step is posted once.
					cancelWaitTimer();
					
					// View changes must run on the UI thread, so they are posted through the
					// handler rather than done in the TimerTask.
					handlerWrapper.post(new Runnable() {
						
						@Override
						public void run() {
							changeEnableStateOfPlayerButtons(true);
							// processSubscription checks isActivityResumed, so if a pause lands
							// between this check and the posted run, no listener is registered.
							processSubscription();
						}
					});
				}
				
			}
		}, 200, 1000);
	}
	
	/**
	 * Cancel wait iteration timer.
	 */
	private void cancelWaitTimer()
	{
		// The null check lets this be called repeatedly, both from onResume and from the timer
		// thread, without failing.
		if (waitDownloadsTimer != null)
		{
			waitDownloadsTimer.cancel();
			waitDownloadsTimer = null;
		}
	}
	
	/**
	 * Timer used for run task for waiting download items
	 */
	private Timer waitDownloadsTimer = null;
	
	/**
	 * Refreshes the screen from the service's copy of the item with this episode id. Example:
	 * 2,500,000 of 10,000,000 bytes downloaded gives 0.25, scaled to 25 for the progress view.
	 */
	public void updateAudio() {

		DownloadItem tmp = downloadsAccessor.getOne(downloadItemId);
		
		if (tmp == null)
		{
			// The item is not in the service: when opened from downloads the activity closes;
			// otherwise the item parsed from the intent stays in use and the player view is built
			// from it.
			if (startedFromDownloads)	
				notifyErrorRequestedFromDownloadsItemNotFoundInService();
			else
			{
				changeEnableStateOfPlayerButtons(true);
				setupAudioUi();
			}
		}
		else
		{
			// Replaces the intent's item with the service's copy so completeness and file path
			// reflect the service state.
			downloadItem = tmp;
			changeEnableStateOfPlayerButtons(true);
			
			float progress = 0;
			if (downloadItem.isDownloadComplete())
			{
				episodeDownloadButton.setEnabled(false);
				progress = 100;
				episodeDownloadProgress.setProgress(progress);
				episodeDownloadProgress.setVisibility(View.GONE);
				episodeDownloadButton.setBackgroundResource(R.drawable.episode_download_buton_default);				
			} else {
				// An incomplete item present in the service counts as an ongoing download, so the
				// next button click removes it instead of adding it.
				isStartDownload = true;
				
				// Guards against dividing by zero when the total size is not yet known; progress
				// then stays 0.
				if (downloadItem.getTotalBytes() > 0)
				{
					progress = downloadItem.getDownloadedBytes() / (float)downloadItem.getTotalBytes();
					progress *= 100;
				}
				
				prepareDownloadsButton(progress);
			}
			
			setupAudioUi();
		}
		
		// Sizes are applied in every branch, including after a not-found item in normal mode.
		setupUiSizes();
		
	}

	/**
	 * Method which processes subscription of listener
	 * from downloads
	 */
	synchronized void processSubscription()
	{
		// Subscribing requires a resumed activity; a post that arrives after onPause is ignored.
		if (isActivityResumed)
		{
			// The flag prevents double registration, and updateAudio runs only on a fresh
			// subscription, once per resume.
			if (!isSubscribed)
			{
				downloadsAccessor.registerListener(dataChangedListener );
				isSubscribed = true;
				updateAudio();
			}
		}
	}
	
	/**
	 * Method which unsubscribe listener
	 */
	synchronized void processUnsubscribe()
	{
		if (isSubscribed)
		{
			// The flag is cleared before unregistering, so listener callbacks arriving meanwhile
			// see isSubscribed false and ignore the event.
			isSubscribed = false;
			downloadsAccessor.unregisterListener(dataChangedListener);
		}
	}
	
	private void setupUiSizes()
	{
		// Each view is sized by uiCalculations under a resource id key; the five control views
		// below share one size key so they come out equal.
		View seekBar = findViewById(R.id.episode_progress_relative_layout);
		uiCalculations.setup(R.id.episode_progress_relative_layout, seekBar);
		
		View controls = findViewById(R.id.episode_control_relative_layout);
		uiCalculations.setup(R.id.episode_control_relative_layout, controls);
		
		uiCalculations.setup(R.id.ui_episode_controls_button_size, episodeDownloadButton);
		uiCalculations.setup(R.id.ui_episode_controls_button_size, episodeRewindButton);
		uiCalculations.setup(R.id.ui_episode_controls_button_size, episodeButtonLayout);
		uiCalculations.setup(R.id.ui_episode_controls_button_size, episodeForwardButton);
		uiCalculations.setup(R.id.ui_episode_controls_button_size, episodeShareButton);
		
		uiCalculations.setup(R.id.episode_download_area_progress, episodeDownloadProgress);
	}
	
	@Override
	protected void onPause() {
		// Cleared before unsubscribing so a subscription already posted by the timer does nothing
		// when it runs.
		isActivityResumed = false;
		processUnsubscribe();
		
		super.onPause();
	}
	
	/**
	 * Contains state of subscribe for events of DownloadsService 
	 */
	boolean isSubscribed ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both flags start false; the listener is subscribed only later, from the resume timer.
		isActivityResumed = false;
		isSubscribed = false;
		
		startedFromDownloads = getIntent().getBooleanExtra(EXTRA_USE_DOWNLOADS, false);
		// The JSON is stored under an extra whose key is the simple class name of DownloadItem.
		String downloadJSON = getIntent().getStringExtra(DownloadItem.class.getSimpleName());
		downloadItem = new DownloadItemParser().parse(downloadJSON);
		
		// A missing item or a missing episode inside it cannot be shown, so the else branch shows
		// a toast and closes the screen.
		if (downloadItem != null && downloadItem.getEpisode() != null)
		{
		
			titleTextView.setText(downloadItem.getEpisode().getEpisodeTitle());
			
			// The image is delivered through the callback on the handler; only a non-null drawable
			// replaces the current image.
			oneImageAtlasCache.loadOrGetDrawable(
					downloadItem.getPodcastImgUrl(),
					null, 
					null, 
					null,
					null, 
					false, 
					null,
					new AtlasCache.LoadDrawableCallback() {
						@Override
						public void loaded(Drawable bitmapDrawable, Object tag) {
							if (bitmapDrawable != null)
								episodeImageView.setImageDrawable(bitmapDrawable);
						}
					}, handlerWrapper.getHandler());

			// The player buttons stay disabled until the resume timer sees the download manager
			// loaded.
			changeEnableStateOfPlayerButtons(false);
			
			// The episode id is the key for the service lookup in updateAudio and the filter in
			// every listener callback.
			downloadItemId = downloadItem.getEpisode().getId();
			
			setupListeners();
	        // Registered with the application context, and onDestroy unregisters it with the same
	        // context.
	        audioServiceReceiver.registerReceiver(this.getApplicationContext(), getIntentFilter());
	        setupUiSizes();
	        expandTouchAreas();
	        
	     // init ad banner
	        initializeAdBanner();
		}
		else 
		{
			LogFactory.get().e(EpisodeActivity.class, "Start Episode activity, start episode is null -> close activity");
			CustomToast.showToast(EpisodeActivity.this, "Fail to get Episode");
			// finish is posted rather than called directly, so onCreate returns before the
			// activity closes.
			handlerWrapper.post(new Runnable() {
				
				@Override
				public void run() {
					finish();					
				}
			});
		}
		
		
	}
	
	/**
	 * Create Intent filter for AudioPlayerServiceReceiver. 
	 * <br>Intents which used as action: 
	 * <br> 1. BufferingEpisode of AudioUiController;
	 * <br> 2. PlayEpisode of AudioUiController.
	 * @return filter with the episode actions
	 */
	private IntentFilter getIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.mirabex.SAMPLE_STATIONAudioUiController.BufferingEpisode");
		filter.addAction("com.mirabex.SAMPLE_STATIONAudioUiController.PlayEpisode");
		return filter;
	}

	/**
	 * Function which show the error when item was requested from downloads but not found in service.
	 * <br>Logs as error.
	 * <br>Finish Activity
	 */
	private void notifyErrorRequestedFromDownloadsItemNotFoundInService()
	{
		// Logs the failure and closes the screen; no message is shown to the user.
		LogFactory.get().e(EpisodeActivity.class, "Can`t episode");
		finish();
	}
	
	private void prepareDownloadsButton(float progress) {
		// Only the button and the progress value change here; the progress view's visibility is
		// left as it is.
		episodeDownloadButton.setEnabled(true);
		episodeDownloadButton.setBackgroundResource(R.drawable.episode_download_button_loading);
		episodeDownloadProgress.setProgress(progress);
	}

	/**
	 * Add and init Audio controls for file or stream
	 */
	private void setupAudioUi()
	{
		// Chooses between the downloaded file and the stream URL, attaches the matching player
		// view, and records the choice under the last-added keys. Note that curPlayId is compared
		// with downloadItem.getId(), while the id stored afterwards is downloadItemId.
		boolean isPlayFile = downloadItem.isDownloadComplete();
		String audioId = downloadItem.getId();
		
		String curPlayId = preferences.getString(SHARED_EPISODE_PLAY_ID, null);
		String prerollUrl = StationLoaderHelper.getPrerollAudioUrl(this);
		
		//if we compare with current playing audio
		boolean playIsFile = preferences.getBoolean(SHARED_EPISODE_IS_PLAY_FILE, false);
		// Case-insensitive match against the current-play id; a null curPlayId or audioId takes
		// the else branch, which picks by completeness alone.
		if (audioId != null && audioId.equalsIgnoreCase(curPlayId))
		{
			// When the controller is stopped, nothing is playing, so the item's own completeness
			// decides file or stream.
			if (audioUiController.getController().isStopped()) {
			  if (isPlayFile)
			  {
				  audioUiController.addEpisodePlayerView(episodePlayerLayout,downloadItem.getId(), downloadItem.getFilePath(), prerollUrl, true);
				  preferences
				  .edit()
				  .putString(SHARED_LAST_ADDED_PLAY_ID, downloadItemId) // current downloadItem id
				  .putBoolean(SHARED_LAST_ADDED_IS_PLAY_FILE, true) // need play file
				  .commit();
				
			  }
			  else
			  {
				  audioUiController.addEpisodePlayerView(episodePlayerLayout,downloadItem.getId(), downloadItem.getEpisode().getAudioUrl(), prerollUrl, false);

				  preferences
				  .edit()
				  .putString(SHARED_LAST_ADDED_PLAY_ID, downloadItemId) // current downloadItem id
				  .putBoolean(SHARED_LAST_ADDED_IS_PLAY_FILE, false) // need play stream
				  .commit();
			  }
			}
			else if (audioUiController.getController().isEpisode())
			{
				// The controller is playing an episode, so the stored file flag decides, keeping
				// the view matched to what is already playing. Example: playback started as a
				// stream and the download then completed; playIsFile is false, so the view keeps
				// the stream URL.
				if (playIsFile)
				{
					audioUiController.addEpisodePlayerView(episodePlayerLayout,downloadItem.getId(), downloadItem.getFilePath(), prerollUrl, true);
					  preferences
					  .edit()
					  .putString(SHARED_LAST_ADDED_PLAY_ID, downloadItemId) // current downloadItem id
					  .putBoolean(SHARED_LAST_ADDED_IS_PLAY_FILE, true) // need play file
					  .commit();
				}
				else
				{
					audioUiController.addEpisodePlayerView(episodePlayerLayout,downloadItem.getId(), downloadItem.getEpisode().getAudioUrl(), prerollUrl, false);
					  preferences
					  .edit()
					  .putString(SHARED_LAST_ADDED_PLAY_ID, downloadItemId) // current downloadItem id
					  .putBoolean(SHARED_LAST_ADDED_IS_PLAY_FILE, false) // need play stream
					  .commit();
				}
			}
			else
			  if (isPlayFile)
			  {
				  audioUiController.addEpisodePlayerView(episodePlayerLayout,downloadItem.getId(), downloadItem.getFilePath(), prerollUrl, true);
				  preferences
				  .edit()
				  .putString(SHARED_LAST_ADDED_PLAY_ID, downloadItemId) // current downloadItem id
				  .putBoolean(SHARED_LAST_ADDED_IS_PLAY_FILE, true) // need play file
				  .commit();
			  }
			  else
			  {
				  audioUiController.addEpisodePlayerView(episodePlayerLayout,downloadItem.getId(), downloadItem.getEpisode().getAudioUrl(), prerollUrl, false);
				  preferences
				  .edit()
				  .putString(SHARED_LAST_ADDED_PLAY_ID, downloadItemId) // current downloadItem id
				  .putBoolean(SHARED_LAST_ADDED_IS_PLAY_FILE, false) // need play stream
				  .commit();
			  }
		}
		else
		 if (isPlayFile)
		  {
			  audioUiController.addEpisodePlayerView(episodePlayerLayout,downloadItem.getId(), downloadItem.getFilePath(), prerollUrl, true);
			  preferences
			  .edit()
			  .putString(SHARED_LAST_ADDED_PLAY_ID, downloadItemId) // current downloadItem id
			  .putBoolean(SHARED_LAST_ADDED_IS_PLAY_FILE, true) // need play file
			  .commit();
		  }
		  else
		  {
			  audioUiController.addEpisodePlayerView(episodePlayerLayout,downloadItem.getId(), downloadItem.getEpisode().getAudioUrl(), prerollUrl, false);
			  preferences
			  .edit()
			  .putString(SHARED_LAST_ADDED_PLAY_ID, downloadItemId) // current downloadItem id
			  .putBoolean(SHARED_LAST_ADDED_IS_PLAY_FILE, false) // need play stream
			  .commit();
		  }
	}
	
	/**
	 * Setups listeners
	 */
	private void setupListeners()
	{
		// The back button just closes this screen.
		headerBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

		                EpisodeActivity.this.finish();
	                
			}
		});

		// Passes track, station and image details to ShareCodeActivity, opened inside the activity
		// group through launchSingleActivity.
		episodeShareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("track_name_parameter", downloadItem.getTrackName());
				intent.putExtra("share url", downloadItem.getStationUrl());
				intent.putExtra("station_name_parameter", downloadItem.getStationName());
				intent.putExtra("is_podcast", true);
				intent.putExtra("logo_url", downloadItem.getPodcastImgUrl());
				intent.setClass(EpisodeActivity.this, ShareCodeActivity.class);
				// setPackage limits the intent to this application's own components.
				intent.setPackage(getPackageName());
				launchSingleActivity("5", intent);
			}
		});

		
		// One button both starts and cancels a download; setNeedDownload picks which from
		// isStartDownload.
		episodeDownloadButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setNeedDownload();			
			}
		});
	}
	
	private void changeEnableStateOfPlayerButtons(boolean enabled)
	{
		// Covers forward, rewind, download, the player layout and the seek bar; the share and back
		// buttons are not affected.
		episodeForwardButton.setEnabled(enabled);
		episodeRewindButton.setEnabled(enabled);
		episodeDownloadButton.setEnabled(enabled);
		
		episodePlayerLayout.setEnabled(enabled);
		episodeSeekbar.setEnabled(enabled);
	}
	
	private void setNeedDownload()
	{
		// Cancel path: the UI is reset at once, before any service callback, and the item is
		// removed from the service queue.
		if (isStartDownload)
		{
			isStartDownload = false;
			episodeDownloadButton.setBackgroundResource(R.drawable.episode_download_buton_default);
			
			episodeDownloadProgress.setVisibility(View.GONE);
			
			downloadsAccessor.removeItem(downloadItem.getId());
			Toast.makeText(EpisodeActivity.this, "Stopping...", Toast.LENGTH_LONG).show();
		}
		else
		{
			// Start path: the loading look is shown immediately; onItemAdded later sets the same
			// state when the service confirms.
			episodeDownloadButton.setBackgroundResource(R.drawable.episode_download_button_loading);
			
			episodeDownloadProgress.setVisibility(View.VISIBLE);
			
			isStartDownload = true;
			
			downloadsAccessor.addItem(downloadItem);
			Toast.makeText(EpisodeActivity.this, "Added to download", Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Every callback acts only while subscribed and only for this screen's episode id; events for
	 * other items are ignored except for logging in onItemComplete.
	 */
	private DownloadServiceAccessor.DataChangedListener dataChangedListener = new DownloadServiceAccessor.DataChangedListener() {
		
		@Override
		public void onItemUpdated(String itemId, int bytes) {
			// Byte updates are only logged; the visible progress comes from onItemProgress.
			if (isSubscribed && downloadItemId.equals(itemId))
			{
				LogFactory.get().i(DownloadService.class, "Episode Updated:" + itemId + ", bytes:" + bytes);
			}
		}
		
		@Override
		public void onItemRemoved(final String itemId) {
			if (isSubscribed && downloadItemId.equals(itemId))
			{
				// The runnable runs at once on the calling thread rather than being posted; it
				// resets progress to 0 and the background but leaves the progress view's
				// visibility unchanged.
				Runnable run = new Runnable() { 
					@Override
					public void run() {
						Toast.makeText(EpisodeActivity.this, "Download canceled", Toast.LENGTH_LONG).show();
						episodeDownloadProgress.setProgress(0.0f);
						LogFactory.get().i(DownloadService.class, "Episode Canceled:" + itemId);	
						episodeDownloadButton.setBackgroundResource(R.drawable.episode_download_buton_default);
								
					}
				};

				run.run();
			}
		}
		
		@Override
		public void onItemProgress(String itemId, final float progress) {	
			// progress is a fraction from 0 to 1; for example 0.4 becomes 40 for the circle view.
			if (isSubscribed && downloadItemId.equals(itemId))
			{
				episodeDownloadButton.setBackgroundResource(R.drawable.episode_download_button_loading);
				episodeDownloadProgress.setProgress(progress * 100);
				LogFactory.get().i(DownloadService.class, "Episode progress changed:" + progress*100);
			}
		}
		
		@Override
		public HandlerWrapper getHandler() {
			return handlerWrapper;
		}
		
		@Override
		public void onError(int errorCode, final String message,final String addition) {
			
			// For the seven item-specific error codes, addition holds the failing item's id; the
			// button is reset only when it matches this episode, while the error is logged in
			// every case.
			if (errorCode == DownloadManager.DW_ERROR_FAIL_TO_OPEN_CONNECTION)
			{
				if (isSubscribed && !TextUtils.isEmpty(addition))
				{
					if (downloadItemId.equals(addition))
					{
						handlerWrapper.post(resetDownloadRunnable);
					}					
				}
				LogFactory.get().e(EpisodeActivity.class, "Fait to open internet connection. Message = " + message +", addition = " + (addition == null ? "no addition": addition));
			}
			else if (errorCode == DownloadManager.DW_ERROR_FAIL_TO_CREATE_FILE)
			{
				if (isSubscribed && !TextUtils.isEmpty(addition))
				{
					if (downloadItemId.equals(addition))
					{
						handlerWrapper.post(resetDownloadRunnable);
					}				
				}
				LogFactory.get().e(EpisodeActivity.class, "Fait Create file. Message = " + message +", addition = " + (addition == null ? "no addition": addition));
			}
			else if (errorCode == DownloadManager.DW_ERROR_NOT_ENOUGHT_DISK_SPACE)
			{
				if (isSubscribed && !TextUtils.isEmpty(addition))
				{
					if (downloadItemId.equals(addition))
					{
						handlerWrapper.post(resetDownloadRunnable);
					}				
				}
				LogFactory.get().e(EpisodeActivity.class, "Fait Create save data: Not enought space. Message = " + message +", addition = " + (addition == null ? "no addition": addition));
			}
			else if (errorCode == DownloadManager.DW_ERROR_FAIL_TO_OPEN_URL)
			{
				if (isSubscribed && !TextUtils.isEmpty(addition))
				{
					if (downloadItemId.equals(addition))
					{
						handlerWrapper.post(resetDownloadRunnable);
					}				
				}
				LogFactory.get().e(EpisodeActivity.class, "Fait to open Url. Message = " + message +", addition = " + (addition == null ? "no addition": addition));
			}
			else if (errorCode == DownloadManager.DW_ERROR_INCORRECT_PODCAST_URL)
			{
				if (isSubscribed && !TextUtils.isEmpty(addition))
				{
					if (downloadItemId.equals(addition))
					{
						handlerWrapper.post(resetDownloadRunnable);
					}				
				}
				LogFactory.get().e(EpisodeActivity.class, "Incorrect podcast Url. Message = " + message +", addition = " + (addition == null ? "no addition": addition));
			}
			else if (errorCode == DownloadManager.DW_ERROR_FAIL_TO_SAVE_LOADED)
			{
				if (isSubscribed && !TextUtils.isEmpty(addition))
				{
					if (downloadItemId.equals(addition))
					{
						handlerWrapper.post(resetDownloadRunnable);
					}				
				}
				LogFactory.get().e(EpisodeActivity.class, "Fait Save loaded data. Message = " + message +", addition = " + (addition == null ? "no addition": addition));
			}
			else if (errorCode == DownloadManager.DW_ERROR_NETWORK_EXCEPTION)
			{
				if (isSubscribed && !TextUtils.isEmpty(addition))
				{
					if (downloadItemId.equals(addition))
					{
						handlerWrapper.post(resetDownloadRunnable);
					}				
				}
				LogFactory.get().e(EpisodeActivity.class, "Network exception. Message = " + message +", addition = " + (addition == null ? "no addition": addition));
			}
			else if (errorCode == DownloadManager.DW_ERROR_START_UNAVALABLE_STORE_DATA_DIRECTORY)
			{
				// A missing storage directory is not tied to one item, so the download button is
				// disabled entirely rather than reset to its default.
				LogFactory.get().e(EpisodeActivity.class, "Can`t get / create storage directory. SD card is unavalable.");
				
				if (isSubscribed)
					handlerWrapper.post(new Runnable() {
						
						@Override
						public void run() {
							episodeDownloadButton.setEnabled(false);
							isStartDownload = false;
							episodeDownloadButton.setBackgroundResource(R.drawable.episode_download_button_loading);
						
							episodeDownloadProgress.setVisibility(View.GONE);
							
							if (downloadItem != null)
								downloadsAccessor.removeItem(downloadItem.getId());
										
						}
					});
					
			}
		}
		
		/**
		 * Runnable which is used to reset the Download button
		 */
		private Runnable resetDownloadRunnable = new Runnable() { 
			// Shared by all item-specific errors: it clears the download flag, restores the
			// default background, hides the progress, and removes the item from the service so a
			// retry starts from scratch.
			@Override
			public void run() {
				isStartDownload = false;
				episodeDownloadButton.setBackgroundResource(R.drawable.episode_download_buton_default);
			
				episodeDownloadProgress.setVisibility(View.GONE);
				if (downloadItem != null)
					downloadsAccessor.removeItem(downloadItem.getId());
				
							
			}
		};
		
		@Override
		public void onItemComplete(final String itemId) {
			// On completion the service copy is fetched again to decide between a reset and
			// switching the player to the local file.
			if (isSubscribed && downloadItemId.equals(itemId))
			{
				
					Toast.makeText(EpisodeActivity.this, "Download complete", Toast.LENGTH_LONG).show();
			
				DownloadItem item = downloadsAccessor.getOne(itemId);
				
				// The service no longer holds the item, so the button is re-enabled to let the
				// user download again.
				if (item == null)
				{
					LogFactory.get().w(DownloadService.class, "Episode complete, but not found in downloads:" + itemId);	
					isStartDownload = false;
					episodeDownloadButton.setEnabled(true);
					episodeDownloadButton.setBackgroundResource(R.drawable.episode_download_buton_default);
					episodeDownloadProgress.setVisibility(View.GONE);
				}
				else
				{
					LogFactory.get().i(DownloadService.class, "Episode Complete:" + itemId);
					episodeDownloadButton.setEnabled(false);
					episodeDownloadProgress.setProgress(100);
					episodeDownloadProgress.setVisibility(View.GONE);
					episodeDownloadButton.setBackgroundResource(R.drawable.episode_download_buton_default);
					
					// The player view is rebuilt unless the controller is playing an episode whose
					// current-play id equals this item. Example: itemId equals
					// SHARED_EPISODE_PLAY_ID while an episode plays, so updateAudio is skipped and
					// the running view stays.
					if (audioUiController.getController().isStopped())
						updateAudio();
					else if (audioUiController.getController().isEpisode())
					{
						
						String lastEpisodeId = preferences.getString(SHARED_EPISODE_PLAY_ID, null);
					
						
						if (lastEpisodeId == null || !lastEpisodeId.equalsIgnoreCase(itemId))
							updateAudio();
					}
					else
						updateAudio();
				}
			}
			else
				LogFactory.get().i(DownloadService.class, "Complete episode with id:"+itemId+", current playig episode is:" + downloadItemId);	
		}
		
		@Override
		public void onItemAdded(final String itemId) {
			// Confirms a start from the service: sets the flag and shows the loading look, running
			// immediately on the calling thread.
			if (isSubscribed && downloadItemId.equals(itemId))
			{
				Runnable run = new Runnable() { 
					@Override
					public void run() {
						
						isStartDownload = true;
						
						episodeDownloadButton.setBackgroundResource(R.drawable.episode_download_button_loading);
						episodeDownloadProgress.setVisibility(View.VISIBLE);
						LogFactory.get().i(DownloadService.class, "Added:" + itemId);
					}
				};

				run.run();
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Drops the image so this view no longer holds the drawable loaded from the cache.
		if (episodeImageView != null)
			episodeImageView.setImageDrawable(null);
		
		// The player view and the broadcast receiver are released only when the activity is
		// destroyed, also without finishing (e.g. on rotation). A plain pause keeps them, so
		// playback UI survives backgrounding.
		audioUiController.removeEpisodePlayerView(episodePlayerLayout);
		audioServiceReceiver.unregisterReceiver(this.getApplicationContext());
		super.onDestroy();
	}

	@Override
	protected int getContentViewId() {

		// Id of the placeholder view that BaseAdActivityGroup fills with this screen's layout.
		return R.id.episode_screen_empty_layout;
	}

	@Override
	protected ViewGroup.LayoutParams getContentViewLayoutParams() {
		return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@Override
	protected int getExtendedActivityLayoutId() {
		// Layout inflated as this screen's content; the injected views above come from it.
		return R.layout.episode_activity;
	}
	
	/**
	 * Expand areas of buttons
	 */
	private void expandTouchAreas()
	{
		// Widens the back button's touch area to the surrounding header area.
		expandTouchArea(buttonArea, headerBackButton);
	}
	

}
