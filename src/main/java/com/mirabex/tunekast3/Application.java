/*
 * Sets up the process at startup: a static block prepares media statics, then onCreate creates
 * injected objects through the RoboGuice base injector, records the debug flag in default shared
 * preferences, installs a chaining uncaught-exception handler, and reads Config properties to
 * decide which optional modules the ApplicationModuleFactory adds and initializes. Each module is
 * set up inside its own try block and is removed from the factory if anything is thrown, so one
 * failing module doesn't stop the rest. The crash handler and onTerminate both clear the
 * running-instance flag and MainActivity.mainActivityRunning. The handler then passes the error to
 * the handler installed before it, with recent file logs added when possible.
 */
package com.mirabex.tunekast3;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.media.MediaServiceFacade;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.YoutubeChannelActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.controllers.EpisodeHistoryController;
import com.mirabex.tunekast3.controllers.ObjectManager;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.AdSyncData;
import com.mirabex.tunekast3.modules.ApplicationModuleFactory;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.LogCollector;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.ads.AdMarvelHolder;
import com.mirabex.tunekast3.utils.ads.AdMarvelRequestController;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.norvazo.cache.atlas.AtlasCache;
import com.norvazo.logging.ContextGetter;
import com.norvazo.logging.FilesLogger;
import com.norvazo.logging.LogFactory;
import com.norvazo.utils.StringUtils;
import com.google.inject.Key;
import com.google.inject.name.Names;

import java.lang.reflect.Constructor;

import roboguice.RoboGuice;

public class Application extends android.app.Application implements ContextGetter {

	/**
	 * Passed to MediaPlayerService from the static initializer, so it is applied once the class
	 * loads, before any instance exists.
	 */
	public static final String packageName = "com.mirabex.STATION_EXAMPLE";

	/**
	 * Read in onCreate and inside the crash handler; when true, onCreate fetches logCollector and
	 * the handler saves a log through it, so it must already be true when onCreate runs.
	 */
	public static boolean DEBUG_LOG = false;
	/**
	 * Passed to LogCollector.saveLog on a crash; it has an effect only when DEBUG_LOG is also
	 * true.
	 */
	public static boolean WRITE_HPROF = false;

	/**
	 * Default handler found when ourHandler was created or last re-installed; crashes are
	 * forwarded to it after our cleanup, and null means no forwarding.
	 */
	private Thread.UncaughtExceptionHandler previousHandler;
	private Thread.UncaughtExceptionHandler ourHandler;
	/**
	 * Set only when DEBUG_LOG is true; otherwise it stays null.
	 */
	private LogCollector logCollector;

	static {
		// Runs once when the class loads, which is before onCreate.
		AdSyncData.DEBUG_LOG_AD_SYNC = false;
		MediaPlayerService.initializeStaticValues(packageName);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Registers this object as LogFactory's ContextGetter before the first log call below.
		LogFactory.setContextGetter(this);

		// All flags start false; each becomes true only when its Config property is non-empty and
		// Boolean.valueOf accepts it, which ignores case: "True" gives true, while "yes" or "1"
		// give false.
		boolean isSupportUrbanAirship = false;
		boolean isSupportComScore = false;
		boolean isSupportOmniture = false;
		boolean isSupportedTesting = false;
		boolean isSupportParse = false;
		boolean isSupportNielsen = false;
		boolean isSupportHockeyApp = false;
		boolean isSupportAdIdProvider = false;

		// Runs before the Config and ApplicationModuleFactory lookups below, so those types are
		// already created when onCreate asks for them.
		preloadSingletonObjects();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this.getApplicationContext());
		// The flag is written synchronously with commit; false is written explicitly so a value
		// left from an earlier debug run is overwritten.
		if (DEBUG_LOG) {
			logCollector = RoboGuice.getBaseApplicationInjector(this)
					.getInstance(LogCollector.class);
			prefs.edit().putBoolean("SHARED_IS_DEBUG", true)
					.commit();
		} else {
			prefs.edit().putBoolean("SHARED_IS_DEBUG", false)
					.commit();
		}

