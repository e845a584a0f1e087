package com.mirabex.tunekast3.activities;

import static com.mirabex.tunekast3.DataSources.urlOf;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.mirabex.tunekast3.Application;
import com.mirabex.media.MediaServiceFacade;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.MenuController;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.norvazo.logging.LogFactory;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import roboguice.RoboGuice;
import stubserver.StationServer;

/**
 * What the device and the earlier screens give the screens under test: the speaker (media info for
 * every source), a location fix, and a station loaded from the stand-in server the way
 * MultistationActivity has StationLoaderHelper load a picked station; then the main screen and its
 * menu broadcasts as MenuController sends them. The server runs for each test class, and each test
 * closes the main screens it started.
 */
abstract class StationFixture {

	/** Where the springfield weather of the stand-in server is. */
	static final double LAT = 39.78;
	static final double LON = -89.65;

	/** The stand-in server, for the whole test class */
	static StationServer server;

	/**
	 * One server per test class; it is up before the first test and stops after the last.
	 */
	@BeforeClass
	public static void startServer() throws IOException {
		server = new StationServer();
		server.start(StationServer.DEFAULT_PORT);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@After
	public void closeTestScreens() {
		closeScreens();
	}

	static Application app() {
		return (Application) RuntimeEnvironment.getApplication();
	}

	/**
	 * The app's logger starts afresh in this test's app, as in a new process (LogFactory keeps one
	 * for the whole JVM).
	 */
	static void freshLogger() {
		try {
			Field field = LogFactory.class.getDeclaredField("log");
			field.setAccessible(true);
			// Clears the static field by reflection; renaming the field turns this into an
			// AssertionError.
			field.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static <T> T get(Class<T> type) {
		return RoboGuice.getInjector(app()).getInstance(type);
	}

	/** Every source a player opened, in order. */
	static final List<String> opened = new CopyOnWriteArrayList<String>();

	/**
	 * The phone: the screen draws a frame only when time passes (else an endless animation keeps
	 * the looper busy for ever), and every source plays: the live streams for an hour, a clip for
	 * its ?seconds, a file or asset for 3 s.
	 */
	static void device() {
		// Resets the shared state first, then prepares the platform and the player for this test.
		StartUpFixture.reset();
		embeddedScreens();
		// The list is static, so it is cleared for each test; otherwise a failure message in
		// awaitStream would list earlier tests' sources as well.
		opened.clear();
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public MediaInfo get(DataSource dataSource) {
				String url = urlOf(dataSource);
				opened.add(url);
				if (!url.startsWith("http")) {
					// a recording or an asset
					return new MediaInfo(3000, 50);
				}
				String seconds = Uri.parse(url).getQueryParameter("seconds");
				// "/audio/stream_…" or no seconds gives 3600000 ms; "?seconds=10" gives 10 × 1000
				// = 10000 ms. A value that is not a number throws NumberFormatException.
				int duration = url.contains("/audio/stream_") || seconds == null ? 3600000 : Integer.parseInt(seconds) * 1000;
				return new MediaInfo(duration, 50);
			}
		});
	}

	/**
	 * Lets MainActivity's LocalActivityManager start its embedded screens (car mode, share): the
	 * platform's launch asks the SDK-sandbox package manager about every activity when one of its
	 * flags is on, which Robolectric cannot answer. No sandbox activity exists here: the flag is
	 * turned off.
	 */
	private static void embeddedScreens() {
		try {
			// Where these classes don't exist, ClassNotFoundException becomes an AssertionError,
			// and every call to device() fails.
			Class<?> flags = Class.forName("com.android.sdksandbox.flags.Flags");
			final Class<?> featureFlags = Class.forName("com.android.sdksandbox.flags.FeatureFlags");
			Field field = flags.getDeclaredField("FEATURE_FLAGS");
			field.setAccessible(true);
			final Object original = field.get(null);
			// The flags are wrapped only once: later tests find the proxy and leave it alone, so
			// proxies never nest.
			if (original == null || Proxy.isProxyClass(original.getClass())) {
				return;
			}
			field.set(null, Proxy.newProxyInstance(featureFlags.getClassLoader(), new Class<?>[] { featureFlags },
					new InvocationHandler() {
						@Override
						public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
							if (method.getName().equals("sandboxActivitySdkBasedContext")) {
								return Boolean.FALSE;
							}
							// Every other flag keeps the answer of the original object.
							return method.invoke(original, args);
						}
					}));
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The user allowed location and the GPS has a fix near the stand-in's weather city. */
	static void gpsFix() {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("gps_enabled", true).commit();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(LAT);
		here.setLongitude(LON);
		here.setTime(System.currentTimeMillis());
		shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(here);
	}

	/**
	 * Loads the first station of the group as a pick on the station screen does, and waits until
	 * the loader would open the main screen.
	 */
	static void loadStation() {
		final Application app = app();
		// Arrays, so the callbacks can record into variables the lambda below reads.
		final boolean[] done = new boolean[1];
		final Exception[] failure = new Exception[1];
		ClosableEntity owner = new ClosableEntity() {
			@Override
			public boolean isClosed() {
				// The owner never reports itself closed.
				return false;
			}
		};
		HandlerWrapper handler = new HandlerWrapper(app, new android.os.Handler(Looper.getMainLooper()), owner);
		final MirabexHttpUtils http = get(MirabexHttpUtils.class);
		final StorageDAO storage = get(StorageDAO.class);
		final StationLoaderHelper loader = new StationLoaderHelper(app, owner);
		loader.setMirabexHttpUtils(http);
		loader.setStorageDAO(storage);
		loader.setOpenMainActivity(new Runnable() {
			@Override
			public void run() {
				done[0] = true;
			}
		});
		loader.setOnShowErrorMessage(new Runnable() {
			@Override
			public void run() {
				failure[0] = new IllegalStateException("the loader showed its error");
			}
		});
		String groupUrl = "http://127.0.0.1:8765/group/stations";
		StationLoaderHelper.restoreOrLoadMultistations(app, groupUrl, http, storage, handler,
				new DataCallback<MultistationMaster>() {
					@Override
					public void onTimeout(SocketTimeoutException exception) {
						failure[0] = exception;
					}

					@Override
					public void onReady(MultistationMaster data) {
						// Loads the first station of the group; an empty list throws
						// IndexOutOfBoundsException inside the callback.
						loader.useSelectedMultiStation(data.getStations().get(0));
					}

					@Override
					public void onError(Exception exception) {
						failure[0] = exception;
					}
				});
		// Stops at success or at the first failure; a recorded failure wins even when done is also
		// set.
		waitFor("the station", () -> done[0] || failure[0] != null);
		if (failure[0] != null) {
			throw new AssertionError(failure[0]);
		}
	}

	/** The main screen as SplashActivity starts it, resumed. */
	static ActivityController<MainActivity> startMain() {
		// The action is the class's toString, with the "class " prefix included.
		Intent intent = new Intent(MainActivity.class.toString());
		intent.setClass(app(), MainActivity.class);
		intent.setPackage(app().getPackageName());
		return startMain(intent);
	}

	/** The main screen started with the intent, resumed; closed after the test. */
	static ActivityController<MainActivity> startMain(Intent intent) {
		ActivityController<MainActivity> controller = open(MainActivity.class, intent);
		idle();
		return controller;
	}

	/** The screen started with the intent, resumed; closed after the test. */
	static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		// Registered here so that closeScreens closes it after the test.
		screens.add(controller);
		return controller;
	}

	private static final List<ActivityController<? extends Activity>> screens = new CopyOnWriteArrayList<ActivityController<? extends Activity>>();

	/** Closes the screens started, as "exit" does, so that their timers and players go. */
	static void closeScreens() {
		ContentScreens.close(screens);
		// Runs what closing the screens posted before the player is released.
		shadowOf(Looper.getMainLooper()).idle();
		ContentScreens.releasePlayer();
	}

	/** The menu item of the loaded station with the label. */
	static MenuItem menuItem(String name) {
		NavigationControl navigation = (NavigationControl) get(StorageDAO.class).restoreData(NavigationControl.class);
		for (MenuItem item : navigation.getMenuItems()) {
			if (name.equals(item.getName())) {
				return item;
			}
		}
		// A missing label fails the test with the label in its message.
		throw new AssertionError("no menu item " + name);
	}

	/** Waits until the live stream itself plays (news and pre-roll done). */
	static void awaitStream(final AudioServiceController audio) {
		try {
			waitFor("the stream", () -> audio.getRawAudioServiceContext() == 0
					&& audio.getRawAudioServiceState() == MediaServiceFacade.STATE_PLAYING);
		} catch (AssertionError e) {
			// On timeout, the message gets the audio state, the sources opened and the log lines
			// tagged Audio, Media or State.
			StringBuilder log = new StringBuilder();
			for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
				if (item.tag.contains("Audio") || item.tag.contains("Media") || item.tag.contains("State")) {
					log.append("\n").append(item.tag).append(": ").append(item.msg);
				}
			}
			throw new AssertionError(e.getMessage() + ": context " + audio.getRawAudioServiceContext() + ", state "
					+ audio.getRawAudioServiceState() + ", " + opened + log, e);
		}
	}

