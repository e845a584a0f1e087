package com.mirabex.tunekast3.activities;

import static com.mirabex.tunekast3.DataSources.urlOf;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.inject.Injector;
import com.mirabex.tunekast3.Application;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import roboguice.RoboGuice;

/**
 * The main screen as the program brings it up after a first start: the first station of the
 * stand-in server's group loaded and stored by StationLoaderHelper (as MultistationActivity has it
 * do), the screen size stored as SplashActivity stores it, then MainActivity started and resumed.
 * The phone's part: every source plays (the live stream for an hour after a second's connecting, a
 * clip for its ?seconds), the screen is in touch mode, and it draws a frame only when device time
 * passes (an endless spinner would otherwise keep the paused looper busy for ever).
 */
public final class MainScreenHarness {

	public final Application app;
	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;
	/** When the screen was resumed (System.currentTimeMillis) */
	public final long resumedAt;

	private MainScreenHarness(Application app, ActivityController<MainActivity> controller) {
		this.app = app;
		this.controller = controller;
		this.activity = controller.get();
		this.resumedAt = System.currentTimeMillis();
	}

	/**
	 * The order matters. The media info provider, the stored station and the stored screen size
	 * must all be in place before setup() creates MainActivity, because it reads them while
	 * starting. The fixture reset comes first so nothing from an earlier test is left over.
	 */
	public static MainScreenHarness start() {
		Application app = (Application) RuntimeEnvironment.getApplication();
		StartUpFixture.reset();
		// Set before the activity is built, so its views come up in touch mode.
		new Instrumentation().setInTouchMode(true);
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
			String url = urlOf(dataSource);
			// Worked example: a source ending in "?seconds=30" plays for 30000 ms after a 50 ms
			// preparation. A source without the parameter plays for an hour. A value that is not a
			// number makes parseInt throw.
			String seconds = Uri.parse(url).getQueryParameter("seconds");
			if (url.contains("/audio/stream_")) {
				// a live stream takes a second to connect
				return new MediaInfo(3600000, 1000);
			}
			return new MediaInfo(seconds == null ? 3600000 : Integer.parseInt(seconds) * 1000, 50);
		});
		storeStation(app);

		DisplayMetrics metrics = app.getResources().getDisplayMetrics();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putInt(SplashActivity.SHARED_SCREEN_WIDTH, metrics.widthPixels)
				.putInt(SplashActivity.SHARED_SCREEN_HEIGHT, metrics.heightPixels).commit();

		// Class.toString gives "class " plus the full name. The intent carries that as its action,
		// with the component and package set as well.
		Intent intent = new Intent(MainActivity.class.toString());
		intent.setClass(app, MainActivity.class);
		intent.setPackage(app.getPackageName());
		return new MainScreenHarness(app, Robolectric.buildActivity(MainActivity.class, intent).setup());
	}

	private static void storeStation(Application app) {
		final Injector injector = RoboGuice.getInjector(app);
		final StationLoaderHelper loader = new StationLoaderHelper(app, new ClosableEntity() {
			@Override
			public boolean isClosed() {
				return false;
			}
		});
		// One-element arrays are used because the anonymous listeners can only capture effectively
		// final locals. The listeners write into the arrays and the wait below reads them.
		final boolean[] stored = new boolean[1];
		final String[] failure = new String[1];
		loader.setMirabexHttpUtils(injector.getInstance(MirabexHttpUtils.class));
		loader.setStorageDAO(injector.getInstance(StorageDAO.class));
		loader.setAfterStationsFirstLoaded(new StationLoaderHelper.LoadCompleteListener() {
			@Override
			public void onComplete(Object data) {
				// Always the first station of the group. An empty station list makes get(0) throw
				// inside the loader's callback.
				loader.useSelectedMultiStation(((MultistationMaster) data).getStations().get(0));
			}
		});
		loader.setOpenMainActivity(new Runnable() {
			@Override
			public void run() {
				stored[0] = true;
			}
		});
		loader.setOnShowErrorMessage(new Runnable() {
			@Override
			public void run() {
				failure[0] = "the loader showed its error";
			}
		});
		loader.start();
		// Either callback ends the wait. A loader that calls neither fails here after the default
		// 15 s.
		waitFor("the station stored", () -> stored[0] || failure[0] != null);
		if (failure[0] != null) {
			fail(failure[0]);
		}
		// as SplashActivity.runMainActivity
		UiCalculations.preCalculateAll(app, loader.getPageMaster());
	}

	/** Finishes the screen as BACK and "exit" do, so its timers and receivers go. */
	public void close() {
		// finish() comes before the lifecycle steps, so isFinishing() is already true while pause,
		// stop and destroy run.
		activity.finish();
		controller.pause().stop().destroy();
		// Runs what the destroy posted before the player is released.
		shadowOf(Looper.getMainLooper()).idle();
		ContentScreens.releasePlayer();
	}

	public View view(int id) {
		return activity.findViewById(id);
	}

	/** Lets device time pass, a frame (16 ms) at a time, as a display draws them. */
	public static void frames(long millis) {
		// Worked example: frames(50) idles for 16, 16, 16 and then 2 ms. If millis is zero or
		// less, only the idle below runs.
		for (long left = millis; left > 0; left -= 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, left)));
		}
		// Runs tasks that are due now without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The broadcasts sent so far with the action. */
	public List<Intent> broadcasts(String action) {
		List<Intent> result = new ArrayList<Intent>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				result.add(intent);
			}
		}
		return result;
	}

	/** Every text shown under the view, in order. */
	public static List<String> texts(View view) {
		List<String> result = new ArrayList<String>();
		collectTexts(view, result);
		return result;
	}

	/**
	 * Depth first, so the texts come in view-tree order. A TextView subclass such as a Button
	 * counts as a text.
	 */
	private static void collectTexts(View view, List<String> result) {
		if (view instanceof TextView) {
			result.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), result);
			}
		}
	}

	/**
	 * Runs the main looper, 100 ms of device time a step, until the condition holds; the server and
	 * the app's timers work in real time meanwhile.
	 */
	public static void waitFor(String what, BooleanSupplier condition) {
		waitFor(what, 15000, condition);
	}

	public static void waitFor(String what, long timeoutMillis, BooleanSupplier condition) {
		// The deadline is real time, while device time only moves through frames(). The condition
		// is checked after each 100 ms step, never before the first. A timeout of zero or less
		// fails without any check.
		long deadline = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < deadline) {
			frames(100);
			if (condition.getAsBoolean()) {
				return;
			}
			// Real time for the server threads and the app's real-time timers to make progress.
			sleep(10);
		}
		fail("timed out waiting for " + what);
	}

	/** Runs the main looper for the real time given, letting the app's timers fire. */
	public static void runFor(long realMillis) {
		// A time of zero or less runs no step.
		long end = System.currentTimeMillis() + realMillis;
		while (System.currentTimeMillis() < end) {
			frames(100);
			sleep(20);
		}
	}


	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// An interrupt becomes an assertion failure, so the test stops instead of going on
			// early.
			throw new AssertionError(e);
		}
	}
}