		// Must run before the default handler is replaced, because it captures the current default
		// as previousHandler; in the reverse order setDefaultUncaughtExceptionHandler would
		// receive a still-null ourHandler and the original default would be lost.
		CreateHandlerForUncaughtedExceptions();
		Thread.setDefaultUncaughtExceptionHandler(ourHandler);

		Config config = RoboGuice.getBaseApplicationInjector(this).getInstance(
				Config.class);

		ApplicationModuleFactory factory = RoboGuice.getBaseApplicationInjector(
				this).getInstance(ApplicationModuleFactory.class);

		String youtubeDeveloperKey = config.getProperty("youtubeDeveloperKey");
		YoutubeChannelActivity.storeYoutubeDeveloperKey(this, youtubeDeveloperKey);

		String youtubeTestChannel = config.getProperty("youtubeTestChannel");
		YoutubeChannelActivity.storeYoutubeTestChannel(this, youtubeTestChannel);

		String supportUrbanAirship = config.getProperty("supportUrbanAirship");
		if (StringUtils.isNotEmpty(supportUrbanAirship)) {
			isSupportUrbanAirship = Boolean.valueOf(supportUrbanAirship);
		}

		String supportParse = config.getProperty("supportParse");
		if (StringUtils.isNotEmpty(supportParse)) {
			isSupportParse = Boolean.valueOf(supportParse);
		}

		String supportComScore = config.getProperty("supportComScore");
		String comScoreCustomerC2 = "";
		String comScorePublisherSecret = "";
		// Unlike the other modules, the two credentials are read whenever the property is
		// non-empty, even if it parses to false; they are only used when the flag is true.
		if (StringUtils.isNotEmpty(supportComScore)) {
			isSupportComScore = Boolean.valueOf(supportComScore);
			comScoreCustomerC2 = config.getProperty("comScoreCustomerC2");
			comScorePublisherSecret = config
					.getProperty("comScorePublisherSecret");
		}

		// Omniture configuration
		String supportOmniture = config.getProperty("supportOmniture");
		String omnitureRsid = "";
		String omnitureServer = "";
		if (StringUtils.isNotEmpty(supportOmniture)) {
			isSupportOmniture = Boolean.valueOf(supportOmniture);
			if (isSupportOmniture) {
				omnitureRsid = config.getProperty("omnitureRsid");
				omnitureServer = config.getProperty("omnitureServer");
			}
		}

		// Nielsen configuration
		String supportNielsen = config.getProperty("supportNielsen");
		String nielsenAppId = "";
		Boolean nielsenDebug = Boolean.FALSE;
		// nielsenDebug stays FALSE unless the module is enabled and its nielsenDebug property is
		// non-empty.
		if (StringUtils.isNotEmpty(supportNielsen)) {
			isSupportNielsen = Boolean.valueOf(supportNielsen);
			if (isSupportNielsen) {
				nielsenAppId = config.getProperty("nielsenAppId");
				String nielsenDebugString = config.getProperty("nielsenDebug");
				if (!TextUtils.isEmpty(nielsenDebugString)) {
					nielsenDebug = Boolean.valueOf(nielsenDebugString);
				}
			}
		}

		// HockeyApp
		String supportHockeyApp = config.getProperty("supportHockeyApp");
		String hockeyAppId = "";
		if (StringUtils.isNotEmpty(supportHockeyApp)) {
			isSupportHockeyApp = Boolean.valueOf(supportHockeyApp);
			if (isSupportHockeyApp) {
				hockeyAppId = config.getProperty("hockeyAppId");
			}
		}

		String supportAdIdProvider = config.getProperty("supportAdIdProvider");
		if (StringUtils.isNotEmpty(supportAdIdProvider)) {
			isSupportAdIdProvider = Boolean.valueOf(supportAdIdProvider);
		}

		// Parse
		String parseAppId = "";
		String parseClientId = "";
		// The ids are read only when the parse flag resolved to true; otherwise they stay empty
		// strings.
		if (isSupportParse) {
			parseAppId = config.getProperty("parseAppId");
			parseClientId = config.getProperty("parseClientId");
		}

