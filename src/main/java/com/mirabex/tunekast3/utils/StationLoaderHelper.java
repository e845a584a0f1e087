/*
 * All collaborators come in through setters and must be set before start; only the image loader,
 * executor, interstitial controller and Omniture helper may be left null. Control goes start →
 * onMasterProfile → one of three branches, and for a chosen station loadStationProfile →
 * continueLoadSelectedStationProfile → worker download → finishLoad → openMainActivity. Callbacks
 * come back on the main looper through a HandlerWrapper that drops them once the owner closes, and
 * each step also stops once dispose has set the disposed flag. onStationProfile records the
 * selected URL, key and id, and finishLoad writes them to the preferences, where the next start
 * reads them back.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.models.MultistationItem;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.AdIdProviderHelper;
import com.mirabex.tunekast3.modules.OmnitureHelper;
import com.mirabex.tunekast3.parsers.MultistationMasterParser;
import com.mirabex.tunekast3.parsers.NavigationControlParser;
import com.mirabex.tunekast3.parsers.PageMasterParser;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.norvazo.cache.atlas.ImageDecoder;
import com.norvazo.cache.atlas.ImageLoader;
import com.norvazo.logging.LogFactory;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.Executor;

import roboguice.RoboGuice;

/**
 * Loads a station for the splash and station screens: the master profile (start), the station
 * group, the chosen station's profile, its navigation menu and page master. What the main screen
 * restores is stored here: the profile (by class and under the last-profile key), menu, page
 * master, a default alarm set-up, the banner properties and the station settings in the
 * preferences. A profile that cannot be downloaded is taken from the last stored copy.
 */
public class StationLoaderHelper {

	/** Temp storage key of the master (first) station profile */
	public static final String MASTER_PROFILE_KEY = "StationProfile_Master";
	/** Preference with the page master's banner properties as JSON */
	public static final String SHARED_PAGE_MASTER_AD_PROPERTIES = "SHARED_PAGE_MASTER_AD_PROPERTIES";
	/** Preference with the URL of the station group's list */
	public static final String SHARED_STATION_LIST_URL = "StationListUrl";
	/**
	 * No-cover image URL and MD5, written from the master profile in onMasterProfile and then from
	 * the loaded station's profile in finishLoad.
	 */
	public static final String SHARED_NO_COVER_FILE_NAME = "SHARED_NO_COVER_FILE_NAME";
	public static final String SHARED_NO_COVER_FILE_MD5 = "SHARED_NO_COVER_FILE_MD5";

	/**
	 * Reads as true until manageFirstStartValue has stored a value.
	 */
	private static final String SHARED_IS_FIRST_START = "SHARED_IS_FIRST_START";
	private static final String SHARED_WAS_STARTED = "SHARED_WAS_STARTED";
	/**
	 * The last profile URL, key and id are written together in finishLoad, and loadMultiStations
	 * reads them back.
	 */
	private static final String SHARED_LAST_PROFILE_URL = "SHARED_LAST_STATION_PROFILE_URL";
	private static final String SHARED_LAST_PROFILE_KEY = "SHARED_LAST_STATION_PROFILE_KEY";
	private static final String SHARED_LAST_STATION_ID = "SHARED_LAST_STATION_ID";
	private static final String SHARED_CALL_SIGN = "SHARED_LAST_CALL_SIGN";
	private static final String SHARED_MULTISTATION_CALL_SIGN = "SHARED_MULTISTATION_CALL_SIGN";
	private static final String SHARED_STATION_GROUP_NAME = "SHARED_STATION_GROUP_NAME";
	private static final String SHARED_STREAM_URL_SRC = "SHARED_STATION_STREAM_URL_SRC";
	private static final String SHARED_PREROLL_AUDIO_URL = "SHARED_PREROLL_AUDIO_URL";
	private static final String SHARED_CLOSE_ALARM_DELAY = "SHARED_CLOSE_ALARM_DELAY";
	/**
	 * Followed by the station id, for example "StationProfile_42".
	 */
	private static final String PROFILE_KEY_PREFIX = "StationProfile_";
	/**
	 * Followed by the list URL without the dynamic parameters, so the stored copy is found
	 * whatever the location or version.
	 */
	private static final String MULTISTATIONS_KEY_PREFIX = "MultistationMaster_";

