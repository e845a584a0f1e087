/*
 * Coordinates all app audio through one MediaServiceFacade. It runs a start sequence that plays
 * breaking news, then pre-roll audio, then the radio stream, and it also handles podcast episodes
 * with their own pre-roll, a chain of weather clips, an alarm intro and a separate MediaPlayer for
 * alarm sounds. Media-service broadcasts reach one receiver, which offers each event to the
 * filters registered for the playing context, in order, until one claims it; those filters call
 * back into the public methods here. Each start-sequence stage keeps its progress in
 * StateController as a small integer state that runNextPlay reads and advances, and each HTTP
 * result is matched against a request id so that a pause, which resets the id, drops late replies.
 * configure must run before initialize, and dispose undoes what initialize sets up.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.media.MediaServiceFacade;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceAdBeforeStreamFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceAlarmIntroFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceBreakingNewsFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceEpisodeFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceRadioFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceWeatherAudioFilter;
import com.mirabex.tunekast3.models.BreakingNews;
import com.mirabex.tunekast3.models.BreakingNewsItem;
import com.mirabex.tunekast3.models.GeoIpInfo;
import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.models.WeatherAudio;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.modules.UrbanAirshipHelper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.AlarmIntroHelper;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.RunnableWithParams;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.mirabex.tunekast3.utils.ads.PrerollAudioHelper;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;
import com.mirabex.tunekast3.utils.weather.WeatherHelper;
import com.norvazo.logging.LogFactory;
import com.norvazo.utils.StringUtils;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import roboguice.RoboGuice;
import roboguice.inject.InjectResource;
import roboguice.inject.RoboInjector;

/**
 * Follows the ObjectManager.ManagedObject lifecycle: configure stores the parameters, initialize
 * wires up the facade, receiver and helpers, and dispose releases them. isInitialized and isClosed
 * both read the isClosed flag.
 */
