package com.mirabex.tunekast3.activities;

import static com.mirabex.tunekast3.DataSources.urlOf;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mirabex.media.MediaServiceFacade;
import com.mirabex.tunekast3.Application;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.StorageDAO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import roboguice.RoboGuice;
import stubserver.StationServer;

/**
 * What the content-screen tests share: the stand-in server (running for each test class) and its
 * address, running the paused main looper until a condition holds, the screens started, the phone's
 * part (storage, the speaker) and a station loaded as the splash screen leaves it. Each test ends
 * with the player engine released.
 */
abstract class ContentScreens {

	/**
	 * loadStation reaches the server through BASE, so its port has to be the one startServer
	 * starts on.
	 */
	static final String BASE = "http://127.0.0.1:8765";

	/** The stand-in server, for the whole test class */
	static StationServer server;

	@BeforeClass
	public static void startServer() throws IOException {
		server = new StationServer();
		server.start(StationServer.DEFAULT_PORT);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Closes the screens the test opened and releases the player engine. */
	@After
	public void closeScreens() {
		// Screens go before the player engine, so their players stop before it is released.
		close(screens);
		releasePlayer();
	}

	/** Finishes and destroys the screens not yet gone, as BACK does, so that their timers and players go. */
	static void close(List<ActivityController<? extends Activity>> screens) {
		for (ActivityController<? extends Activity> screen : screens) {
			// Screens the test already destroyed are left alone.
			if (!screen.get().isDestroyed()) {
				// finish() comes first so the screen is finishing through pause, stop and destroy,
				// as with BACK.
				screen.get().finish();
				screen.pause().stop().destroy();
			}
		}
		// The list is static, so it is cleared for the next test.
		screens.clear();
	}

	static Application app() {
		return (Application) RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper (100 ms of device time a step, real time passing too) until the condition holds. */
	static void waitFor(String what, BooleanSupplier condition) {
		// The deadline is 15 s of real time. Each round advances the paused looper 100 ms of
		// device time and then sleeps 10 ms, so worker threads get to run too.
		long deadline = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) {
				return;
			}
			sleep(10);
		}
		fail("timed out waiting for: " + what);
	}

	/** Lets the main looper and the workers run for the given real time. */
	static void runFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			sleep(10);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// An interrupt fails the test rather than cutting the wait short quietly.
			throw new AssertionError(e);
		}
	}

	/** Creates, starts and resumes the screen with the intent, as the system does for startActivity. */
	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setClass makes the intent name the screen, as the started intent would.
		intent.setClass(app(), screen);
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		// Recorded so that closeScreens tears it down after the test.
		screens.add(controller);
		return controller.get();
	}

	private static final List<ActivityController<? extends Activity>> screens = new CopyOnWriteArrayList<ActivityController<? extends Activity>>();

	/** The next intent started (a screen or another app), or null. */
	static Intent nextStarted() {
		return shadowOf(app()).getNextStartedActivity();
	}

	/** The next started intent for the class; fails when none was started. */
	static Intent started(Class<?> screen) {
		Intent intent;
		// Started intents for other classes are taken off the queue and dropped on the way.
		while ((intent = nextStarted()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
				return intent;
			}
		}
		fail("not started: " + screen.getSimpleName());
		// Not reached, because fail throws.
		return null;
	}

	static String text(View parent, int id) {
		View view = parent.findViewById(id);
		assertNotNull("no view " + id, view);
		return ((TextView) view).getText().toString();
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/**
	 * Scrolls the list down to its last row until the adapter holds the count and that last row is
	 * a shown one (the hidden paging row is gone).
	 */
	static void scrollToEnd(final ListView list, final int count) {
		waitFor("a list of " + count, () -> {
			// Selecting the last row each round makes the list ask for the next page. Idling lays
			// out the new rows.
			list.setSelection(list.getAdapter().getCount() - 1);
			shadowOf(Looper.getMainLooper()).idle();
			View last = list.getChildAt(list.getChildCount() - 1);
			// The last laid-out row must be visible and at position count - 1, so the hidden
			// paging row is not counted.
			return list.getAdapter().getCount() == count && last != null && last.getVisibility() == View.VISIBLE
					&& list.getPositionForView(last) == count - 1;
		});
	}

	static JSONObject json(String url) throws Exception {
		String body = MirabexHttpUtils.downloadString(url);
		// A null body fails with the address that gave it.
		assertNotNull(url, body);
		return new JSONObject(body);
	}

	/**
	 * Loads the station's profile and keeps what the audio controllers are set up from, as
	 * StationLoaderHelper does at the end of the splash screen.
	 */
	static StationProfile loadStation(int stationId) {
		// One-element arrays let the callback set results that the lambda below reads.
		final StationProfile[] result = new StationProfile[1];
		final Exception[] failure = new Exception[1];
		// The handler is on the main looper, so the callbacks run while waitFor idles it.
		HandlerWrapper handler = new HandlerWrapper(app(), new Handler(Looper.getMainLooper()), app());
		RoboGuice.getInjector(app()).getInstance(MirabexHttpUtils.class).getStationProfileNoInitMaster(
				BASE + "/station/" + stationId + "/profile", handler, new DataCallback<StationProfile>() {
					@Override
					public void onTimeout(SocketTimeoutException exception) {
						failure[0] = exception;
					}

					@Override
					public void onReady(StationProfile data) {
						result[0] = data;
					}

					@Override
					public void onError(Exception exception) {
						failure[0] = exception;
					}
				});
		// Waits for either outcome. The next line fails with the error when there is no profile.
		waitFor("the station profile", () -> result[0] != null || failure[0] != null);
		assertNotNull(String.valueOf(failure[0]), result[0]);
		// Stores the profile and the pre-roll address, which the audio controllers read when they
		// are set up.
		RoboGuice.getInjector(app()).getInstance(StorageDAO.class).backupData(StationProfile.class, result[0]);
		StationLoaderHelper.setPrerollAudioUrl(app(), result[0].getPrerollAudioUrl());
		return result[0];
	}

	/**
	 * The phone's part: external storage mounted with room, and a speaker that plays every source
	 * (a clip as long as its "seconds" says, else 30 s). Returns the sources opened, in order.
	 */
	static List<String> phone() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers 1,000,000 blocks, all free and available, so no download runs out of room.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
		final List<String> opened = new CopyOnWriteArrayList<String>();
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public MediaInfo get(DataSource dataSource) {
				String source = urlOf(dataSource);
				opened.add(source);
				// Only http sources can carry seconds. For example, "?seconds=5" lasts 5000 ms,
				// while local files and sources without it last 30 s. Every source prepares in 50
				// ms.
				String seconds = source.startsWith("http") ? Uri.parse(source).getQueryParameter("seconds") : null;
				return new MediaInfo(seconds == null ? 30000 : Integer.parseInt(seconds) * 1000, 50);
			}
		});
		return opened;
	}

	/** The player engine is one per process: a test ends with it released, as a new process starts. */
	static void releasePlayer() {
		// A fresh facade reaches the same per-process engine, and onDestroy releases it.
		MediaServiceFacade engine = new MediaServiceFacade();
		engine.onDestroy();
		engine.setEpisodeAudioUrl("");
	}

}