	/** The alarm screen closes itself after this many ms */
	public static final long DEFAULT_CLOSE_ALARM_DELAY = 10 * 60 * 1000L;

	/** Told with the station group when a group starts with no station chosen yet */
	public interface LoadCompleteListener {
		void onComplete(Object data);
	}

	/** Told on the main thread with the ImageLoader.ImageLoaderResult of the station logo, or null */
	public interface LoadImageComplete {
		void onComplete(Object data, String url);
	}

	private Context context;
	private final HandlerWrapper handler;
	/**
	 * Checked at every step after an asynchronous hop. volatile makes dispose's write visible on
	 * whichever thread reads it.
	 */
	private volatile boolean disposed = false;

	/**
	 * mirabexHttpUtils and storageDAO are used without null checks, so start fails without them.
	 */
	private MirabexHttpUtils mirabexHttpUtils;
	private ImageLoader imageLoader;
	private ImageDecoder imageDecoder;
	private Config config;
	private StorageDAO storageDAO;
	private OmnitureHelper omnitureHelper;
	private AdIdProviderHelper adIdProviderHelper;
	private InterstitialController interstitialController;
	private AdSyncController adSyncController;
	private Executor executor;

	/**
	 * State shared across the asynchronous steps; stationProfile always holds the profile of the
	 * step in progress.
	 */
	private StationProfile stationProfile;
	private MultistationMaster multistationMaster;
	private PageMaster pageMaster;

	/**
	 * A null hook means that step simply ends, because run ignores null. The exception is
	 * afterStationsFirstLoaded, whose absence makes the master profile load as the station.
	 */
	private LoadCompleteListener afterStationsFirstLoaded;
	private LoadImageComplete stationProfileImageLoaded;
	private Runnable continueStartMultistation;
	private Runnable continueStartMaster;
	private Runnable openMainActivity;
	private Runnable onShowErrorMessage;

	/** The station being loaded: its profile URL ("" for the master), storage key and id */
	private String selectedProfileUrl = "";
	/**
	 * Master defaults; they stay in effect when the master itself is loaded through
	 * continueLoadSelectedStationProfile.
	 */
	private String selectedProfileKey = MASTER_PROFILE_KEY;
	private int selectedStationId = -1;

	/**
	 * @param owner callbacks are dropped once it is closed
	 */
	public StationLoaderHelper(Context context, ClosableEntity owner) {
		this.context = context;
		// Posts to the main looper, so every callback and finishLoad run on the UI thread.
		this.handler = new HandlerWrapper(context, new Handler(Looper.getMainLooper()), owner);
	}

	/**
	 * Gets the master profile (the stored copy when it cannot be downloaded), reports the logo and
	 * goes on: a single station continues with continueStartMaster, a group with no station chosen
	 * yet loads the group and tells afterStationsFirstLoaded, a group with a chosen station
	 * continues with continueStartMultistation.
	 */
	public void start() {
		// A timeout and an error are handled alike: both fall back to the stored master copy.
		mirabexHttpUtils.getStationProfile(handler, new DataCallback<StationProfile>() {
			@Override
			public void onTimeout(SocketTimeoutException exception) {
				LogFactory.get().e(StationLoaderHelper.class, "master profile: timeout", exception);
				onMasterProfile(null);
			}

			@Override
			public void onReady(StationProfile data) {
				onMasterProfile(data);
			}

			@Override
			public void onError(Exception exception) {
				LogFactory.get().e(StationLoaderHelper.class, "master profile: error", exception);
				onMasterProfile(null);
			}
		});
	}