@Singleton
public class AudioServiceController
	implements ClosableEntity, ObjectManager.ManagedObject {

	public static final int ADD_PLAYER_TYPE_ASSETS = 0;
	public static final int ADD_PLAYER_TYPE_FILE = 2;
	public static final int ADD_PLAYER_TYPE_RESOURSES = 1;
	public static final int ADD_PLAYER_TYPE_URI = 3;

	public static final int NEWS_CONTEXT_PREVIOUS_ENDS = 2;
	public static final int NEWS_CONTEXT_START_PLAY = 0;
	public static final int NEWS_CONTEXT_WAS_ERROR = 1;

	/** media service wrapper */
	private MediaServiceFacade mediaServiceFacade;

	/** context. Use in service start */
	private Context appContext;

	/** containers to keeping urls for presentation */
	private List<String> streamUrlList = new ArrayList<String>();

	/**
	 * Set to true only when a video start pauses a playing radio. The video-stop branch of the
	 * receiver resumes the start sequence when it is true, and pauseRadio clears it in its
	 * in-process branch.
	 */
	private boolean streamInterrupt = false;

	/**
	 * Endpoints copied from ControllerInitializer by initialize. An empty pre-roll or breaking
	 * news URL makes that stage skip straight on, and the alert URL is fetched only after a stream
	 * error when the geo lookup reports the US.
	 */
	private String prerollAudioUrl;
	private String breakingNewsUrl;
	private String streamAlertUrl;
	/**
	 * Last successful HTTP replies. playPreRollAudio reads preRollAudioData, and playBreakingNews
	 * walks breakingNews item by item; breakingNews is set back to null when news finishes.
	 */
	private PrerollAudio preRollAudioData;
	private BreakingNews breakingNews;

	/**
	 * Milliseconds for both the first delay and the repeat of the breaking news UI timer, so
	 * updates go out once a second.
	 */
	private static final long BREAKING_NEWS_UI_UPDATE_PERIOD = 1000;

	/**
	 * Id of the only HTTP request whose result is still accepted. It is set from nextRequestId
	 * when a request starts and set to -1 by pauseRadio, so any pending reply no longer matches.
	 */
	private int currentRequestId;
	/**
	 * Only grows: the first request gets id 1 and the next gets 2, so the reset value -1 never
	 * matches a live request.
	 */
	private int nextRequestId = 0;
	/**
	 * Round-robin index into the pre-roll tracking URL list, advanced by getNextTrackingUrl.
	 */
	private int currentTrackingUrl = 0;

	private HandlerWrapper handlerWrapper;
	private boolean isClosed;
	/**
	 * Alarm player flags. The prepared flag is set by onPrepared and cleared when the player is
	 * stopped or replaced. The stopping flag cancels the next pending waitAndRun retry. The loop
	 * flag records whether the last request was playAlarmLoop, so a retry repeats the same call.
	 */
	private boolean isMediaPlayerPrepeared = false;
	private boolean isMediaPlayerStoping = false;
	private boolean isMediaPLayerLoop = false;

	/**
	 * Separate player for alarm sounds on the alarm stream, created by prepareAlarm and released
	 * by shutdownAlarm or dispose; it never goes through the media service.
	 */
	private MediaPlayer additionalMediaPLayer;
	/**
	 * Index of the next breaking news item to try. playBreakingNews moves it past the item it
	 * starts, so the item on air is at currentBreakingNews - 1.
	 */
	private int currentBreakingNews = 0;

	/**
	 * changeEpisodeUrl copies episodeInfo here before replacing it, so previousEpisodeInfo holds
	 * the selection that came before the current one.
	 */
	private EpisodeInfo previousEpisodeInfo = new EpisodeInfo();
	private EpisodeInfo episodeInfo = new EpisodeInfo();

	/**
	 * Last action sent by updateUi; tests read it through getCurrentUiState, and dispose clears
	 * it.
	 */
	private String currentUiState = null;

	/**
	 * Static so that the static playClickSound can reach it. It is set in initialize, and
	 * playClickSound uses it without a null check, so initialize must have run first.
	 */
	private static AudioManager audioManager;
	private Timer timerForPeriodicallyBreakingNewsUIUpdate;

	/**
	 * Stored by configure and read only by initialize(Context, int).
	 */
	private ControllerInitializer audioParams;

    @Inject
	private EpisodeHistoryController historyController;
	/**
	 * Passed as the first playNative argument for pre-roll and breaking news; episode, weather and
	 * alarm intro calls pass an empty string instead.
	 */
	@InjectResource (R.string.default_play_context)
	private String defaultPlayContext;
    @Inject private MirabexHttpUtils mirabexHttpUtils;
    @Inject private UrbanAirshipHelper airshipHelper;
    @Inject private StateController stateController;
    @Inject private WeatherHelper weatherHelper;
    @Inject private TestingHelper testingHelper;
	@Inject private AlarmIntroHelper alarmIntroHelper;
    @Inject private PrerollAudioHelper prerollAudioHelper;
	@Inject private NielsenHelper nielsenHelper;

	public void log(String message) {
		LogFactory.get().i(AudioServiceController.class, message);
	}

	private void log_e(String message) {
		LogFactory.get().e(AudioServiceController.class, message);
	}

	/**
	 * Builds a log label from a facade context code: 4 gives "News(4)", and 5, which has no case,
	 * gives "Unknown(5)".
	 */
	private String contextToStr(int context) {

		String name = "Unknown";
		switch (context) {
		default:
			break;
		case 0:
			name = "Stream";
			break;
		case 2:
			name = "PreRoll";
			break;
		case 4:
			name = "News";
			break;
		case 1:
			name = "Episode";
			break;
		}
		name += "("+(context)+")";

		return name;
	}

	/**
	 * Created lazily by getMediaServiceReceiver, registered by initialize and unregistered by
	 * dispose.
	 */
	private TunekastReceiver mediaServiceReceiver;

	/**
	 * One instance is kept, so repeated initialize calls register the same receiver object again.
	 */
	private TunekastReceiver getMediaServiceReceiver() {
		if (mediaServiceReceiver == null) {
			mediaServiceReceiver = new TunekastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					// Events are ignored while there is no facade, which is the case before
					// initialize and after dispose.
					if (mediaServiceFacade != null) { // allow received only if service assigned.

						String action = intent.getAction();
						// The context extra tells which kind of audio produced the event. A
						// missing extra gives -1, which has no filter list, so the media-service
						// events below then do nothing.
						int playingContext = intent.getIntExtra(
							"context", -1);
						int stopContext = intent.getIntExtra(
							"stop_context", -1);
						ArrayList<MediaServiceFilter> formatFilters = mediaServiceFilters.get(playingContext);

						// Each media-service branch hands the event to the context's filters in
						// registration order and stops at the first that returns true. A later
						// filter therefore sees an event only if every earlier one declined it.
						if (MediaPlayerService.BUFFERING_NATIVE_ACTION.equals(action)) {
							if (formatFilters != null) {
								for (MediaServiceFilter filter : formatFilters) {
									if (filter.onBufferingNative()) {
										log("Buffering native. by:"+filter.getName());
										break;
									}
								}
							}
						}
						else if (MediaPlayerService.BUFFERING_CLIB_ACTION.equals(action)) {
							if (formatFilters != null) {
								for (MediaServiceFilter filter : formatFilters) {
									if (filter.onBufferingClib()) {
										log("Buffering clib. by:"+filter.getName());
										break;
									}
								}
							}
						} else
						if (MediaPlayerService.STREAM_BUFERRING_ACTION.equals(action)) {
							if (formatFilters != null) {
								// The percentage defaults to 0 when the extra is missing.
								int percent = intent.getIntExtra(
									MediaPlayerService.BUFFER_PERCENT, 0);
								for (MediaServiceFilter filter : formatFilters) {
									if (filter.onStreamBuffering(percent)) {
										log("Stream Buffering percent:"+filter.getName());
										break;
									}
								}
							}
						} else
						if (MediaPlayerService.START_NATIVE_ACTION.equals(action)) {
							if (formatFilters != null) {
								for (MediaServiceFilter filter : formatFilters) {
									if (filter.onStartNative()) {
										log("Start native. by:"+filter.getName());
										break;
									}
								}
							}
						} else
						if (MediaPlayerService.STOP_NATIVE_ACTION.equals(action)) {
							if (formatFilters != null) {
								// -1 stands for a missing position; stop_context, read above, also
								// defaults to -1.
								int nativePosition = intent.getIntExtra(
									"native_position", -1);
								for (MediaServiceFilter filter : formatFilters) {
									if (filter.onStopNative(stopContext, nativePosition)) {
										log("Stop native. by:"+filter.getName());
										break;
									}
								}
							}
						} else
						if (MediaPlayerService.PAUSE_NATIVE_ACTION.equals(action)) {
							if (formatFilters != null) {
								int nativePosition = intent.getIntExtra(
									"native_position", -1);
								for (MediaServiceFilter filter : formatFilters) {
									if (filter.onPauseNative(nativePosition)) {
										log("Pause native. by:"+filter.getName());
										break;
									}
								}
							}
						} else
						if (MediaPlayerService.RESUME_NATIVE_ACTION.equals(action)) {
							if (formatFilters != null) {
								for (MediaServiceFilter filter : formatFilters) {
									if (filter.onResumeNative()) {
										log("Resume native. by:"+filter.getName());
										break;
									}
								}
							}
						} else
						if (MediaPlayerService.BUFFER_UPDATE_ACTION
														.equals(intent
																			.getAction())) {
							if (formatFilters != null) {
								int percent = intent.getIntExtra(
									MediaPlayerService.BUFFER_PERCENT, 0);
								for (MediaServiceFilter filter : formatFilters) {
									if (filter.onBufferingPercentNative(percent)) {
										break;
									}
								}
							}
						} else
						if (MediaPlayerService.START_CLIB_ACTION.equals(action)) {
							if (formatFilters != null) {
								for (MediaServiceFilter filter : formatFilters) {
									if (filter.onStartClib()) {
										log("Start clib. by:"+filter.getName());
										break;
									}
								}
							}
						} else
						if (MediaPlayerService.STOP_CLIB_ACTION.equals(action)) {
							if (formatFilters != null) {
								for (MediaServiceFilter filter : formatFilters) {
									if (filter.onStopClib(stopContext)) {
										log("Stop clib. by:"+filter.getName());
										break;
									}
								}
							}
						} else
						if (MediaPlayerService.RECONNECTED_STREAM_ACTION.equals(action)) {
							// Reconnection goes straight to the UI without consulting the filters.
							log("Reconnect stream, context="+contextToStr(playingContext));
							updateUi("com.mirabex.SAMPLE_STATIONAudioUiController.ReconnectedStream", null);
						} else
						if ("com.mirabex.tunekast3.errorNotifyStop".equals(action)) {
							log("Error - notify stop action - call stream_error broadcast, context="+playingContext);
							Toast.makeText(appContext, appContext.getString(R.string.stream_error), Toast.LENGTH_LONG).show();
							Intent streamErrorIntent = new Intent("com.mirabex.SAMPLE_STATIONAudioUiController.StreamError");
							appContext.sendBroadcast(streamErrorIntent);
							callStreamAlertUrl();
						} else
						if ("com.mirabex.SAMPLE_STATION.VideoActivity.StartAction".equals(action)) {
							log("video started, context="+contextToStr(playingContext));
							if (isEpisodePlaying()) { // episode?
								log("stop episode");
								stopEpisode();
							}
							if (isRadioPlaying()) {
								log("stop radio");
								pauseRadio();
								streamInterrupt = true;
							}
						} else
						if ("com.mirabex.SAMPLE_STATION.VideoActivity.StopAction".equals(action)) {
							log("video stopped, context="+contextToStr(playingContext));
							if (isStreamInterrupt()) {
								log("resume radio after video");
								runNextPlay();
							}
						}
					}
				}
			};
		}
		return mediaServiceReceiver;
	}
	
	/**
	 * Reports a stream failure only for US listeners. The geo IP lookup runs through
	 * mirabexHttpUtils with handlerWrapper; when the country code equals "US", ignoring case,
	 * streamAlertUrl is fetched and the reply is discarded. A null reply, another country, a
	 * timeout or an error is only logged.
	 */
	private void callStreamAlertUrl() {
		mirabexHttpUtils.getGeoIpInfo_telize(handlerWrapper , new DataCallback<GeoIpInfo>() {
			@Override
			public void onTimeout(SocketTimeoutException e) {
				LogFactory.get().e(AudioServiceController.class, "Try notify StreamAlert: get geiIp Timeout", e);
			}
			
			@Override
			public void onReady(final GeoIpInfo data) {
				if(data!=null){
					if(data.getCountryCode()!=null && "US".equalsIgnoreCase(data.getCountryCode())){
						LogFactory.get().i(AudioServiceController.class, "Try notify StreamAlert: stream alert url:"+streamAlertUrl+", info:"+data);
						// downloadString runs on a fresh thread named NotifyStreamAlert rather
						// than on the callback's thread.
						new Thread(new Runnable() {
							@Override
							public void run() {
								LogFactory.get().i(AudioServiceController.class, "Try notify StreamAlert: call stream alert url");
								MirabexHttpUtils.downloadString(streamAlertUrl);
							}
						}, "NotifyStreamAlert").start();
					} else {
						LogFactory.get().w(AudioServiceController.class, "Try notify StreamAlert: county code is not US, info:"+data);
					}
				} else {
					LogFactory.get().e(AudioServiceController.class, "Try notify StreamAlert: received data is null");
				}
			}
			
			@Override
			public void onError(Exception e) {
				LogFactory.get().e(AudioServiceController.class, "Try notify StreamAlert: get geiIp Error", e);
			}
		});
	}

	/**
	 * Filters keyed by the context from getFilterContext, each list in registration order; the
	 * receiver indexes it by the broadcast's context extra.
	 */
	private HashMap<Integer, ArrayList<MediaServiceFilter>> mediaServiceFilters = new HashMap<Integer, ArrayList<MediaServiceFilter>>();

	/**
	 * A null filter is ignored, and the first filter for a context creates its list. Nothing
	 * checks for duplicates, so a filter registered twice sits in the list twice and is offered
	 * each event twice.
	 */
	public void registerMediaServiceFilter(MediaServiceFilter mediaServiceFilter) {
		if (mediaServiceFilter != null) {
			Integer context = mediaServiceFilter.getFilterContext();
			ArrayList<MediaServiceFilter> filterList = mediaServiceFilters.get(context);

			if (filterList == null) {
				filterList = new ArrayList<MediaServiceFilter>();
				mediaServiceFilters.put(context, filterList);
			}

			filterList.add(mediaServiceFilter);
		}
	}

	/**
	 * Removes only the first matching entry and leaves an emptied list in the map, which the
	 * receiver treats the same as no list.
	 */
	public void unregisterMediaServiceFilter(MediaServiceFilter mediaServiceFilter) {
		if (mediaServiceFilter != null) {
			Integer context = mediaServiceFilter.getFilterContext();
			ArrayList<MediaServiceFilter> filterList = mediaServiceFilters.get(context);

			if (filterList != null) {
				filterList.remove(mediaServiceFilter);
			}
		}
	}

	/**
	 * Clearing first means a second initialize replaces the filters instead of adding another set.
	 * Six filters are registered, one per kind of audio; within a context, registration order
	 * decides which filter sees an event first.
	 */
	public void initializeMediaServiceFilters() {
		mediaServiceFilters.clear();

		MediaServiceRadioFilter radioFilter = new MediaServiceRadioFilter(this);
		registerMediaServiceFilter(radioFilter);
		// Only the radio filter is given this helper. It is set after registration, which just
		// stores the object, so the order does not matter here.
		radioFilter.setNielsenHelper(nielsenHelper);

		MediaServiceEpisodeFilter episodeFilter = new MediaServiceEpisodeFilter(this);
		registerMediaServiceFilter(episodeFilter);

		MediaServiceAdBeforeStreamFilter adStreamFilter = new MediaServiceAdBeforeStreamFilter(this);
		registerMediaServiceFilter(adStreamFilter);

		MediaServiceBreakingNewsFilter breakingNewsFilter = new MediaServiceBreakingNewsFilter(this);
		registerMediaServiceFilter(breakingNewsFilter);

		MediaServiceWeatherAudioFilter audioWeatherFilter = new MediaServiceWeatherAudioFilter(this);
		registerMediaServiceFilter(audioWeatherFilter);

		MediaServiceAlarmIntroFilter alarmIntroFilter = new MediaServiceAlarmIntroFilter(this);
		registerMediaServiceFilter(alarmIntroFilter);
	}


	/**
	 * Must list every action the receiver handles; an action handled in onReceive but missing here
	 * is never delivered.
	 */
	private IntentFilter getIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MediaPlayerService.BUFFERING_NATIVE_ACTION);
		intentFilter.addAction(MediaPlayerService.START_NATIVE_ACTION);
		intentFilter.addAction(MediaPlayerService.STOP_NATIVE_ACTION);
		intentFilter.addAction(MediaPlayerService.PAUSE_NATIVE_ACTION);
		intentFilter.addAction(MediaPlayerService.RESUME_NATIVE_ACTION);
		intentFilter.addAction(MediaPlayerService.BUFFER_UPDATE_ACTION);
		intentFilter.addAction(MediaPlayerService.BUFFERING_CLIB_ACTION);
		intentFilter.addAction(MediaPlayerService.STREAM_BUFERRING_ACTION);
		intentFilter.addAction(MediaPlayerService.START_CLIB_ACTION);
		intentFilter.addAction(MediaPlayerService.STOP_CLIB_ACTION);
		intentFilter.addAction(MediaPlayerService.RECONNECTED_STREAM_ACTION);
		intentFilter.addAction("com.mirabex.tunekast3.errorNotifyStop");
		intentFilter.addAction("com.mirabex.SAMPLE_STATION.VideoActivity.StartAction");
		intentFilter.addAction("com.mirabex.SAMPLE_STATION.VideoActivity.StopAction");
		return intentFilter;
	}

	/**
	 * Sends the UI action as a broadcast and remembers it as the current UI
	 * state.
	 * 
	 * @param action
	 * @param extras
	 */
	public void updateUi(String action, Bundle extras) {
		// Uses appContext, so this works only after initialize.
		currentUiState = action;
		Intent newIntent = new Intent(action);
		if (extras != null) {
			newIntent.putExtras(extras);
		}
		appContext.sendBroadcast(newIntent);
	}

	/**
	 * Playing?
	 * 
	 * @return
	 */
	private boolean isPlaying() {
		// These state checks return false when there is no facade, so before initialize and after
		// dispose nothing counts as playing, buffering, paused or stopped.
		boolean change = mediaServiceFacade != null;

		if (change) {
			change = mediaServiceFacade.getState() == MediaServiceFacade.STATE_PLAYING;
		}

		return change;
	}

	/**
	 * Buffering?
	 * 
	 * @return
	 */
	public boolean isBuffering() {
		boolean change = mediaServiceFacade != null;
		if (change) {
			change = mediaServiceFacade.getState() == MediaServiceFacade.STATE_BUFFERING;
		}
		return change;
	}

	/**
	 * Paused
	 * 
	 * @return
	 */
	private boolean isPaused() {
		boolean result = mediaServiceFacade != null;
		if (result) {
			result = mediaServiceFacade.getState() == MediaServiceFacade.STATE_PAUSED;
		}
		return result;
	}

	/**
	 * Stopped
	 * 
	 * @return
	 */
	public boolean isStopped() {
		return mediaServiceFacade != null ? mediaServiceFacade.getState() == MediaServiceFacade.STATE_STOPPED : false;
	}

	/**
	 * @return true if service exists and is playing or buffering pre roll,
	 *         breaking news or weather audio.
	 */
	public boolean isPlayingNotRadio() {
		// Context 2 is pre-roll, 4 is news and 6 is weather. A facade in context 6 that is
		// buffering gives true, while the stream context 0 always gives false.
		boolean play = mediaServiceFacade != null
			&& (mediaServiceFacade.getContext() == 2
			|| mediaServiceFacade.getContext() == 4
			|| mediaServiceFacade.getContext() == 6);
		return mediaServiceFacade != null ? (isPlaying() || isBuffering()) && play : false;
	}

	/**
	 * Access to service for tests.
	 * 
	 * @return service ready?
	 */
	public boolean getRawIsMediaServiceAvalable() {
		return mediaServiceFacade != null;
	}

	/**
	 * Access to Ui controller state for tests.
	 * 
	 * @return UI State name ( last send action )
	 */
	public String getCurrentUiState() {
		return currentUiState;
	}

	/**
	 * Access for tests.
	 * 
	 * @return Audio service state
	 */
	public int getRawAudioServiceState() {
		return mediaServiceFacade != null ? mediaServiceFacade.getState()
																			: 0;
	}

	/**
	 * episode select to play?
	 * 
	 * @return
	 */
	public boolean isEpisode() {
		boolean change = mediaServiceFacade != null;
		if (change) {
			// Checks only the context, so a stopped or paused episode still counts.
			change = mediaServiceFacade.getContext() == 1;
		}
		return change;
	}


	/**
	 * Access for tests.
	 * 
	 * @return Audio service context(state)
	 */
	public int getRawAudioServiceContext() {
		return mediaServiceFacade != null ? mediaServiceFacade.getContext()
																			: 0;
	}

	/**
	 * The inverse of isClosed: true from initialize until dispose.
	 */
	@Override
	public boolean isInitialized() {
		return !isClosed;
	}

	/**
	 * params must be a ControllerInitializer; any other type fails here with a ClassCastException.
	 * A null leaves audioParams null, so initialize then fails.
	 */
	@Override
	public void configure(Context context, Object params) {
		this.audioParams = (ControllerInitializer) params;
	}
	/**
	 * The stage number is ignored. The application context is passed on, so everything registered
	 * and stored uses it rather than the caller's context.
	 */
	@Override
	public void initialize(Context context, int stage) {
		initialize(context.getApplicationContext(), audioParams.getStreamUrlList(),
			audioParams.getPrerollAudioUrl(), audioParams.getBreakingNewsUrl(),
			audioParams.getStreamAlertUrl());
	}

	/**
	 * Initialize and configure media service.
	 * 
	 * @param context
	 *            application context
	 */
	private void initialize(Context context, List<String> streamUrlList, String prerollAudioUrl, 
		String breakingNewsUrl, String streamAlertUrl) {
		// Filters are rebuilt before anything else, so the receiver, registered near the end,
		// already finds them.
		initializeMediaServiceFilters();
		appContext = context;
		isClosed = false;
		// Everything posted through handlerWrapper runs on the main thread, including request
		// follow-ups and timer ticks.
		handlerWrapper = new HandlerWrapper(context, new Handler(Looper.getMainLooper()), this);

		// The URLs are copied into the controller's own list, so later changes to the caller's
		// list do not reach it. A null list leaves no stream URLs, which runNextPlay reports as a
		// stream error.
		this.streamUrlList.clear();
		if (streamUrlList != null) {
			this.streamUrlList.addAll(streamUrlList);
		}
		this.prerollAudioUrl = prerollAudioUrl;
		this.breakingNewsUrl = breakingNewsUrl;
		this.streamAlertUrl = streamAlertUrl;
		breakingNews = null;
		preRollAudioData = null;

		// Saved state is loaded first, then the per-session stage states are reset to 0 (not
		// requested). Each session therefore starts the sequence from the top, while the saved
		// request times are kept.
		stateController.load();

		// reset states
		stateController.setBreakingNewsState(0);
		stateController.setPreRollAudioState(0);
		stateController.setBreakingNewsPlayed(false);
		stateController.setAudioAdPlayed(false);

		stateController.setAppContext(context);

		// elapsedRealtime counts from boot, so a saved time later than now cannot come from this
		// boot; it is reset to 0 instead of being compared with the current clock.
		if(SystemClock.elapsedRealtime() < stateController.getLastRequestBreakingNewsTime()){
			stateController.setLastRequestBreakingNewsTime(0);
		}

		if(SystemClock.elapsedRealtime() < stateController.getLastRequestPreRollAudioTime()){
			stateController.setLastRequestPreRollAudioTime(0);
		}

		// The facade is built once and reused across initialize calls until dispose sets it to
		// null. It is created with new, so its members are injected by hand.
		if (mediaServiceFacade == null) {
			mediaServiceFacade = new MediaServiceFacade();
			RoboInjector injector = RoboGuice.getInjector(context);
			injector.injectMembers(mediaServiceFacade);
		}
		mediaServiceFacade.initialize(context);

		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		// Registered after the facade exists, so incoming events pass the facade check.
		getMediaServiceReceiver().registerReceiver(context, getIntentFilter());
		nielsenHelper.initializeSdk(context, new NielsenHelper.NielsenEventListener() {
			@Override
			public void onEvent(long timestamp, int code, String data) {
				LogFactory.get().i(NielsenHelper.class, "Nielsen (" + code + ") " + data);
			}
		});

		log("Initialize");
	}

	@Override
	public void dispose() {

		stopTimerForPeriodicallyBreakingNewsUIUpdate();

		handlerWrapper.dispoce();
		nielsenHelper.stop();
		if (mediaServiceFacade != null) {
			mediaServiceFacade.onDestroy();
			mediaServiceFacade = null;
		}
		if (additionalMediaPLayer != null) {
			additionalMediaPLayer.stop();
			additionalMediaPLayer.release();
			additionalMediaPLayer = null;
		}

		isClosed = true;
		isMediaPlayerPrepeared = false;
		stateController.clearOnResume();
		mediaServiceReceiver.unregisterReceiver(appContext);
		if (streamUrlList != null) {
			streamUrlList.clear();
		}
		if (episodeInfo != null) {
			episodeInfo.changeEpisode(null);
			episodeInfo.changePrerollStateAndUrl(null);
		}
		if (previousEpisodeInfo != null) {
			previousEpisodeInfo.changeEpisode(null);
			previousEpisodeInfo.changePrerollStateAndUrl(null);
		}
		prerollAudioUrl = null;
		breakingNewsUrl = null;
		preRollAudioData = null;
		streamInterrupt = false;
		isMediaPlayerPrepeared = false;
		isMediaPlayerStoping = false;
		isMediaPLayerLoop = false;

		currentUiState = null;
	}

	/**
	 * Carries the four initialize arguments from configure to initialize. The URL list is kept by
	 * reference and copied only when initialize runs.
	 */
	public static class ControllerInitializer {

		private List<String> streamUrlList;
		private String prerollAudioUrl;
		private String breakingNewsUrl;
		private String streamAlertUrl;

		public String getBreakingNewsUrl() {
			return breakingNewsUrl;
		}
		public String getPrerollAudioUrl() {
			return prerollAudioUrl;
		}
		public String getStreamAlertUrl() {
			return streamAlertUrl;
		}
		public List<String> getStreamUrlList() {
			return streamUrlList;
		}

		public ControllerInitializer(List<String> streamUrlList, String prerollAudioUrl, String breakingNewsUrl, String streamAlertUrl) {
			this.streamUrlList = streamUrlList;
			this.prerollAudioUrl = prerollAudioUrl;
			this.breakingNewsUrl = breakingNewsUrl;
			this.streamAlertUrl = streamAlertUrl;
		}
	}

	@Override
	public int getName() {
		return 0;
	}

	/**
	 * Update current podcast url from select view , ui controller called.
	 * 
	 * @param episodeId
	 * @param episodeUrl
	 * @param prerollUrl
	 */
	public void changeEpisodeUrl(String episodeId, String episodeUrl,
		String prerollUrl) {
		// The current selection is saved into previousEpisodeInfo and then replaced. The pre-roll
		// state goes back to PREROLL_NOT_REQUESTED, so the next playEpisode asks for a new
		// pre-roll. stopEpisode calls this with empty strings to clear the selection.
		previousEpisodeInfo.copy(episodeInfo);
		episodeInfo.changeEpisode(episodeUrl);
		episodeInfo.changePrerollStateAndUrl(prerollUrl);
		episodeInfo.setEpisodeId(episodeId);

	}

	/**
	 * UI listener. Start playing radio.
	 */
	public void playRadio() {
		// Posts rather than runs, so the start sequence begins after the current main-thread work.
		callNextPlay();
	}

	/**
	 * Request ids are read and changed under the controller's lock. The HTTP callbacks take the
	 * same lock, so a comparison never sees a half-started request.
	 */
	private synchronized int getCurrentRequestId() {
		return currentRequestId;
	}

	private synchronized int setNextCurrentRequestId() {
		currentRequestId = getNextRequestId();
		return currentRequestId;
	}

	/**
	 * Posts the next step of a request; it is dropped if a pause reset the request id meanwhile.
	 */
	private void postForRequest(final int requestId, final Runnable step) {
		// The id is checked when the step runs, not when it is posted, because pauseRadio can
		// reset the id in between; callers also check before posting.
		handlerWrapper.post(new Runnable() {
			@Override
			public void run() {
				if (requestId == getCurrentRequestId()) {
					step.run();
				}
			}
		});
	}

	/**
	 * getNextRequestId starts at 1 and never returns -1, so after this every pending reply is
	 * dropped.
	 */
	private synchronized void resetCurrentRequestId() {
		currentRequestId = -1;
	}

	private synchronized int getNextRequestId() {
		nextRequestId++;
		return nextRequestId;
	}

	/**
	 * Returns the URL at the current index and moves the index on, wrapping at the list size. With
	 * three URLs, successive calls return the first, second, third and then the first again. An
	 * empty list returns "" and leaves the index alone; callPrerollTrackUrl ignores "". The list
	 * must not be null.
	 */
	private synchronized String getNextTrackingUrl(List<String> trackingUrls) {
		String result = "";
		if (trackingUrls.size() > 0) {
			result = trackingUrls.get(Math.abs(currentTrackingUrl)
																%trackingUrls.size());
			currentTrackingUrl = Math.abs(currentTrackingUrl+1)
																%trackingUrls.size();
		}
		return result;
	}

	/**
	 * Call do in background url for preroll.
	 */
	private void requestPreRollAudio() {
		
		// Each outcome records a pre-roll state and re-enters runNextPlay: 2 when data arrives, 3
		// on null data, timeout or error, and 6 when there is no URL at all; both 3 and 6 let the
		// stream go on. The request starts inside the lock, so its callbacks, which take the same
		// lock, cannot run before requestId is current.
		log("requestPreRollAudio.");
		
		boolean requestUrl = StringUtils.isNotEmpty(prerollAudioUrl);

		if (requestUrl) {
			log("request pre roll audio url="+prerollAudioUrl);
			// The UI shows buffering while the request runs.
			updateUi("com.mirabex.SAMPLE_STATIONAudioUiController.BufferingRadio",
								null);
			synchronized (this) {
				final int requestId = setNextCurrentRequestId();
				
				log("Requesting pre roll");
				mirabexHttpUtils.getPrerollAudio(prerollAudioUrl , handlerWrapper , new DataCallback<PrerollAudio>() {
					@Override
					public void onTimeout(SocketTimeoutException e) {
						log("Requesting pre-roll - onTimeout");
						synchronized (AudioServiceController.this) {
							if (requestId == getCurrentRequestId()) {
								log_e("Preroll audio url timout"+e);
								postForRequest(requestId, new Runnable() {
									@Override
									public void run() {
										stateController.setPreRollAudioState(3);
										runNextPlay();
									}
								});
							}
						}
					}
					
					@Override
					public void onReady(final PrerollAudio data) {
						log("Requesting pre-roll - onReady");
						synchronized (AudioServiceController.this) {
							if (requestId == getCurrentRequestId()) {
								if (data != null) {
									log("received pre roll audio: "+preRollAudioData);
									preRollAudioData = data;
									// The interval is multiplied by 1000 as a long, so a value of
									// 300 becomes 300000.
									stateController.setUpdateIntervalForPreRollAudio(preRollAudioData.getAudioInterval()*1000L);
									postForRequest(requestId, new Runnable() {
										@Override
										public void run() {
											stateController.setPreRollAudioState(2);
											log("Requesting pre-roll - ready - call play");
											runNextPlay();
										}
									});
								} else {
									log("Pre roll audio: receive null");
									postForRequest(requestId, new Runnable() {
										@Override
										public void run() {
											stateController.setPreRollAudioState(3);
											runNextPlay();
										}
									});
								}
							} else {
								log("requestId != getCurrentRequestId(). requestId="+requestId+", getCurrentRequestId="+getCurrentRequestId());
							}
						}
						
					}
					
					@Override
					public void onError(Exception e) {
						log("Requesting pre-roll - onError");
						synchronized (AudioServiceController.this) {
							log_e("Preroll audio url error"+e);
							if (requestId == getCurrentRequestId()) {
								postForRequest(requestId, new Runnable() {
									@Override
									public void run() {
										stateController.setPreRollAudioState(3);
										runNextPlay();
									}
								});
							} else {
								log_e("Preroll audio url error and requests not equals! requestId="+requestId+", getCurrentRequestId="+getCurrentRequestId());
							}
						}
						
					}
				});
				
	        }
		} else {
			// Even with no URL the result is posted, so the next step runs after the current
			// runNextPlay call returns rather than inside it.
			handlerWrapper.post(new Runnable() {
				@Override
				public void run() {
					log("Requesting pre-roll - url is empty, call play");
					stateController.setPreRollAudioState(6);
					runNextPlay();
				}
			});
		}
	}
	
	/**
	 * Play preroll audio
	 */
	private void playPreRollAudio() {
		// Plays the fetched pre-roll under context 2 and sets state 4, which holds the stream back
		// until onPreRollAudioFinished sets 6. With no facade, no data or no audio URL, the stage
		// is marked finished (6) and the next step is posted, so the stream still starts.
		log("Play pre roll");
		if (mediaServiceFacade != null && preRollAudioData != null) {
			boolean playUrl = StringUtils.isNotEmpty(preRollAudioData.getAudioUrl());
			if (playUrl) {
				log("play pre roll url: "+preRollAudioData.getAudioUrl());
				stateController.setPreRollAudioState(4);
				mediaServiceFacade.playNative(defaultPlayContext,
					preRollAudioData.getAudioUrl(), 0,
																			2, true);
				// One tracking URL is called per play, in rotation.
				callPrerollTrackUrl(getNextTrackingUrl(preRollAudioData.getAudioTrackingUrls()));
			} else {
				log("play pre roll url is null - finish");
				stateController.setPreRollAudioState(6);
				callNextPlay();
			}
		} else {
			log("Play pre roll: no pre roll data or service is null - call finish pre roll");
			stateController.setPreRollAudioState(6);
			callNextPlay();
		}
	}

	/**
	 * Clears the start sequence state.
	 */
	public void resetStartSequence() {
		// Delegates to stateController.clearOnResume, the same call that playEpisode,
		// pauseEpisode, stopEpisode and pauseRadio make.
		log("resetStartSequence");
		stateController.clearOnResume();
	}

	/**
	 * Called when preroll audio play complete
	 * 
	 * @param time
	 *             milliseconds time in play end, saved only if not less than 0.
	 * @param next
	 *             true to post the next step.
	 * @param runIfServiceReady
	 *             true to run the next step immediately.
	 */
	public void onPreRollAudioFinished(long time, boolean next,
		boolean runIfServiceReady) {
		// With next set, the following step is posted; with runIfServiceReady set, it runs at
		// once. A time below 0 leaves the saved request time as it was, so the interval still
		// counts from the previous value.
		log("onPreRollAudioFinished, will call next: "+next+", will runNext: "+runIfServiceReady);
		if(time>=0){
			log("onPreRollAudioFinished: save time ("+time+")");
			stateController.setLastRequestPreRollAudioTime(time);
		} else {
			log("onPreRollAudioFinished: don`t save time >= 0 = "+time);
		}
		stateController.setPreRollAudioState(6);

		if (next) {
			callNextPlay();
		}

		if(runIfServiceReady){
			runNextPlay();
		}
	}

	/**
	 * Called when breaking news play complete
	 * 
	 * @param time
	 *             milliseconds time in play end, saved only if not less than 0.
	 * @param next
	 *             true to post the next step.
	 * @param runIfServiceReady
	 *             true to run the next step immediately.
	 */
	public void onBreakingNewsFinishPlaying(long time, boolean next,
		boolean runIfServiceReady) {
		// Clearing breakingNews first stops the UI timer from finding an item to resend. The
		// finish broadcast goes to metadata listeners, and state 6 lets runNextPlay move on to
		// pre-roll. playBreakingNews passes -1 when there was no news object, so no time is saved
		// then.
		breakingNews = null;
		log("onBreakingNewsFinishPlaying, will call next: "+next+", will runNext: "+runIfServiceReady);
		if(time>=0){
			log("onBreakingNewsFinishPlaying: save time ("+time+")");
			stateController.setLastRequestBreakingNewsTime(time);
		} else {
			log("onBreakingNewsFinishPlaying: don`t save time >= 0 = "+time);
		}
		Intent intent = new Intent(MediaPlayerService.METADATA_RECEIVED);
		intent.putExtra("CurrentMasterIntentType", CurrentMasterFactory.INTENT_BREAKING_NEWS_FINISH);
		appContext.sendBroadcast(intent);
		stateController.setBreakingNewsState(6);

		if (next) {
			callNextPlay();
		}

		if(runIfServiceReady){
			runNextPlay();
		}
	}
	
	/**
	 * Sends a GET for the tracking URL on a new thread and ignores the response. Protocol and I/O
	 * failures are only logged, and an empty URL sends nothing.
	 */
	private void callPrerollTrackUrl(final String trackUrl) {
		if(StringUtils.isNotEmpty(trackUrl)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						HttpClient httpclient = new DefaultHttpClient();
						HttpGet httpget = new HttpGet(trackUrl);
						httpclient.execute(httpget);
					} catch (ClientProtocolException e) {
						LogFactory.get().e(getClass(), "", e);
					} catch (IOException e) {
						LogFactory.get().e(getClass(), "", e);
					}
				}
			}).start();
		}
	}
	
	/**
	 * Snapshot built by storeCurrent and consumed by restoreCurrent. At most one of isStream,
	 * isPodcast and isWeather is set, chosen by the facade context.
	 */
	private class StoreData {
		private boolean isPlaying = false;
		private boolean isStream = false;
		private boolean isCurrentPlaying = false;
		private boolean isPodcast = false;
		private boolean isWeather = false;
		private int currentPlayingItemId = -1;
		private WeatherAudio playingWeather = null;
		private WeatherAudioListener weatherAudioListener = null;
		private String podcastUrl = null;
		private String podcastId = null;
		private String episodePrerollUrl = null;
	}
	
	/**
	 * The weather item in progress. Its started and error flags record how far
	 * continuePlayAudioWeather has got through the lead, forecast and pre-roll clips.
	 */
	private WeatherAudio lastReceivedWeatherAudio = null;
	private WeatherAudioListener weatherAudioListener = null;
	private AlarmIntroHelper.AlarmIntroListener alarmIntroListener = null;
	
	public WeatherAudio getWeatherAudio() {
		return lastReceivedWeatherAudio;
	}
	
	public WeatherAudioListener getWeatherAudioListener() {
		return weatherAudioListener;
	}
	
	public Object storeCurrent() {
		// Needs a facade. isPlaying is true only while buffering or playing. Contexts 0, 2 and 4
		// all count as stream, so a restore restarts the whole radio sequence rather than the
		// exact clip. Context 1 saves the episode URL, pre-roll URL and id, and 6 saves the
		// weather item and listener. Any other context, such as alarm intro 7, sets no kind, and
		// restoreCurrent then logs that it cannot restore.
		int currentContext = mediaServiceFacade.getContext();
		int mediaServiceState = mediaServiceFacade.getState();
		StoreData ret = new StoreData();
		ret.isPlaying = true;
		if (mediaServiceState != MediaServiceFacade.STATE_BUFFERING && mediaServiceState != MediaServiceFacade.STATE_PLAYING) {
			ret.isPlaying = false;
		}
		ret.currentPlayingItemId = -1;
		ret.playingWeather = null;
		ret.podcastUrl = null;
		ret.episodePrerollUrl=null;
		ret.podcastId = null;
		switch (currentContext) {
			case 0:
			ret.isStream = true;
			break;
			case 2:
			ret.isStream = true;
			break;
			case 4:
			ret.isStream = true;
			break;
			case 1:	
			ret.isPodcast = true;
			ret.podcastUrl = episodeInfo.getEpisodeUrl();
			ret.episodePrerollUrl = episodeInfo.getPrerollUrl();
			ret.podcastId = episodeInfo.getEpisodeId();
			break;
			case 6:
			ret.isWeather = true;
			ret.playingWeather = lastReceivedWeatherAudio;
			ret.weatherAudioListener = weatherAudioListener;
			break;
		}
		return ret;
	}
	
	public void restoreCurrent(Object storeDataObject) {
		// A stopped snapshot does nothing. A podcast comes back with its pre-roll state at
		// PREROLL_NOT_REQUESTED, so playEpisode requests a pre-roll again unless the same episode
		// is merely paused. Weather resumes from its saved flags, so a clip that was already
		// started is not played again.
		if (storeDataObject != null && storeDataObject instanceof StoreData) {
			StoreData sd = (StoreData)storeDataObject;
			if (sd.isPlaying) {
				if (sd.isPodcast) {
					log("Restore Current: start Podcast (url="+sd.podcastUrl+").");
					episodeInfo.episodeUrl = sd.podcastUrl;
					episodeInfo.prerollAudio = null;
					episodeInfo.prerollRequest = EpisodeInfo.PREROLL_NOT_REQUESTED;
					episodeInfo.prerollUrl = sd.episodePrerollUrl;
					episodeInfo.episodeId = sd.podcastId;
					playEpisode();
				} else if (sd.isStream) {
					log("Restore Current: start Radio.");
					playRadio();
				} else if (sd.isWeather) {
					log("Restore Current: start Weather audio.");
					weatherAudioListener = sd.weatherAudioListener;
					lastReceivedWeatherAudio = sd.playingWeather;
					playReceivedWeatherAudio();
				} else {
					log("Restore Current: can`t restore, unknown play state.");
				}
			} else {
				log("Restore Current: audio was stopped.");
			}
		} else {
			log("Restore Current: restore data is null.");
		}
	}
	
	public void startWeatherAudio(WeatherAudioListener listener) {
		// The previous weather item is dropped before the request. Each callback reports to the
		// listener, which must not be null, and success stores the item and starts its lead clip.
		weatherAudioListener = listener;
		lastReceivedWeatherAudio = null;
        weatherHelper.requestWeatherAudio(appContext, handlerWrapper, new Runnable() {
			@Override
			public void run() {
				weatherAudioListener.onFailReceiveLocation();
			}
		}, new Runnable() {
			@Override
			public void run() {
				weatherAudioListener.onFailReceiveWeather();
			}
		}, new RunnableWithParams<String>() {
			@Override
			public void run() {
				weatherAudioListener.onErrorFromService(getParam());
			}
		}, new RunnableWithParams<WeatherAudio>() {

			@Override
			public void run() {
				lastReceivedWeatherAudio = getParam();
				playReceivedWeatherAudio();
			}
		});
	}
	
	public void playPlarmIntro(AlarmIntroHelper.AlarmIntroListener listener) {
		// An empty intro URL reports an error to the listener at once. Otherwise the intro plays
		// under context 7, which isAlarmIntoPlay and stopAlarmIntro look for.
		String alarmUrl = alarmIntroHelper.getAlarmIntroUrl(appContext);
		alarmIntroListener = listener;
		
		if (TextUtils.isEmpty(alarmUrl)) {
			continueAlarmIntro(true);
		} else {
			mediaServiceFacade.playNative("", alarmUrl, 0, 7, false);
		}
	}

	private void playReceivedWeatherAudio() {
		// First step of the weather chain. Without a lead URL, the lead is marked as started and
		// failed, and the chain moves on to the forecast; a lead already started, as after
		// restoreCurrent, also moves on. Otherwise the current playback is stored in the listener
		// before the context switches to 6, so it is captured before the weather clip replaces it.
		String leadAudioUrl = lastReceivedWeatherAudio.getLeadAudio();
		if (TextUtils.isEmpty(leadAudioUrl)) {
			lastReceivedWeatherAudio.setLeadAudioStarted(true);
			lastReceivedWeatherAudio.setLeadAudioPlayError(true);
			continuePlayAudioWeather();
		} else {
			if (lastReceivedWeatherAudio.isLeadAudioStarted()) {
				continuePlayAudioWeather();
			} else {
				lastReceivedWeatherAudio.setLeadAudioStarted(true);
				weatherAudioListener.setStoredAudioServiceState(storeCurrent());
				mediaServiceFacade.playNative("", leadAudioUrl, 0, 6, false);
			}
		}
	}
	
	public void continuePlayAudioWeather() {
		// Each call advances one clip: after the lead comes the forecast, then the item's pre-roll
		// if it has one, then onAudioStopped. With all three URLs present, three successive calls
		// start the forecast, start the pre-roll and then report stopped. An empty URL at the
		// forecast or pre-roll step reports stopped at once. No item, or a lead not yet started,
		// does nothing.
		if(lastReceivedWeatherAudio!=null){
			if (lastReceivedWeatherAudio.isLeadAudioStarted()) {
				if (lastReceivedWeatherAudio.isForecastAudioStarted()) {
					if (lastReceivedWeatherAudio.getPrerollAudio() != null) {
						if (!lastReceivedWeatherAudio.isPreRollAudioStarted()) {
							String audioUrl = lastReceivedWeatherAudio.getPrerollAudio().getAudioUrl();
							lastReceivedWeatherAudio.setPreRollAudioStarted(true);
							if(TextUtils.isEmpty(audioUrl)){
								weatherAudioListener.onAudioStopped();
							} else {
								mediaServiceFacade.playNative("", audioUrl, 0, 6, false);
							}
						} else {
							weatherAudioListener.onAudioStopped();
						}
					} else {
						weatherAudioListener.onAudioStopped();
					}
				} else {
					String forecastAudioUrl = lastReceivedWeatherAudio.getForecastAudio();
					lastReceivedWeatherAudio.setForecastAudioStarted(true);
					if (TextUtils.isEmpty(forecastAudioUrl)) {
						lastReceivedWeatherAudio.setForecastAudioPlayError(true);
						weatherAudioListener.onAudioStopped();
					} else {
						mediaServiceFacade.playNative("", forecastAudioUrl, 0, 6, false);
					}
				}
			}
		}
	}
	
	public void continueAlarmIntro(boolean finishWithError) {
		// Tells the listener given to playPlarmIntro how the intro ended; with no listener, only
		// an error is logged.
		if (alarmIntroListener != null) {
			if (finishWithError) {
				alarmIntroListener.onError();
			} else {
				alarmIntroListener.onComplete();
			}
		} else {
			log_e("Alarm intro : onAlarmIntroFinished is null");
		}
	}

	public void stopWeatherAudio() {
		// Acts only while weather audio (context 6) is playing or buffering; the helper's request
		// counter is bumped before the stop.
		if (isWeatherAudioPlay()) {
			weatherHelper.incrementRequestCounter();
			mediaServiceFacade.stopNative(0, false);
		}
	}
	
	public void stopAlarmIntro() {
		// Acts only while the alarm intro (context 7) is playing or buffering.
		if (isAlarmIntoPlay()) {
			mediaServiceFacade.stopNative(0, false);
		}
	}
	
	/**
	 * Post call next step facade play
	 */
	public void callNextPlay() {
		// Posted to the main handler so the step runs after the caller returns, whereas
		// runNextPlay runs it in place.
		handlerWrapper.post(new Runnable() {
			@Override
			public void run() {
				runNextPlay();
			}
		});
	}
	
	/**
	 * Runs the next step of the start sequence: breaking news, pre roll
	 * audio, then the stream.
	 */
	public void runNextPlay() {
		// TODO: prerolls and news can be received at parallel,
		// and played before stream.!!!
		log("--NextPlay--");

		// Three stages run in order on each call, and a busy stage blocks the ones after it.
		// Breaking news states are 0 not requested, 1 requesting, 2 received, 3 failed, 4 playing
		// and 6 finished, and pre-roll uses the same values. A failure becomes 6 within this call,
		// so the following stages go ahead. For example, news at 6 and pre-roll at 2 plays the
		// pre-roll and stops there, while news and pre-roll both at 6 start the stream.
		boolean blockRadioFromStart = false;
		switch (stateController.getBreakingNewsState()) {
		case 0:
			log("Action: not requested news");
			setBreakingNewsPlaying(false);
			
			// A start from a notification skips news once and clears the flag, so the next start
			// checks the news interval again.
			boolean startFromPush = airshipHelper.isStartedFromNotification(appContext);
			if(startFromPush) { // reset start from push FLAG when playing first news
				airshipHelper.setStartefFromNotification(appContext, false);
			}
			if (!startFromPush && stateController.isItTimeToBreakingNews()) {
				log("Action: request news times: ( "+(SystemClock.elapsedRealtime()-stateController.getLastRequestBreakingNewsTime())+" ), delay = "+stateController.getRequestIntervalForBreakingNews());
				stateController.setBreakingNewsState(1);
				blockRadioFromStart = true;
				// The request later sets state 2 or 3 and calls back into runNextPlay.
				loadnAndStartBreakingNews();
			} else {
				if(startFromPush) {
					log("Started from UrbanAirship - skip Breaking news!");
					stateController.setBreakingNewsState(6);
				} else {
					log("Action: need`t request news - time not ends. Need wait( "+(SystemClock.elapsedRealtime()-stateController.getLastRequestBreakingNewsTime())+" ), delay = "+stateController.getRequestIntervalForBreakingNews());
				}
			}
			break;
		case 1:
			log("Action: news in process");
			blockRadioFromStart = true;
			break;
		case 2:
			log("Action: news received - play news");
			blockRadioFromStart = true;
			playBreakingNews();
			break;
		case 3:
			log("Action: fail to receive news");
			// Moving to 6 here lets the same call go on to pre-roll.
			stateController.setBreakingNewsState(6);
			break;
		case 4:
			log("Action: news playing");
			blockRadioFromStart = true;
			break;
		case 6:
			log("Action: finish with news");
			break;
		default:
			break;
		}
		log("NextPlay: Breaking news - ok");

		// ---------- next play avaible!

		if (!blockRadioFromStart) {
			log("NextPlay: breaking news - WAS");
			boolean blockRadioFromStart2 = false;
			// Pre-roll is checked only when no video ad was shown, or when one was shown and news
			// was also played. A shown video ad without news skips pre-roll and goes straight to
			// the stream.
			boolean videoDisplayedAndWasNews = stateController.isAdVideoDisplayed()
																											&& stateController.isBreakingNewsPlayed();
			boolean notVideoDisplayed = !stateController.isAdVideoDisplayed();
			StationLoaderHelper.isFirstStart(appContext);

			if (videoDisplayedAndWasNews || notVideoDisplayed) {
				log("NextPlay: Pre roll audio");
				switch (stateController.getPreRollAudioState()) {
				case 0:
					log("Action: audio ad - not requested");
					if (stateController.isItTimeToPreRollAudio()) {
						log("Action: audio ad - request times( "+(SystemClock.elapsedRealtime()-stateController.getLastRequestPreRollAudioTime())+" ), delay = "+stateController.getRequestIntervalForPreRollAudio());
						stateController
																				.setPreRollAudioState(1);
						requestPreRollAudio();
						blockRadioFromStart2 = true;
					} else {
						log("Action: need`t ad audio - time not ends. Need wait( "+(SystemClock.elapsedRealtime()-stateController.getLastRequestPreRollAudioTime())+" ), delay = "+stateController.getRequestIntervalForPreRollAudio());
					}
					break;
				case 1:
					log("Action: audio ad - in process");
					blockRadioFromStart2 = true;
					break;
				case 2:
					log("Action: audio ad - received - play");
					playPreRollAudio();
					blockRadioFromStart2 = true;
					break;
				case 3:
					log("Action: audio ad - fail to receive");
					// As with news, a failure becomes 6 and the stream starts in this same call.
					stateController.setPreRollAudioState(6);
					break;
				case 4:
					log("Action: audio ad is playing");
					blockRadioFromStart2 = true;
					break;
				case 6:
					log("Action: audio ad - finished");
					break;
				default:
					break;
				}
			}

			// ---------- next action available.
			if (blockRadioFromStart2) {
				log("NextPlay: Pre roll audio - not used!");
			} else {
				log("NextPlay: Pre roll audio - was");
				// Start play
				if (mediaServiceFacade != null) {
					log("Action: play radio!");
					// With no stream URL, the pause steps are repeated by hand and errorNotifyStop
					// is broadcast. The receiver turns that into a toast, a StreamError UI action
					// and the stream alert call.
					if(streamUrlList == null 
							|| streamUrlList.isEmpty()){
						log("Radio url is mepty!");
						
						// Actions from pauseRadio
						updateUi("com.mirabex.SAMPLE_STATIONAudioUiController.PauseRadio",
								null);
						mediaServiceFacade.stopNative(false);
						mediaServiceFacade.stop(false);
						nielsenHelper.stop();
						
						appContext.sendBroadcast(new Intent("com.mirabex.tunekast3.errorNotifyStop"));
					} else if(mediaServiceFacade!=null){
						log("NextPlay: was all, facade!=null, urls not empty - call play after sync.");
						// The stream starts only once the service reports ready, on the main
						// handler. The facade is checked again because dispose may have cleared it
						// while waiting, and play receives a copy of the URLs.
						mediaServiceFacade.isReadyAsync(new Runnable(){
							@Override
							public void run() {
								if(mediaServiceFacade!=null){
									log("NextPlay: START PLAY STREAM");
									ArrayList<String> list = new ArrayList<String>(streamUrlList.size());// pass a copy of the url list
									list.addAll(streamUrlList);
									mediaServiceFacade.play(list, 0 , true);
								} else {
									log("NextPlay: can`t start stream - facade == null");
								}
							}
						}, handlerWrapper.getHandler());
					}
				}
			}
		}
	}
	
	private void loadnAndStartBreakingNews() {
		log("loadnAndStartBreakingNews");
		// Same pattern as requestPreRollAudio. Success sets state 2 and resets the item index,
		// while a null reply, timeout or error sets 3, and each result posts runNextPlay guarded
		// by the request id. A missing URL sets 3 and posts callNextPlay, and runNextPlay then
		// turns 3 into 6.
		boolean requestUrl = StringUtils.isNotEmpty(breakingNewsUrl);

		if (requestUrl) {
			log("breakign news url:"+breakingNewsUrl);
			updateUi("com.mirabex.SAMPLE_STATIONAudioUiController.BufferingRadio",
								null);
			synchronized (this) {
				final int requestId = setNextCurrentRequestId();
				
				// Reply handler kept as its own object and called from onReady below; a reply for
				// a stale request id is dropped without logging.
				final OnDataReady<BreakingNews> readyBreakingNews = new OnDataReady<BreakingNews>() {
					@Override
					public void onReady(BreakingNews data) {
						log("receive breaking news: "+data);
                        synchronized (AudioServiceController.this) {
                            if (requestId == getCurrentRequestId()) {
                                if (data!=null) {
                                    breakingNews = data;
                                    // The interval times 1000, so 600 becomes 600000.
                                    stateController.setUpdateIntervalForBreakingNews(breakingNews.getInterval()*1000);
                                    // initialize counter before call.
                                    currentBreakingNews = 0;
                                    postForRequest(requestId, new Runnable() {
                                        @Override
                                        public void run() {
                                            log("receive breaking news: call next play");
                                            stateController.setBreakingNewsState(2);
                                            runNextPlay();
                                        }
                                    });
                                } else {
                                    log_e("Breaking news: receive null");
                                    postForRequest(requestId, new Runnable() {
                                        @Override
                                        public void run() {
                                            stateController.setBreakingNewsState(3);
                                            runNextPlay();
                                        }
                                    });
                                }
                            }
                        }
                    }
				};
				mirabexHttpUtils.getBreakingNews(breakingNewsUrl , handlerWrapper , new DataCallback<BreakingNews>(){

					@Override
					public void onTimeout(SocketTimeoutException e) {
						log_e("Breaking news url timout "+e);
						synchronized (AudioServiceController.this) {
							if (requestId == getCurrentRequestId()) {
								postForRequest(requestId, new Runnable() {
									@Override
									public void run() {
										stateController.setBreakingNewsState(3);
										runNextPlay();
									}
								});
							}
						}
					}
					
					@Override
					public void onReady(BreakingNews data) {
						readyBreakingNews.onReady(data);
					}
					
					@Override
					public void onError(Exception e) {
						log_e("Breaking news url error "+e);
						synchronized (AudioServiceController.this) {
							if (requestId == getCurrentRequestId()) {
								postForRequest(requestId, new Runnable() {
									@Override
									public void run() {
										stateController.setBreakingNewsState(3);
										runNextPlay();
									}
								});
							}
						}
					}
				});
			}
		} else {
			log("breaking news url is null");
			stateController.setBreakingNewsState(3);
			callNextPlay();
		}
	}
	
	public void setBreakingNewsPlaying(boolean was) {
		// Records in StateController whether news was played; runNextPlay reads it to decide on
		// pre-roll after a video ad.
		stateController.setBreakingNewsPlayed(was);
	}
	
	public void playBreakingNews() {
		// Sets state 4 and walks the items from currentBreakingNews, skipping any without an audio
		// URL. The first playable item plays under context 4, with a metadata broadcast and the UI
		// timer, and the index ends one past it. With items [no URL, B] starting at 0, B plays and
		// the index ends at 2. When no item is left, news finishes with the current time saved and
		// runNextPlay continues; with no news object, it finishes without saving a time. With no
		// facade, nothing happens and the state is left as it is.
		log("playBreakingNews");
		if (mediaServiceFacade != null) {
			boolean next = false;
			boolean result = false;
			BreakingNewsItem bitem = null;
			stateController.setBreakingNewsState(4);

			while (!next) {
				if (breakingNews != null) {
					if (currentBreakingNews < breakingNews.itemsCount()) {
						bitem = breakingNews.itemAt(currentBreakingNews);

						if (bitem != null
																&& !TextUtils.isEmpty(bitem.getAudioUrl())) {
							next = true;
							result = true;
							log("play breaking news item: "+bitem.getAudioUrl());
							mediaServiceFacade
																	.playNative(
																								defaultPlayContext,
																								bitem.getAudioUrl(),
																								0,
																								4,
																								true);

							Intent intent = new Intent(MediaPlayerService.METADATA_RECEIVED);
							intent.putExtra("CurrentMasterIntentType", CurrentMasterFactory.INTENT_BREAKING_NEWS);
							intent.putExtra("BREAING_NEWS_DATA", bitem.getJsonData());
							appContext.sendBroadcast(intent);
							
							startTimerForPeriodicallyBreakingNewsUIUpdate();
						}
					} else {
						next = true;
					}
				} else {
					next = true;
				}
				// Moves past every item looked at, including the one that plays.
				currentBreakingNews++;
			}

			if (result) {
				// bitem is the played item here, because result is set only together with it.
				log("Play breaking news index="+(currentBreakingNews-1)+", audio url="+bitem.getAudioUrl());
			} else if(breakingNews==null){
				LogFactory.get().i(AudioServiceController.class, "no breaking news");
				// Breaking news was empty and not played
				onBreakingNewsFinishPlaying(-1,false,true);
			} else {
				onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(),false,true);
			}
		}
	}
	
	private synchronized void startTimerForPeriodicallyBreakingNewsUIUpdate() {
		// java.util.Timer ticks on its own thread, first after one second and then every second.
		// Each tick posts to the main handler, which resends the item at currentBreakingNews - 1.
		// Any earlier timer is cancelled first, so only one runs.
		log("startTimerForPeriodicallyBreakingNewsUIUpdate");
		stopTimerForPeriodicallyBreakingNewsUIUpdate();
		log("startTimerForPeriodicallyBreakingNewsUIUpdate#2");
		timerForPeriodicallyBreakingNewsUIUpdate = new Timer("timerForPeriodicallyBreakingNewsUIUpdate");
		timerForPeriodicallyBreakingNewsUIUpdate.schedule(new TimerTask() {
			@Override
			public void run() {
				handlerWrapper.post(new Runnable() {
					@Override
					public void run() {
						log("updating breaking news UI");
						// The timer stops itself once news is no longer in process, but this tick
						// still resends the item if one is found.
						if (stateController != null && !stateController.isProcessingBreakingNews()) {
							log("currently not breaking news - stopping timer");
							stopTimerForPeriodicallyBreakingNewsUIUpdate();
						}
						BreakingNewsItem breakingNewsItem = null;
						if (breakingNews != null &&
							breakingNews.itemsCount() > (currentBreakingNews - 1) &&
							(currentBreakingNews - 1) >= 0)
						{
							breakingNewsItem = breakingNews.itemAt(currentBreakingNews - 1);
						} else {
							log("breakingNews = null or (currentBreakingNews-1) >= breakingNews.itemsCount or (currentBreakingNews-1) < 0");
						}
						if (breakingNewsItem != null && !TextUtils.isEmpty(breakingNewsItem.getAudioUrl())) {
							Intent intent = new Intent(MediaPlayerService.METADATA_RECEIVED);
							intent.putExtra("CurrentMasterIntentType", CurrentMasterFactory.INTENT_BREAKING_NEWS);
							intent.putExtra("BREAING_NEWS_DATA", breakingNewsItem.getJsonData());
							appContext.sendBroadcast(intent);
							log("sending breaking news update UI");
						} else {
							log("breakingNewsItem = null or item.audioUrl is empty");
						}
					}
				});
			}
		}, BREAKING_NEWS_UI_UPDATE_PERIOD, BREAKING_NEWS_UI_UPDATE_PERIOD);
	}
	
	/**
	 * Synchronized with the start method, so starting and stopping never run at the same time on
	 * different threads.
	 */
	public synchronized void stopTimerForPeriodicallyBreakingNewsUIUpdate() {
		log("stopTimerForPeriodicallyBreakingNewsUIUpdate");
		if (timerForPeriodicallyBreakingNewsUIUpdate != null) {
			timerForPeriodicallyBreakingNewsUIUpdate.cancel();
			timerForPeriodicallyBreakingNewsUIUpdate = null;
			log("stopped TimerForPeriodicallyBreakingNewsUIUpdate");
		}
	}
	
	public void pauseRadio() {
		// Two cases. While news or pre-roll is in process, the request id is reset so late HTTP
		// replies are dropped, and the native player is stopped. Otherwise, if the radio is on, a
		// news, pre-roll or weather clip is paused and a playing stage is marked finished, so the
		// next playRadio goes on to the stream; a plain stream is stopped and the resume state is
		// cleared.
		log("pauseRadio");
		if (stateController.isProcessingBreakingNews()
			|| stateController.isProcessingPreRollAudio())
		{
			// TODO: stop timers?
			// TODO: when to call next methods?
			log("stopping (episode / radio / ad) radio.");
			resetCurrentRequestId();
			// The dropped request can never end its stage, so a stage still requesting (1) starts
			// over on the next play.
			if (stateController.getBreakingNewsState() == 1) {
				stateController.setBreakingNewsState(0);
			}
			if (stateController.getPreRollAudioState() == 1) {
				stateController.setPreRollAudioState(0);
			}
			updateUi("com.mirabex.SAMPLE_STATIONAudioUiController.PauseRadio", null);
			streamInterrupt = false;
			mediaServiceFacade.stopNative(0, false);
		} else {
			if (mediaServiceFacade != null && isRadioPlaying()) {
				log("pauseRadio: radio is playing");
				if (isPlayingNotRadio()) {
					log("pauseRadio: radio not stopping.");
					mediaServiceFacade.pauseNative(false);
					if (stateController.getBreakingNewsState() == 4) {
						stateController
							.setBreakingNewsState(6);
					}
					if (stateController.getPreRollAudioState() == 4) {
						stateController
							.setPreRollAudioState(6);
					}
				} else {
					stateController.clearOnResume();
					mediaServiceFacade.stop(0, false);
				}
			}
		}
	}

	/**
	 * The selected episode and the progress of its own pre-roll. playEpisode moves prerollRequest
	 * from NOT_REQUESTED to PROCESS, then to SUCCESS or ERROR, and on to STARTED or COMPLETE; each
	 * value picks a different branch there.
	 */
	public static class EpisodeInfo {
		private String episodeUrl;
		private String episodeId;
		private int prerollRequest = EpisodeInfo.PREROLL_NOT_REQUESTED;
		private PrerollAudio prerollAudio;
		private String prerollUrl;
		public static final int PREROLL_NOT_REQUESTED = 0;
		public static final int PREROLL_REQUEST_PROCESS = 1;
		public static final int PREROLL_REQUEST_ERROR = 2;
		public static final int PREROLL_REQUEST_SUCCESS = 3;
		public static final int PREROLL_REQUEST_STARTED = 4;
		public static final int PREROLL_REQUEST_COMPLETE = 5;

		public String getEpisodeUrl() {
			return episodeUrl;
		}

		public String getEpisodeId() {
			return episodeId;
		}

		public void setEpisodeId(String episodeId) {
			this.episodeId = episodeId;
		}

		/**
		 * Changing the pre-roll URL always drops the old reply and request state.
		 */
		public void changePrerollStateAndUrl(String prerollUrl) {
			this.prerollUrl = prerollUrl;
			this.prerollRequest = EpisodeInfo.PREROLL_NOT_REQUESTED;
			this.prerollAudio = null;
		}

		private void changeEpisode(String episodeUrl) {
			this.episodeUrl = episodeUrl;
		}

		public PrerollAudio getPrerollAudio() {
			return prerollAudio;
		}

		public void setPrerollAudio(PrerollAudio preroll) {
			this.prerollAudio = preroll;
		}

		public String getPrerollUrl() {
			return prerollUrl;
		}

		public int getPrerollRequest() {
			return prerollRequest;
		}

		public void setPrerollRequest(int request) {
			this.prerollRequest = request;
		}

		/**
		 * Copy data.
		 * 
		 * @param episodeInfo
		 *            form
		 */
		public void copy(EpisodeInfo episodeInfo) {
			// prerollAudio ends up shared with the source; it is the same object, not a duplicate.
			this.episodeId = episodeInfo.episodeId;
			this.episodeUrl = episodeInfo.episodeUrl;
			this.prerollRequest = episodeInfo.prerollRequest;
			this.prerollAudio = episodeInfo.prerollAudio;
			this.prerollUrl = episodeInfo.prerollUrl;
		}

	}

	public int getEpisodePreRollState() {
		return episodeInfo.getPrerollRequest();
	}

	public EpisodeInfo getEpisodeInfo() {
		return episodeInfo;
	}

	public EpisodeInfo getPreviousEpisodeInfo() {
		return previousEpisodeInfo;
	}

	/**
	 * ERROR counts as complete too; in that case playEpisode plays the episode without a pre-roll.
	 */
	public boolean isEpisodeAdComplete() {
		int request = episodeInfo.getPrerollRequest();
		return request == EpisodeInfo.PREROLL_REQUEST_COMPLETE
													|| request == EpisodeInfo.PREROLL_REQUEST_ERROR;
	}

	public MediaServiceFacade getMediaServiceFacade() {
		return mediaServiceFacade;
	}

	/**
	 * One runnable, reused for each re-entry into playEpisode after the pre-roll state changes.
	 */
	private Runnable playEpisodeRunnable = new Runnable() {
		@Override
		public void run() {
			playEpisode();
		}
	};

	public void playEpisode() {
		// Each call acts on the current pre-roll state. If the same episode id is loaded and
		// paused, playback resumes. From NOT_REQUESTED, whatever is playing is stopped and the
		// facade is given the episode id. Then either the state becomes COMPLETE and playEpisode
		// is posted again, or a pre-roll is requested and its result sets ERROR or SUCCESS before
		// posting again. SUCCESS plays the pre-roll under context 1 and moves to STARTED; ERROR,
		// STARTED and COMPLETE play the episode itself. An empty episode URL does nothing.
		log("playEpisode");
		boolean urlNotNull = StringUtils
																.isNotEmpty(episodeInfo.getEpisodeUrl());
		if (urlNotNull) {
			log("playEpisode: url = "+episodeInfo.getEpisodeUrl());
			if (mediaServiceFacade != null) {
				stateController.clearOnResume();

				if (isEpisodeSame() && isPaused()) {
					log("playEpisode: resume native");
					mediaServiceFacade.resumeNative(false);
				} else {

					switch (episodeInfo.getPrerollRequest()) {
					case EpisodeInfo.PREROLL_NOT_REQUESTED:
						String prerollUrl = episodeInfo.getPrerollUrl();
						// Radio contexts are stopped through stop, with the helper stopped too;
						// any other context is stopped through stopNative.
						if (isRadioPlaying()) {
							mediaServiceFacade.stop(
								2, false);
							nielsenHelper.stop();
						} else {
							mediaServiceFacade.stopNative(
								2, false);
						}
						// The episode id is stored as the facade's episode URL, and isEpisodeSame
						// compares against it.
						mediaServiceFacade.setEpisodeAudioUrl(episodeInfo.getEpisodeId());
						Bundle stoppedEpisodeBundle = new Bundle();
						// EPISODE_HIDE_TRACK is sent as true here and in the STARTED branch, and
						// as false in the ERROR, empty pre-roll and COMPLETE branches.
						stoppedEpisodeBundle.putBoolean("EPISODE_HIDE_TRACK", true);
						updateUi("com.mirabex.SAMPLE_STATIONAudioUiController.StoppedEpisode", stoppedEpisodeBundle);
						if (TextUtils.isEmpty(prerollUrl)) {
							log("playEpisode: request preroll fail - url is null, start episode audio");
							episodeInfo
																	.setPrerollRequest(EpisodeInfo.PREROLL_REQUEST_COMPLETE);
							handlerWrapper.post(playEpisodeRunnable);
						} else {
							episodeInfo
																	.setPrerollRequest(EpisodeInfo.PREROLL_REQUEST_PROCESS);
							prerollAudioHelper.requestPrerollAudio(appContext, handlerWrapper, new Runnable() {
								@Override
								public void run() {
									log("playEpisode: request preroll fail, start episode audio");
									episodeInfo.setPrerollRequest(EpisodeInfo.PREROLL_REQUEST_ERROR);
									handlerWrapper.post(playEpisodeRunnable);
								}
							}, new RunnableWithParams<PrerollAudio>() {
								@Override
								public void run() {
									log("playEpisode: receive preroll audio, start preroll");
									episodeInfo.setPrerollAudio(getParam());
									episodeInfo.setPrerollRequest(EpisodeInfo.PREROLL_REQUEST_SUCCESS);
									handlerWrapper.post(playEpisodeRunnable);
								}
							});
							updateUi(
								"com.mirabex.SAMPLE_STATIONAudioUiController.BufferingEpisode",
								null);
						}
						break;
					case EpisodeInfo.PREROLL_REQUEST_PROCESS:
						log("playEpisode: wait for preroll request");
						break;
					case EpisodeInfo.PREROLL_REQUEST_ERROR:
						log("playEpisode: fail, to get preroll - play episode");
						episodeInfo
																.setPrerollRequest(EpisodeInfo.PREROLL_REQUEST_COMPLETE);
						doPlayEpisode();
						Bundle notHideClickableTrackBundle = new Bundle();
						notHideClickableTrackBundle.putBoolean("EPISODE_HIDE_TRACK", false);
						updateUi(
							"com.mirabex.SAMPLE_STATIONAudioUiController.StoppedEpisode",
							notHideClickableTrackBundle);
						break;
					case EpisodeInfo.PREROLL_REQUEST_SUCCESS:
						log("playEpisode: received preroll - start preroll");
						episodeInfo.setPrerollRequest(EpisodeInfo.PREROLL_REQUEST_STARTED);
						String url = episodeInfo.getPrerollAudio().getAudioUrl();
						if (!TextUtils.isEmpty(url)) {
							mediaServiceFacade.playNative("", url, 0,
								1, false);
						} else {
							log("playEpisode: preroll url empty - play episode");
							episodeInfo
									.setPrerollRequest(EpisodeInfo.PREROLL_REQUEST_COMPLETE);
							doPlayEpisode();
							Bundle notHideClickableTrackBundle2 = new Bundle();
							notHideClickableTrackBundle2.putBoolean("EPISODE_HIDE_TRACK", false);
							updateUi(
								"com.mirabex.SAMPLE_STATIONAudioUiController.StoppedEpisode",
								notHideClickableTrackBundle2);

						}
						break;
					case EpisodeInfo.PREROLL_REQUEST_STARTED:
						log("playEpisode: preroll complete - play preroll");
						doPlayEpisode();
						Bundle hideClickableTrackBundle = new Bundle();
						hideClickableTrackBundle.putBoolean("EPISODE_HIDE_TRACK", true);
						updateUi(
							"com.mirabex.SAMPLE_STATIONAudioUiController.StoppedEpisode",
							hideClickableTrackBundle);
						break;
					case EpisodeInfo.PREROLL_REQUEST_COMPLETE:
						log("playEpisode: preroll complete - play episode");
						doPlayEpisode();
						Bundle notHideClickableTrackBundle3 = new Bundle();
						notHideClickableTrackBundle3.putBoolean("EPISODE_HIDE_TRACK", false);
						updateUi(
							"com.mirabex.SAMPLE_STATIONAudioUiController.StoppedEpisode",
							notHideClickableTrackBundle3);
						break;
					default:
						break;
					}

				}
			}
		} else {
			log("playEpisode: url is empty!");
		}
	}

	private void doPlayEpisode() {
		// Starts the episode under context 1 from its saved position in the history; -1, meaning
		// nothing saved, starts from 0.
		historyController.setCurrentPlayingEpisodeId(episodeInfo.getEpisodeId());
		int position = historyController.getEpsiodePosition(episodeInfo.getEpisodeId());
		if (position == -1)
			position = 0;
		mediaServiceFacade.playNative("", episodeInfo.getEpisodeUrl(), position,
			1, false);
	}

	public void saveLastEpisodePosition(int position) {
		// A position of -1 is not saved.
		if (position != -1) {
			historyController.savePositionForCurrentEpisode(position);
		}
	}

	public void pauseEpisode() {
		// Only the episode whose id is loaded is touched: a playing one pauses, a buffering one
		// stops. The resume state is cleared whenever there is a facade.
		log("pauseEpisode");
		if (mediaServiceFacade != null) {
			if (isEpisodeSame()) {
				log("pauseEpisode: same episode");
				if (isPlaying()) {
					log("pauseEpisode: pause episode");
					mediaServiceFacade.pauseNative(false);
				} else if (isBuffering()) {
					log("pauseEpisode: stop episode");
					mediaServiceFacade.stopNative(false);
				}
			} else {
				log("pauseEpisode: not same episodes");
			}
			stateController.clearOnResume();
		}

	}

	public void stopEpisode() {
		// isPaused is true for any paused context, so a paused radio also gets here. After the
		// stop, changeEpisodeUrl with empty strings moves the current selection into
		// previousEpisodeInfo and clears it. The facade's episode id is also cleared, so
		// isEpisodeSame becomes false.
		log("stopEpisode");
		if (isEpisodePlaying() || isPaused()) {
			log("episode palying or pause -> call");
			if (mediaServiceFacade != null) {
				mediaServiceFacade.stopNative(
					0, false);
				changeEpisodeUrl("","", "");
				mediaServiceFacade.setEpisodeAudioUrl("");
				stateController.clearOnResume();
			}
		}
	}
	
	
	public boolean isRadioInterrupted() {
		// Same flag as isStreamInterrupt.
		return streamInterrupt;
	}
	
	/**
	 * "Stream", "AdBeforeStream", "BreakingNews"
	 * 
	 * @return if radio is playing.
	 */
	public boolean isRadioPlaying() {
		// && binds before ||, so this is (playing or buffering in context 0, 2 or 4) or (news or
		// pre-roll in process). The second part makes it true while an HTTP request is pending and
		// nothing plays.
		boolean result = false;
		if (mediaServiceFacade != null) {
			boolean stream = mediaServiceFacade.getContext() == 0;
			boolean adBeforeStream = mediaServiceFacade.getContext() == 2;
			boolean breakingNews = mediaServiceFacade.getContext() == 4;
			boolean playingRadioContext = adBeforeStream || stream || breakingNews;
			
			LogFactory.get().i(MediaPlayerService.class, "========================= isPlaying="+isPlaying()+" isBuffering="+isBuffering()+" adBeforeStream="+adBeforeStream+"breakingNews"+breakingNews+" stream="+stream);
			boolean wasSpecialState = 
					stateController.isProcessingBreakingNews() 
					|| stateController.isProcessingPreRollAudio();
			result = (isPlaying() || isBuffering()) && playingRadioContext || wasSpecialState;
		}
		return result;
	}

	public boolean isRadioStopped() {
		boolean result = false;
		// True when paused or stopped in context 0, 2 or 4.
		if (mediaServiceFacade != null) {
			boolean playingRadioContext = mediaServiceFacade.getContext() == 2
				|| mediaServiceFacade.getContext() == 0
				|| mediaServiceFacade.getContext() == 4;
			result = (isPaused() || isStopped()) && playingRadioContext;
		}
		return result;
	}

	/**
	 * Episode playing?
	 * 
	 * @return true - playing false - stopped, if error or completed
	 */
	public boolean isEpisodePlaying() {
		// Context 1 playing or buffering. This includes an episode pre-roll, which plays under the
		// same context.
		boolean result = false;
		if (mediaServiceFacade != null) {
			boolean playingEpisodeContext = mediaServiceFacade.getContext() == 1;
			result = (isPlaying() || isBuffering()) && playingEpisodeContext;
		}
		return result;
	}

	/**
	 * Play or pause.
	 * 
	 * @return
	 */
	public boolean isEpisodePlayOrPaused() {
		// Like isEpisodePlaying, but a paused context 1 also counts.
		boolean result = false;
		if (mediaServiceFacade != null) {
			boolean playingEpisodeContext = mediaServiceFacade.getContext() == 1;
			result = (isPlaying() || isBuffering() || isPaused())
																&& playingEpisodeContext;
		}
		return result;
	}

	/**
	 * Stopped or paused? for stopped error.
	 * 
	 * @return ture - stopped episode
	 */
	public boolean isEpisodeStopped() {
		boolean result = false;
		if (mediaServiceFacade != null) {
			boolean playingEpisodeContext = mediaServiceFacade.getContext() == 1;
			result = (isStopped() || isPaused()) && playingEpisodeContext;
		}
		return result;
	}

	/**
	 * @return true if current episode id is the same as the one playing in
	 *         service
	 */
	public boolean isEpisodeSame() {
		// Compares the selected episode id, ignoring case, with the id the facade keeps; an empty
		// value on either side gives false.
		boolean result = false;
		String serviceUrl = "";
		if (mediaServiceFacade != null) {
			serviceUrl = mediaServiceFacade.getEpisodeAudioUrl();
		}

		if (StringUtils.isNotEmpty(episodeInfo.getEpisodeId())
			&& StringUtils.isNotEmpty(serviceUrl))
		{
			if (episodeInfo.getEpisodeId().equalsIgnoreCase(
				serviceUrl))
			{
				result = true;
			}
		}
		return result;
	}

	/**
	 * @return current episode url from facade.
	 */
	public String getCurrentServiceUrl() {
		// Returns "" when there is no facade.
		String result = "";
		if (mediaServiceFacade != null) {
			result = mediaServiceFacade.getUrl();
		}
		return result;
	}

	/**
	 * @return episode duration
	 */
	public int getEpisodeDuration() {
		int result = 0;
		if (mediaServiceFacade != null) {
			result = mediaServiceFacade.getNativeDuration();
		}
		return result;
	}

	/**
	 * @return current episode position in milliseconds
	 */
	public int getEpisodePosition() {
		int result = 0;
		if (mediaServiceFacade != null) {
			result = mediaServiceFacade.getNativePosition();
		}
		return result;
	}

	/**
	 * @param seekTo
	 *            milliseconds 
	 * Seeks to postion in current podcast.
	 */
	public void seekPlayingPosition(int seekTo) {
		// Without a facade, the seek is only logged.
		LogFactory.get().i(AudioServiceController.class, "Seeking #1 to "+seekTo);
		if (mediaServiceFacade != null) {
			LogFactory.get().i(AudioServiceController.class, "Seeking #2 to "+seekTo);
			mediaServiceFacade.seekNative(seekTo);
		}
	}

	/**
	 * @return max volume for stream.
	 */
	public int getMaxVolume() {
		// Returns 0 without an AudioManager, which initialize sets.
		int result = 0;
		if (audioManager != null) {
			result = audioManager
																.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		}
		return result;
	}

	/**
	 * @return current volume.
	 */
	public int getVolume() {
		int result = 0;
		if (audioManager != null) {
			result = audioManager
																.getStreamVolume(AudioManager.STREAM_MUSIC);
		}
		return result;
	}

	/**
	 * Set music stream volume.
	 * 
	 * @param volume
	 */
	public void setVolume(int volume) {
		// Flags 0 apply the change without showing volume UI or playing a sound; the value is
		// passed on as given.
		if (audioManager != null) {
			// TODO: if bigger than max?
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		}
	}

	/**
	 * Read by the receiver's video-stop branch; set by video start and by setStreamInterrupt.
	 */
	public boolean isStreamInterrupt() {
		return streamInterrupt;
	}

	public boolean isWeatherAudioPlay() {
		boolean result = false;
		if (mediaServiceFacade != null) {
			boolean playingWeatherAudioContext = mediaServiceFacade.getContext() == 6;
			result = (isPlaying() || isBuffering()) && playingWeatherAudioContext;
		}
		return result;
	}
	
	public boolean isAlarmIntoPlay() {
		boolean result = false;
		if (mediaServiceFacade != null) {
			boolean playingAlarmAudioContext = mediaServiceFacade.getContext() == 7;
			result = (isPlaying() || isBuffering()) && playingAlarmAudioContext;
		}
		return result;
	}

	public boolean isWeatherAudioPaused() {
		boolean result = false;
		if (mediaServiceFacade != null) {
			boolean playingWeatherAudioContext = mediaServiceFacade.getContext() == 6;
			result = isPaused() && playingWeatherAudioContext;
		}
		return result;
	}

	/**
	 * Play click sound.
	 */
	public static void playClickSound() {
		// A volume of -1 asks for the default sound-effect volume.
		audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, -1f);
	}

	/**
	 * Prepare alarm player
	 * @param fileName
	 * @param assets
	 * @param onPrepareComplete
	 */
	public void prepareAlarm(String fileName, boolean assets,
		final Runnable onPrepareComplete)
	{
		// Replaces any earlier player. The new player goes on the alarm stream, reads an asset
		// when assets is true and a path or URI string otherwise, and prepares asynchronously;
		// onPrepared sets the flag and runs onPrepareComplete. On any failure the player is
		// released and set to null, and onPrepareComplete never runs.
		if (additionalMediaPLayer != null) {
			additionalMediaPLayer.release();
		}
		additionalMediaPLayer = new MediaPlayer();
		// Playback calls retry through waitAndRun every 200 ms until onPrepared sets this flag, as
		// long as a player is kept (one that fails to open is released).
		isMediaPlayerPrepeared = false;
		AssetFileDescriptor mSoundReso = null;
		if (assets) {
			try {
				mSoundReso = appContext.getAssets().openFd(fileName);
			} catch (IOException e) {
				LogFactory.get().e(AudioServiceController.class, "prepare alarm : can`t open file from assets.", e);
				additionalMediaPLayer.release();
				additionalMediaPLayer = null;
				return;
			}
		}
		// The stream type is set before prepareAsync, as MediaPlayer needs for it to take effect.
		additionalMediaPLayer
																.setAudioStreamType(AudioManager.STREAM_ALARM);

		// This listener stays on the player, so each later re-prepare from stopPlayAlarm runs
		// onPrepareComplete again.
		additionalMediaPLayer
																.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
																	@Override
																	public void onPrepared(
																		MediaPlayer mp)
																	{
																		isMediaPlayerPrepeared = true;
																		if (onPrepareComplete != null) {
																			onPrepareComplete
																																.run();
																		}
																	}
																});
		additionalMediaPLayer.setLooping(false);
		try {
			if (assets) {
				additionalMediaPLayer.setDataSource(mSoundReso.getFileDescriptor(), mSoundReso.getStartOffset(), mSoundReso.getLength());
			} else {
				additionalMediaPLayer.setDataSource(fileName);
			}
			additionalMediaPLayer.prepareAsync();
		} catch (Exception e) {
			LogFactory.get().e(AudioServiceController.class, "prepare alarm : can`t open play from assets.", e);
			additionalMediaPLayer.release();
			additionalMediaPLayer = null;
			return;
		}
	}

	public void setAlarmVolume(float volume) {
		// volume is a fraction of the alarm maximum, rounded down: with a maximum of 7, 0.5 gives
		// 3.
		int newVolume = (int) (audioManager
																.getStreamMaxVolume(AudioManager.STREAM_ALARM) * volume);
		audioManager.setStreamVolume(AudioManager.STREAM_ALARM, newVolume, 0);
	}

	// alarm.
	public void playAlarmOnce() {
		// If prepared and looping, looping is turned off, the player is stopped and re-prepared,
		// and the call is retried in 200 ms. If prepared and not looping, it plays from the start.
		// A player not yet prepared is retried in 200 ms, and no player does nothing.
		isMediaPLayerLoop = false;
		if (isMediaPlayerPrepeared) {
			if (additionalMediaPLayer.isLooping()) {
				additionalMediaPLayer.setLooping(false);
				stopPlayAlarm();
				handlerWrapper.postDelayed(waitAndRun, 200);
			} else {
				additionalMediaPLayer.seekTo(0);
				additionalMediaPLayer.start();
			}
		} else if (additionalMediaPLayer != null) {
			handlerWrapper.postDelayed(waitAndRun, 200);
		}
	}

	public void playAlarmLoop() {
		// Mirror of playAlarmOnce for looping. An already looping, prepared player is started
		// without seeking, so it goes on from its current position.
		isMediaPLayerLoop = true;
		if (isMediaPlayerPrepeared) {
			if (!additionalMediaPLayer.isLooping()) {
				additionalMediaPLayer.setLooping(true);
				stopPlayAlarm();
				handlerWrapper.postDelayed(waitAndRun, 200);
			} else {
				additionalMediaPLayer.start();
			}
		} else if (additionalMediaPLayer != null) {
			handlerWrapper.postDelayed(waitAndRun, 200);
		}
	}

	public void stopPlayAlarm() {
		// A prepared player is stopped and prepared again at once, so later play calls can start
		// it. An unprepared one only sets the stopping flag, which cancels the next waitAndRun
		// retry.
		if (isMediaPlayerPrepeared) {
			isMediaPlayerPrepeared = false;
			if (additionalMediaPLayer != null) {
				additionalMediaPLayer.stop();
				additionalMediaPLayer.prepareAsync();
			}
		} else {
			isMediaPlayerStoping = true;
		}
	}

	// retries the alarm once the player is prepared again
	private Runnable waitAndRun = new Runnable() {
		// Skips one retry when a stop was requested and clears the flag; otherwise repeats
		// whichever play call was made last.
		@Override
		public void run() {
			// isMediaPlayerStoping, set by shutdownAlarm or stopPlayAlarm, cancels one pending retry.
			if (isMediaPlayerStoping) {
				isMediaPlayerStoping = false;
			} else {
				if (isMediaPLayerLoop) {
					playAlarmLoop();
				} else {
					playAlarmOnce();
				}
			}
		}
	};

	/**
	 * @return from 100 to 0.
	 */
	public int getVolumePercent() {
		// The percentage is rounded down: a maximum of 15 and a volume of 7 give 46. A maximum of
		// 0 makes the division NaN, which the int cast turns into 0.
		int result = 0;

		if (audioManager != null) {
			float maxVol = audioManager
																.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			float currentVol = audioManager
																.getStreamVolume(AudioManager.STREAM_MUSIC);
			result = (int) ((currentVol/maxVol)*100);
		}

		return result;
	}

	public void isReadyAsync(Runnable runnable, Handler handler) {
		// Requires a facade.
		mediaServiceFacade.isReadyAsync(runnable, handler);
	}

	public void shutdownAlarm() {
		// A prepared player is stopped; an unprepared one sets the stopping flag so a pending
		// retry is skipped. Either way the player is released and set to null.
		if (additionalMediaPLayer != null) {
			if (isMediaPlayerPrepeared) {
				additionalMediaPLayer.stop();
			} else {
				isMediaPlayerStoping = true;
			}
			additionalMediaPLayer.release();
			additionalMediaPLayer = null;
		}
	}

	@Override
	public boolean isClosed() {
		return isClosed;
	}

	public boolean isServiceReady() {
		// Requires a facade, so it fails before initialize or after dispose.
		return mediaServiceFacade.isReady();
	}

	public Context getAppContext() {
		return appContext;
	}

	/**
	 * Sets the flag that the receiver's video-stop branch reads when deciding whether to resume
	 * the radio.
	 */
	public void setStreamInterrupt(boolean streamInterrupt){
		this.streamInterrupt = streamInterrupt;
	}

	public StateController getStateController() {
		return stateController;
	}

	public String getPrerollAudioUrl(){
		return this.prerollAudioUrl;
	}
}