	/**
	 * The screen MainActivity shows embedded under the id, with its parent as on a device
	 * (Robolectric's Activity.getParent() answers only what a test sets).
	 */
	static Activity embedded(MainActivity main, String id) {
		Activity child = main.getLocalActivityManager().getActivity(id);
		if (child != null) {
			// The parent is set only when a child with that id exists; otherwise null is returned.
			shadowOf(child).setParent(main);
		}
		return child;
	}

	/** A tap on the menu item, as MenuController sends it. */
	static void tapMenu(String name) {
		MenuItem item = menuItem(name);
		Intent menuIntent = new Intent();
		menuIntent.setAction(MenuController.ACTION_MENU_ITEM_CLICKED);
		menuIntent.putExtra(MenuController.EXTRAS_MENU_ITEM, item.getName());
		menuIntent.putExtra("nxt_scrn_url", item.getNextScreenUrl());
		menuIntent.putExtra("nxt_scrn_title", item.getNextScreenTitle());
		menuIntent.putExtra("view_type", item.getViewType());
		app().sendBroadcast(menuIntent);
		idle();
	}

	/** A tap on a menu item with the label and address, as another station's menu could have it. */
	static void tapMenu(String name, String url) {
		Intent menuIntent = new Intent(MenuController.ACTION_MENU_ITEM_CLICKED);
		menuIntent.putExtra(MenuController.EXTRAS_MENU_ITEM, name);
		menuIntent.putExtra("nxt_scrn_url", url);
		menuIntent.putExtra("nxt_scrn_title", name);
		menuIntent.putExtra("view_type", "");
		app().sendBroadcast(menuIntent);
		idle();
	}