	/**
	 * A fresh profile overwrites the stored copy; a failed download uses the copy instead, and
	 * with neither, the error hook runs.
	 */
	private void onMasterProfile(StationProfile loaded) {
		if (disposed) {
			return;
		}
		StationProfile profile = loaded;
		if (profile != null) {
			storageDAO.backupDataToTemp(MASTER_PROFILE_KEY, profile);
		} else {
			profile = restoreProfile(MASTER_PROFILE_KEY);
		}
		if (profile == null) {
			showError();
			return;
		}
		stationProfile = profile;
		// commit is synchronous, so the list URL is in the preferences before any branch below
		// reads it.
		getPreferences(context).edit()
				.putString(SHARED_STATION_LIST_URL, notNull(profile.getStationListUrl()))
				.putString(SHARED_NO_COVER_FILE_NAME, notNull(profile.getNoCoverUrl()))
				.putString(SHARED_NO_COVER_FILE_MD5, notNull(profile.getNoCoverMd5()))
				.commit();
		loadProfileImage(profile);

		// No list URL means a single station. A list URL with an empty last-profile URL means a
		// group with no station chosen yet. Otherwise the last station is resumed.
		if (TextUtils.isEmpty(profile.getStationListUrl())) {
			LogFactory.get().i(StationLoaderHelper.class, "single station: " + profile);
			run(continueStartMaster);
		} else if (TextUtils.isEmpty(getLastStationProfileUrl(context))) {
			LogFactory.get().i(StationLoaderHelper.class, "station group, no station chosen yet");
			loadStationsForFirstChoice();
		} else {
			LogFactory.get().i(StationLoaderHelper.class, "station group, last station " + getLastStationProfileUrl(context));
			run(continueStartMultistation);
		}
	}

	/**
	 * The group is loaded with the shared static helper and kept in multistationMaster before the
	 * listener is told.
	 */
	private void loadStationsForFirstChoice() {
		restoreOrLoadMultistations(context, stationProfile.getStationListUrl(), mirabexHttpUtils, storageDAO, handler,
				new DataCallback<MultistationMaster>() {
					@Override
					public void onTimeout(SocketTimeoutException exception) {
						showError();
					}

					@Override
					public void onReady(MultistationMaster data) {
						multistationMaster = data;
						if (afterStationsFirstLoaded != null) {
							afterStationsFirstLoaded.onComplete(data);
						} else {
							continueLoadSelectedStationProfile(stationProfile);
						}
					}

					@Override
					public void onError(Exception exception) {
						LogFactory.get().e(StationLoaderHelper.class, "station group: error", exception);
						showError();
					}
				});
	}