		String supportTesting = config.getProperty("supportTesting");
		// Stays null unless testing is enabled; the fake coordinates are handed to TestingHelper
		// as raw strings, which are null if the properties are missing.
		String testingParameters = null;
		if (StringUtils.isNotEmpty(supportTesting)) {
			isSupportedTesting = Boolean.valueOf(supportTesting);
			if (isSupportedTesting) {
				testingParameters = config.getProperty("testingProperties");
				String fakeLat = config.getProperty("fakeLatitude");
				String fakeLon = config.getProperty("fakeLongitude");
				TestingHelper.setFakeLocation(fakeLat, fakeLon);
			}

		}

		// Every optional module follows the same pattern: add by name, fetch it, and initialize it
		// with its own arguments. Any Throwable, including errors from classes that can't be
		// loaded, is logged and the module is removed, so the factory keeps no half-initialized
		// entry. A disabled module is only logged.
		if (isSupportUrbanAirship) {
			try {
				log(Application.class, "initialize module: " + "UrbanAirship");

				factory.addModule("UrbanAirship");
				factory.getModule("UrbanAirship").initialize(getApplicationContext(), this);

			} catch (Throwable e) {
				log(Application.class, "Can`t initialize or get module: "
						+ "UrbanAirship"
						+ " reson:" + e);
				factory.removeModule("UrbanAirship");
			}
		} else {
			log(Application.class, "module not used: "
					+ "UrbanAirship");
		}

		if (isSupportComScore) {
			try {
				log(Application.class, "initialize module: " + "ComScore");

				factory.addModule("ComScore");
				factory.getModule("ComScore").initialize(getApplicationContext(), comScoreCustomerC2, comScorePublisherSecret);

			} catch (Throwable e) {
				log(Application.class, "Can`t initialize or get module: "
						+ "ComScore" + " reson:" + e);
				factory.removeModule("ComScore");
			}
		} else {
			log(Application.class, "module not used: "
					+ "ComScore");
		}

		if (isSupportOmniture) {
			try {
				log(Application.class, "initialize module: " + "Omniture");

				factory.addModule("Omniture");
				factory.getModule("Omniture").initialize(getApplicationContext(), omnitureRsid, omnitureServer);

			} catch (Throwable e) {
				log(Application.class, "Can`t initialize or get module: "
						+ "Omniture" + " reson:" + e);
				factory.removeModule("Omniture");
			}
		} else {
			log(Application.class, "module not used: "
					+ "Omniture");
		}

		if (isSupportParse) {
			try {
				log(Application.class, "initialize module: " + "Parse");

				factory.addModule("Parse");
				factory.getModule("Parse").initialize(getApplicationContext(), parseAppId, parseClientId);

			} catch (Throwable e) {
				log(Application.class, "Can`t initialize or get module: "
						+ "Parse" + " reson:" + e);
				factory.removeModule("Parse");
			}
		} else {
			log(Application.class, "module not used: "
					+ "Parse");
		}

		if (isSupportNielsen) {
			try {
				log(Application.class, "initialize module: " + "Nielsen");

				factory.addModule("Nielsen");
				factory.getModule("Nielsen").initialize(nielsenAppId, nielsenDebug);

			} catch (Throwable e) {
				log(Application.class, "Can`t initialize or get module: "
						+ "Nielsen" + " reson:" + e);
				factory.removeModule("Nielsen");
			}
		} else {
			log(Application.class, "module not used: "
					+ "Nielsen");
		}

		if (isSupportHockeyApp) {
			try {
				log(Application.class, "initialize module: " + "HockeyApp");

				factory.addModule("HockeyApp");
				factory.getModule("HockeyApp").initialize(
						hockeyAppId, this);

			} catch (Throwable e) {
				log(Application.class, "Can`t initialize or get module: "
						+ "HockeyApp" + " reson:" + e);
				factory.removeModule("HockeyApp");
			}
		} else {
			log(Application.class, "module not used: "
					+ "HockeyApp");
		}