	/**
	 * A tap on the menu item, handed to the main screen's menu receiver with the screen as its
	 * context, as a device does (Robolectric hands a receiver the bare context it was registered
	 * on, from which the "Text The Station" branch cannot start its screen).
	 */
	static void tapMenuOnDevice(MainActivity main, String name) {
		MenuItem item = menuItem(name);
		Intent menuIntent = new Intent(MenuController.ACTION_MENU_ITEM_CLICKED);
		menuIntent.putExtra(MenuController.EXTRAS_MENU_ITEM, item.getName());
		menuIntent.putExtra("nxt_scrn_url", item.getNextScreenUrl());
		menuIntent.putExtra("nxt_scrn_title", item.getNextScreenTitle());
		menuIntent.putExtra("view_type", item.getViewType());
		try {
			// Reaches the receiver through its field name; renaming the field makes this an
			// AssertionError.
			Field field = MainActivity.class.getDeclaredField("menuBroadcastReceiver");
			field.setAccessible(true);
			((android.content.BroadcastReceiver) field.get(main)).onReceive(main, menuIntent);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		idle();
	}

	/** Waits for the next activity started (by any screen or the app), as the system would get it. */
	static Intent started() {
		final Intent[] next = new Intent[1];
		// Each started intent is taken only once, so successive calls return successive screens.
		waitFor("a started screen", () -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
		return next[0];
	}

	/** No activity was started (since the last one taken). */
	static void nothingStarted() {
		// Also takes the intent it finds, so a started screen is reported only once.
		Intent next = shadowOf(app()).getNextStartedActivity();
		if (next != null) {
			throw new AssertionError("started " + next);
		}
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Waits until the dialog shown last has the message. */
	static void awaitDialog(final String message) {
		waitFor("the dialog \"" + message + "\"", () -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// A null message becomes "null", which matches no real message.
			return dialog != null && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
		});
	}

	/**
	 * Runs what is due, and a few frames: a changed view holds back the looper's plain messages
	 * (broadcasts, posts) until the next frame has laid it out.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/**
	 * Runs the main looper, 200 ms of device time a step, until the condition holds; the server
	 * answers in real time meanwhile.
	 */
	static void waitFor(String what, BooleanSupplier condition) {
		// Forty seconds of real time at most; each round moves the device clock on by 200 ms, so
		// 10 rounds are 2 s of device time.
		long deadline = System.currentTimeMillis() + 40000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				// A short real pause, so the server's threads can answer between rounds.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out waiting for: " + what);
	}

}