	/**
	 * Loads the station logo on the executor, keeps it as the "default" background for the next
	 * splash and reports it on the main thread.
	 */
	private void loadProfileImage(StationProfile profile) {
		// Read on the calling thread, before the work moves to the worker.
		final String url = profile.getLogoUrl();
		final String md5 = profile.getLogoMd5();
		execute(new Runnable() {
			@Override
			public void run() {
				ImageLoader.ImageLoaderResult result = null;
				if (!TextUtils.isEmpty(url) && imageLoader != null) {
					result = imageLoader.loadImage(url, "station-logo", md5, true);
				}
				if (result != null && result.getRawImage() != null) {
					// Only a logo that downloaded with raw bytes replaces the saved "default"
					// background.
					MirabexAppUtils.saveBackground(context, "default", result.getRawImage());
				}
				final ImageLoader.ImageLoaderResult image = result;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The listener is read at delivery, so a dispose between the download and
						// the post suppresses the report.
						if (stationProfileImageLoaded != null) {
							stationProfileImageLoaded.onComplete(image, url);
						}
					}
				});
			}
		});
	}

	/**
	 * Loads the navigation menu and page master of the profile (the stored ones of the same station
	 * when they cannot be downloaded), stores everything the main screen restores and runs
	 * openMainActivity.
	 */
	public void continueLoadSelectedStationProfile(final StationProfile profile) {
		if (disposed) {
			return;
		}
		// A null profile, for example from a listener that passed nothing, ends in the error hook.
		if (profile == null) {
			showError();
			return;
		}
		stationProfile = profile;
		// The parser is obtained from the injector on the calling thread, before the download work
		// starts.
		final NavigationControlParser navigationParser = RoboGuice.getInjector(context).getInstance(NavigationControlParser.class);
		execute(new Runnable() {
			@Override
			public void run() {
				NavigationControl navigation = null;
				// downloadString gives null on any failure, including a null or empty URL, and a
				// parser may also return null. Both leave the value null for finishLoad to handle.
				String body = MirabexHttpUtils.downloadString(profile.getNavigationControlUrl());
				if (body != null) {
					navigation = navigationParser.parse(body);
				}
				PageMaster page = null;
				body = MirabexHttpUtils.downloadString(profile.getPageMasterUrl());
				if (body != null) {
					page = new PageMasterParser().parse(body);
				}
				final NavigationControl loadedNavigation = navigation;
				final PageMaster loadedPage = page;
				// Both results go back to the main thread, where finishLoad writes storage and
				// preferences.
				handler.post(new Runnable() {
					@Override
					public void run() {
						finishLoad(profile, loadedNavigation, loadedPage);
					}
				});
			}
		});
	}

	private void finishLoad(StationProfile profile, NavigationControl navigation, PageMaster page) {
		if (disposed) {
			return;
		}
		// Stored menu and page master belong to the last loaded station, so they are valid
		// fallbacks only when the same key is being loaded. If StationProfile_12 was last and
		// StationProfile_15 fails to download its menu, there is no fallback and the error hook
		// runs.
		boolean sameStation = selectedProfileKey.equals(getLastStationProfileKey(context));
		if (navigation == null && sameStation) {
			navigation = (NavigationControl) storageDAO.restoreData(NavigationControl.class);
		}
		if (page == null && sameStation) {
			page = (PageMaster) storageDAO.restoreData(PageMaster.class);
		}
		// The menu is required, but a null page master is accepted and stored as null.
		if (navigation == null) {
			LogFactory.get().e(StationLoaderHelper.class, "no navigation control for " + profile);
			showError();
			return;
		}
		pageMaster = page;

		// The profile is stored both under its class, which the main screen restores, and under
		// the station's own key, which the next failed download falls back to.
		storageDAO.backupData(StationProfile.class, profile);
		storageDAO.backupDataToTemp(selectedProfileKey, profile);
		storageDAO.backupData(NavigationControl.class, navigation);
		storageDAO.backupData(PageMaster.class, page);
		storageDAO.backupData(AlarmSetup.class, storageDAO.restoreData(AlarmSetup.class));

		SharedPreferences preferences = getPreferences(context);
		// The master's list URL wins, so a station profile that lists its own group does not
		// replace the group list while the master has one.
		StationProfile master = restoreProfile(MASTER_PROFILE_KEY);
		String listUrl = master != null && !TextUtils.isEmpty(master.getStationListUrl()) ? master.getStationListUrl()
				: profile.getStationListUrl();
		// Written only after a full load, so a failure leaves the previous station as the one to
		// resume. An empty URL, as for the master, makes the next start ask for a station again.
		preferences.edit()
				.putString(SHARED_LAST_PROFILE_URL, selectedProfileUrl)
				.putString(SHARED_LAST_PROFILE_KEY, selectedProfileKey)
				.putInt(SHARED_LAST_STATION_ID, selectedStationId)
				.putString(SHARED_STATION_LIST_URL, notNull(listUrl))
				.putString(SHARED_NO_COVER_FILE_NAME, notNull(profile.getNoCoverUrl()))
				.putString(SHARED_NO_COVER_FILE_MD5, notNull(profile.getNoCoverMd5()))
				.commit();
		setCallSign(context, profile.getCallSign());
		setMultistationCallSign(context, profile.getMultistationCallSign());
		setStationGroupName(context, profile.getGroupName());
		setStationStreamUrlSrc(context, profile.getStreamUrlSrc());
		setAlarmIntroUrl(context, profile.getAlarmIntro());
		setPrerollAudioUrl(context, profile.getPrerollAudioUrl());

		// Without a page master, default properties are stored, replacing those of the previous
		// station.
		AdRequestProperties adProperties = new AdRequestProperties();
		if (page != null) {
			adProperties.setWidthFromString(page.getAdWidth());
			adProperties.setHeightFromString(page.getAdHeight());
			adProperties.setPollTime(page.getAdPoll());
			adProperties.setAdParameters(page.getAdParamaters());
			adProperties.setSiteId(page.getAdSiteId());
			adProperties.setPartnerId(page.getAdPartnerId());
		}
		JSONSharedPreferencesStorage.put(SHARED_PAGE_MASTER_AD_PROPERTIES, adProperties, preferences);

		// Interstitial and pre-roll settings are only copied when a controller was injected.
		if (interstitialController != null) {
			interstitialController.prefs().adInterstitialShowDelay().set(profile.getAdInerstitialDelay());
			interstitialController.prefs().skipInterstitialAfterVideo().set(profile.getAdInerstitialSkip());
			interstitialController.prefs().skipInterstitialAfterBackground().set(profile.getAdInerstitialBackgroundSkip());
			interstitialController.prefs().adVideoRestartDelay().set(profile.getAdPrerollVideoRestartInBackground());
			interstitialController.prefs().enabledAdAudioVideo().set(profile.isPrerollVideoPrerollAudioEnabled());
			interstitialController.prefs().savePageMasterAdVideoData(profile.getAdPrerollVideoParameters(),
					profile.getAdPrerollVideoPartnerId(), profile.getAdPrerollVideoSiteId());
		}
		if (omnitureHelper != null) {
			omnitureHelper.onAppStart(context, profile.getCallSign());
		}
		LogFactory.get().i(StationLoaderHelper.class, "station loaded: " + profile + ", key " + selectedProfileKey);
		// Runs only after every store above, so the main screen finds all of it.
		run(openMainActivity);
	}

	/**
	 * Loads the station played last (its stored profile when it cannot be downloaded) and goes on
	 * as continueLoadSelectedStationProfile. Without a station chosen yet the group is loaded for
	 * the first choice.
	 */
	public void loadMultiStations() {
		if (disposed) {
			return;
		}
		// Empty means no station was chosen, or the master was last, so the group is loaded for a
		// first choice.
		final String url = getLastStationProfileUrl(context);
		if (TextUtils.isEmpty(url)) {
			loadStationsForFirstChoice();
			return;
		}
		// A null next hook makes the loaded profile go straight on to
		// continueLoadSelectedStationProfile.
		loadStationProfile(url, getLastStationProfileKey(context), getPreferences(context).getInt(SHARED_LAST_STATION_ID, -1), null);
	}

	/**
	 * Loads the profile of the chosen station and goes on with continueStartMaster (or at once with
	 * continueLoadSelectedStationProfile when that is not set).
	 */
	public void useSelectedMultiStation(MultistationItem station) {
		if (disposed) {
			return;
		}
		// Station 42 is stored under "StationProfile_42". continueStartMaster is read now; if it
		// is null at this point, the profile loads straight through.
		loadStationProfile(station.getStationProfileUrl(), PROFILE_KEY_PREFIX + station.getStationId(),
				station.getStationId(), continueStartMaster);
	}

	private void loadStationProfile(final String url, final String key, final int stationId, final Runnable next) {
		mirabexHttpUtils.getStationProfileNoInitMaster(url, handler, new DataCallback<StationProfile>() {
			@Override
			public void onTimeout(SocketTimeoutException exception) {
				LogFactory.get().e(StationLoaderHelper.class, "station profile: timeout " + url, exception);
				onStationProfile(null);
			}

			@Override
			public void onReady(StationProfile data) {
				onStationProfile(data);
			}

			@Override
			public void onError(Exception exception) {
				LogFactory.get().e(StationLoaderHelper.class, "station profile: error " + url, exception);
				onStationProfile(null);
			}

			private void onStationProfile(StationProfile loaded) {
				if (disposed) {
					return;
				}
				// Falls back to the copy stored under this station's own key.
				StationProfile profile = loaded != null ? loaded : restoreProfile(key);
				if (profile == null) {
					showError();
					return;
				}
				// The selection changes only once a profile exists, so a failure keeps the
				// previous key for finishLoad.
				selectedProfileUrl = url;
				selectedProfileKey = key;
				selectedStationId = stationId;
				stationProfile = profile;
				if (next != null) {
					next.run();
				} else {
					continueLoadSelectedStationProfile(profile);
				}
			}
		});
	}

	/**
	 * Removes the stored station profiles, so the next start downloads them.
	 */
	public void clearStatinProfilesCache() {
		// Clears the master copy, the copy under the last station's key and the class-stored
		// profile; the group lists, menu and page master stay stored.
		storageDAO.backupDataToTemp(MASTER_PROFILE_KEY, null);
		storageDAO.backupDataToTemp(getLastStationProfileKey(context), null);
		storageDAO.backupData(StationProfile.class, null);
	}

	/**
	 * Drops every callback still to come.
	 */
	public void dispose() {
		// The flag is set first, so a callback that has already passed the handler still stops at
		// its disposed check.
		disposed = true;
		handler.dispoce();
		afterStationsFirstLoaded = null;
		stationProfileImageLoaded = null;
		continueStartMultistation = null;
		continueStartMaster = null;
		openMainActivity = null;
		onShowErrorMessage = null;
	}

	/**
	 * Looks up the copy stored under the given key; a null result means there is none to fall back
	 * to.
	 */
	private StationProfile restoreProfile(String key) {
		return (StationProfile) storageDAO.restoreDataFromTempWithParam(StationProfile.class, key, Boolean.FALSE);
	}

	private void showError() {
		run(onShowErrorMessage);
	}

	/**
	 * Does nothing for a null hook or after dispose.
	 */
	private void run(Runnable runnable) {
		if (runnable != null && !disposed) {
			runnable.run();
		}
	}

	/**
	 * Without an executor, every task gets a thread of its own.
	 */
	private void execute(Runnable runnable) {
		if (executor != null) {
			executor.execute(runnable);
		} else {
			new Thread(runnable, "StationLoaderHelper").start();
		}
	}

	private static String notNull(String value) {
		return value == null ? "" : value;
	}

	private static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Downloads the station group on a worker thread (with the common parameters added) and stores
	 * it; when it cannot be downloaded the stored copy is used. The station played last is marked in
	 * it. The callback runs on the handler.
	 */
	public static void restoreOrLoadMultistations(final Context context, String url, MirabexHttpUtils mirabexHttpUtils,
			final StorageDAO storageDAO, final HandlerWrapper handler, final DataCallback<MultistationMaster> callback) {
		// The request gets the common parameters, but the storage key uses the plain URL. Each
		// result is stored before it is delivered.
		final String key = MULTISTATIONS_KEY_PREFIX + url;
		final String requestUrl = (mirabexHttpUtils != null && !TextUtils.isEmpty(url))
				? mirabexHttpUtils.setCommonDynamicParameters(url) : url;
		// Read on the calling thread, before the worker starts.
		final int lastStationId = getPreferences(context).getInt(SHARED_LAST_STATION_ID, -1);
		new Thread(new Runnable() {
			@Override
			public void run() {
				MultistationMaster master = null;
				// An empty URL skips the download and goes straight to the stored copy.
				String body = TextUtils.isEmpty(requestUrl) ? null : MirabexHttpUtils.downloadString(requestUrl);
				if (body != null) {
					master = new MultistationMasterParser().parse(body);
				}
				if (master != null) {
					storageDAO.backupDataToTemp(key, master);
				} else {
					master = (MultistationMaster) storageDAO.restoreDataFromTempWithParam(MultistationMaster.class, key, Boolean.FALSE);
				}
				// The default of -1 leaves the group unmarked.
				if (master != null && lastStationId >= 0) {
					master.setLastPlayedStationId(lastStationId);
				}
				final MultistationMaster result = master;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (result != null) {
							callback.onReady(result);
						} else {
							// Every failure arrives as onError; this helper never calls onTimeout.
							callback.onError(new IOException("can't load the station list: " + requestUrl));
						}
					}
				});
			}
		}, "LoadMultistations").start();
	}

	public static boolean isFirstStart(Context context) {
		return getPreferences(context).getBoolean(SHARED_IS_FIRST_START, true);
	}

	/**
	 * Called once per start: the very first start of the app counts as first start, every later
	 * one gets the given value.
	 */
	public static void manageFirstStartValue(Context context, boolean isFirstStart) {
		// The very first call stores true whatever the argument, because SHARED_WAS_STARTED is
		// still false; every later call stores the argument.
		SharedPreferences preferences = getPreferences(context);
		boolean wasStarted = preferences.getBoolean(SHARED_WAS_STARTED, false);
		preferences.edit()
				.putBoolean(SHARED_IS_FIRST_START, wasStarted ? isFirstStart : true)
				.putBoolean(SHARED_WAS_STARTED, true)
				.commit();
	}

	/**
	 * @return profile URL of the station loaded last; empty for the master station
	 */
	public static String getLastStationProfileUrl(Context context) {
		// Empty until a station other than the master has loaded.
		return getPreferences(context).getString(SHARED_LAST_PROFILE_URL, "");
	}

	/**
	 * @return temp storage key of the profile of the station loaded last
	 */
	public static String getLastStationProfileKey(Context context) {
		// Defaults to the master's key when nothing was loaded.
		return getPreferences(context).getString(SHARED_LAST_PROFILE_KEY, MASTER_PROFILE_KEY);
	}

	/**
	 * Each setter commits on its own; under SharedPreferences, putting null removes the key.
	 */
	public static void setCallSign(Context context, String callSign) {
		getPreferences(context).edit().putString(SHARED_CALL_SIGN, callSign).commit();
	}

	public static void setMultistationCallSign(Context context, String callSign) {
		getPreferences(context).edit().putString(SHARED_MULTISTATION_CALL_SIGN, callSign).commit();
	}

	public static void setStationGroupName(Context context, String groupName) {
		getPreferences(context).edit().putString(SHARED_STATION_GROUP_NAME, groupName).commit();
	}

	public static void setStationStreamUrlSrc(Context context, String streamUrlSrc) {
		getPreferences(context).edit().putString(SHARED_STREAM_URL_SRC, streamUrlSrc).commit();
	}

	public static void setAlarmIntroUrl(Context context, String alarmIntroUrl) {
		getPreferences(context).edit().putString(AlarmIntroHelper.PREF_ALARM_INTRO_URL, alarmIntroUrl).commit();
	}

	public static void setPrerollAudioUrl(Context context, String prerollAudioUrl) {
		getPreferences(context).edit().putString(SHARED_PREROLL_AUDIO_URL, prerollAudioUrl).commit();
	}

	public static String getPrerollAudioUrl(Context context) {
		return getPreferences(context).getString(SHARED_PREROLL_AUDIO_URL, "");
	}

	/**
	 * @return ms after which the alarm screen closes itself
	 */
	public static long getCloseAlarmDelay(Context context) {
		return getPreferences(context).getLong(SHARED_CLOSE_ALARM_DELAY, DEFAULT_CLOSE_ALARM_DELAY);
	}

	public StationProfile getStationProfile() {
		return stationProfile;
	}

	public PageMaster getPageMaster() {
		return pageMaster;
	}

	public void setStationProfile(StationProfile stationProfile) {
		this.stationProfile = stationProfile;
	}

	public void setMultistationMaster(MultistationMaster multistationMaster) {
		this.multistationMaster = multistationMaster;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Optional; without it, execute starts a new thread for each task.
	 */
	public void setExecutor(Executor executor) {
		this.executor = executor;
	}

	public void setMirabexHttpUtils(MirabexHttpUtils mirabexHttpUtils) {
		this.mirabexHttpUtils = mirabexHttpUtils;
	}

	public void setImageLoader(ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}

	public void setImageDecoder(ImageDecoder imageDecoder) {
		this.imageDecoder = imageDecoder;
	}

	public void setConfig(Config config) {
		this.config = config;
	}

	public void setStorageDAO(StorageDAO storageDAO) {
		this.storageDAO = storageDAO;
	}

	public void setOmnitureHelper(OmnitureHelper omnitureHelper) {
		this.omnitureHelper = omnitureHelper;
	}

	public void setAdIdProviderHelper(AdIdProviderHelper adIdProviderHelper) {
		this.adIdProviderHelper = adIdProviderHelper;
	}

	public void setInterstitialController(InterstitialController interstitialController) {
		this.interstitialController = interstitialController;
	}

	public void setAdSyncController(AdSyncController adSyncController) {
		this.adSyncController = adSyncController;
	}

	/**
	 * Without this listener, a group with no station chosen loads the master profile as the
	 * station.
	 */
	public void setAfterStationsFirstLoaded(LoadCompleteListener afterStationsFirstLoaded) {
		this.afterStationsFirstLoaded = afterStationsFirstLoaded;
	}

	public void setStationProfileImageLoaded(LoadImageComplete stationProfileImageLoaded) {
		this.stationProfileImageLoaded = stationProfileImageLoaded;
	}

	public void setContinueStartMultistation(Runnable continueStartMultistation) {
		this.continueStartMultistation = continueStartMultistation;
	}

	public void setContinueStartMaster(Runnable continueStartMaster) {
		this.continueStartMaster = continueStartMaster;
	}

	public void setOpenMainActivity(Runnable openMainActivity) {
		this.openMainActivity = openMainActivity;
	}

	public void setOnShowErrorMessage(Runnable onShowErrorMessage) {
		this.onShowErrorMessage = onShowErrorMessage;
	}
}