		if (isSupportAdIdProvider) {
			try {
				// The store property is read inside the try, so any failure from that point on
				// also removes the module.
				String store = config.getProperty("store");

				log(Application.class, "initialize module: " + "AdIdProvider");

				factory.addModule("AdIdProvider");
				factory.getModule("AdIdProvider").initialize(store);

			} catch (Throwable e) {
				log(Application.class, "Can`t initialize or get module: "
						+ "AdIdProvider" + " reson:" + e);
				factory.removeModule("AdIdProvider");
			}
		} else {
			log(Application.class, "module not used: "
					+ "AdIdProvider");
		}

		if (isSupportedTesting) {
			try {
				log(Application.class, "initialize module: " + "Testing");

				factory.addModule("Testing");
				factory.getModule("Testing").initialize(getApplicationContext(), testingParameters);

			} catch (Throwable e) {
				log(Application.class, "Can`t initialize or get module: "
						+ "Testing" + " reson:" + e);
				factory.removeModule("Testing");
			}
		} else {
			log(Application.class, "module not used: "
					+ "Testing");
		}
	}

	/**
	 * Every message goes to both the norvazo logger and logcat. A null class is tagged "(no class)"
	 * in logcat.
	 */
	private void log(Class clazz, String s) {
		LogFactory.get().i(clazz, s);
		if (clazz != null) {
			Log.d(clazz.getSimpleName(), s);
		} else {
			Log.d("(no class)", s);
		}
	}

	/**
	 * Re-installs ourHandler as the default when something else has replaced it, keeping that
	 * replacement as previousHandler so crashes still reach it after our cleanup. The identity
	 * check stops ourHandler from becoming its own previousHandler, which would make the handler
	 * call itself endlessly.
	 */
	public void setOurUncaughtedExceptionsHandlerBeforeCurrent() {
		Thread.UncaughtExceptionHandler currentHandler = Thread
				.getDefaultUncaughtExceptionHandler();
		if (currentHandler != ourHandler) {
			previousHandler = currentHandler;
			Thread.setDefaultUncaughtExceptionHandler(ourHandler);
		}
	}

	private void CreateHandlerForUncaughtedExceptions() {
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		ourHandler = new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				// Cleanup runs before forwarding because the previous handler may end the process.
				Log.e(getPackageName(), "Unhandled exception", ex);

				MirabexAppUtils.setRunningInstance(getApplicationContext(),
						false);
				MainActivity.mainActivityRunning = false;

				if (DEBUG_LOG) {
					Log.e(getPackageName(), "Unhandled exception", ex);
					logCollector.saveLog(WRITE_HPROF);
				}

				NotificationManager notificationManager = (NotificationManager) Application.this
						.getSystemService(Context.NOTIFICATION_SERVICE);
				if (notificationManager != null) {
					// Removes any notification shown under the id R.layout.main, so none stays
					// visible after the crash.
					notificationManager.cancel(R.layout.main);
				}

				// Without a previous handler, only the cleanup above runs.
				if (previousHandler != null) {
					Throwable newEx = null;

					try {
						com.norvazo.logging.Log log = LogFactory.get();
						// The exception is enriched only when the active logger is a FilesLogger,
						// since the recent lines come from its getLastLogs.
						if (log != null && log instanceof FilesLogger) {
							String previousLogs = ((FilesLogger) log)
									.getLastLogs();

							// Rebuild the exception with the recent log lines appended to its message
							Class<?> clazz = ex.getClass();
							// Constructors are tried in order: (String, Throwable) keeps ex as the
							// cause, (String) alone gives no cause, and with neither a plain
							// Throwable wraps ex. For example, an IllegalStateException("bad
							// state") becomes a new IllegalStateException whose message is "bad
							// state\nlogs:\n" followed by the logs, with ex as its cause. A null
							// message becomes the text "null" at the front.
							Constructor<?> constructor = null;
							try {
								constructor = clazz.getConstructor(String.class,
										Throwable.class);
							} catch (Throwable e) {
								constructor = null;
							}
							if (constructor == null) {
								try {
									constructor = clazz.getConstructor(String.class);
								} catch (Throwable e) {
									constructor = null;
								}
								if (constructor != null) {
									newEx = (Throwable) constructor
											.newInstance(ex.getMessage()
													+ "\nlogs:\n"
													+ previousLogs);
								} else {
									newEx = new Throwable(ex.getMessage()
											+ "\nlogs:\n" + previousLogs, ex);
								}
							} else {
								newEx = (Throwable) constructor
										.newInstance(
												ex.getMessage() + "\nlogs:\n"
														+ previousLogs, ex);
							}
							// Copies the original stack trace so the rebuilt exception points at
							// the crash site, not at this handler.
							newEx.setStackTrace(ex.getStackTrace());
						}
					} catch (Throwable e) {
						// Any failure while rebuilding, such as a constructor throwing, falls back
						// to forwarding the untouched exception.
						newEx = null;
					}

					if (newEx != null) {
						previousHandler.uncaughtException(thread, newEx);
					} else {
						previousHandler.uncaughtException(thread, ex);
					}
				}
			}
		};
	}

	/**
	 * Requests each type from the RoboGuice base injector so it is built at startup rather than on
	 * first use; where a type is bound as a singleton, later lookups, including those in onCreate,
	 * return the same instance. The returned objects are not kept here.
	 */
	private void preloadSingletonObjects() {

		RoboGuice.getBaseApplicationInjector(this).getInstance(
				ApplicationModuleFactory.class);

		RoboGuice.getBaseApplicationInjector(this).getInstance(
				ObjectManager.class);

		RoboGuice.getBaseApplicationInjector(this).getInstance(
				ObjectManagerHelper.class);

		RoboGuice.getBaseApplicationInjector(this).getInstance(
				MediaServiceFacade.class);

		RoboGuice.getBaseApplicationInjector(this).getInstance(
				AudioServiceController.class);

		RoboGuice.getBaseApplicationInjector(this).getInstance(
				AudioUiController.class);

		RoboGuice.getBaseApplicationInjector(this).getInstance(
				LocationProvider.class);

		RoboGuice.getBaseApplicationInjector(this).getInstance(
				AdMarvelHolder.class);

		RoboGuice.getBaseApplicationInjector(this).getInstance(
				InterstitialController.class);

		RoboGuice.getBaseApplicationInjector(this).getInstance(
				AdSyncController.class);

		RoboGuice.getBaseApplicationInjector(this).getInstance(
				MirabexHttpUtils.class);

		// AtlasCache is requested under three binding names, so each named cache is a separate
		// binding and is created separately.
		RoboGuice.getBaseApplicationInjector(this).getInstance(
				Key.get(AtlasCache.class, Names.named("podcasts_playlist")));
		RoboGuice.getBaseApplicationInjector(this).getInstance(
				Key.get(AtlasCache.class, Names.named("current_master")));
		RoboGuice.getBaseApplicationInjector(this).getInstance(
				Key.get(AtlasCache.class, Names.named("titles")));

		RoboGuice.getBaseApplicationInjector(this).getInstance(
				Config.class);

		RoboGuice.getBaseApplicationInjector(this).getInstance(
				LogCollector.class);

		RoboGuice.getBaseApplicationInjector(this).getInstance(
				StorageDAO.class);

		RoboGuice.getBaseApplicationInjector(this).getInstance(
				UiCalculations.class);

		RoboGuice.getBaseApplicationInjector(this).getInstance(
				EpisodeHistoryController.class);

		RoboGuice.getBaseApplicationInjector(this)
				.getInstance(AdMarvelRequestController.class);

	}

	@Override
	public Context getContext() {
		// Supplies the application context, not this object, to LogFactory through ContextGetter.
		return getApplicationContext();
	}

	@Override
	public void onTerminate() {
		// Clears the same running flags as the crash handler. Android calls onTerminate only in
		// emulated process environments, so on devices the crash handler is the only path in this
		// class that clears them.
		super.onTerminate();
		MirabexAppUtils.setRunningInstance(getApplicationContext(),
				false);
		MainActivity.mainActivityRunning = false;
	}

}
