package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mirabex.tunekast3.Application;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.StorageDAO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import roboguice.RoboGuice;
import stubserver.StationServer;

/**
 * The start-up as the program joins it: the launcher intent of the manifest, the activities each
 * screen starts (Robolectric records them app-wide), the main looper run in steps of 100 ms of
 * device time while the stand-in server answers in real time.
 */
final class StartUpFixture {

	/**
	 * Static helpers only.
	 */
	private StartUpFixture() {
	}

	static Application app() {
		return (Application) RuntimeEnvironment.getApplication();
	}

	/** What every test starts from, as a new process: no screen of the app running, the engine released (statics outlive a test) */
	static void reset() {
		ContentScreens.releasePlayer();
		// every test's app chains the crash handler of the app before it (one JVM runs them all)
		Thread.setDefaultUncaughtExceptionHandler(null);
		// While this is true, a launch only closes the splash, as
		// secondLaunchWhileTheAppRunsOnlyClosesTheSplash checks.
		MainActivity.mainActivityRunning = false;
		MirabexAppUtils.resetRadioInBackground(app());
		// Frames advance only as the looper's clock advances, which keeps every run on the same
		// steps.
		ShadowChoreographer.setPaused(true);
	}

	/** The user answered the location question on an earlier start */
	static void locationAnswered(boolean allowed) {
		// commit writes at once, so the splash reads the answer when it starts.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("gps_enabled", allowed).commit();
	}

	/** The launcher starts the app */
	static ActivityController<SplashActivity> launch() {
		// Null here means the manifest declares no launcher activity.
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		assertNotNull("launcher activity", launch);
		// setup takes the screen through create, start, resume and visible, as a real start does.
		return Robolectric.buildActivity(SplashActivity.class, launch).setup();
	}

	static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** The next activity started by any screen, waiting for it */
	static ShadowActivity.IntentForResult started(Activity anyScreen, String what) {
		final ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
		// Each call consumes one recorded start, so consecutive calls return consecutive starts.
		waitFor(what, () -> (next[0] = shadowOf(anyScreen).getNextStartedActivityForResult()) != null);
		return next[0];
	}

	/** Taps the genre, then the station; returns what the picker starts when the station loaded */
	static ShadowActivity.IntentForResult pick(ActivityController<MultistationActivity> multistation, String genre, String station) {
		ListView list = (ListView) multistation.get().findViewById(R.id.multistation_listview);
		waitFor("the genres", () -> list.getChildCount() > 0);
		row(list, genre).performClick();
		ShadowActivity.IntentForResult select = started(multistation.get(), "the stations of " + genre);
		ActivityController<SelectStationActivity> stations = open(SelectStationActivity.class, select.intent);
		ListView stationList = (ListView) stations.get().findViewById(R.id.select_station_list);
		waitFor("the stations", () -> stationList.getChildCount() > 0);
		row(stationList, station).performClick();
		// Delivers the station list's result to the picker, as the system would when the list
		// closes.
		returnResult(multistation, select, stations.get());
		// The picker finishes only once the chosen station has loaded.
		waitFor("the station to load", () -> multistation.get().isFinishing());
		// Read without waiting, since the picker starts its next screen before it finishes.
		return shadowOf(multistation.get()).getNextStartedActivityForResult();
	}

	/** The finished screen's result handed to the screen that started it */
	static void returnResult(ActivityController<? extends Activity> caller, ShadowActivity.IntentForResult request, Activity finished) {
		shadowOf(caller.get()).receiveResult(request.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		// Runs the work that receiving the result posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A station of the group was chosen on an earlier start (stored as the picker has it stored) */
	static StationProfile chosenBefore(final int index) {
		final StationLoaderHelper loader = new StationLoaderHelper(app(), () -> false);
		final boolean[] done = new boolean[1];
		loader.setMirabexHttpUtils(RoboGuice.getInjector(app()).getInstance(MirabexHttpUtils.class));
		loader.setStorageDAO(storage());
		// index picks from the master's station list; an index past its end throws inside the
		// callback.
		loader.setAfterStationsFirstLoaded(data -> loader.useSelectedMultiStation(((MultistationMaster) data).getStations().get(index)));
		loader.setOpenMainActivity(() -> done[0] = true);
		loader.setOnShowErrorMessage(() -> fail("the station did not load"));
		loader.start();
		waitFor("the station stored", () -> done[0]);
		loader.dispose();
		return loader.getStationProfile();
	}

	static StorageDAO storage() {
		return RoboGuice.getInjector(app()).getInstance(StorageDAO.class);
	}

	static StationProfile storedStation() {
		return (StationProfile) storage().restoreData(StationProfile.class);
	}

	/** The rows of a list as shown, each the texts of its visible text views */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(texts(list.getChildAt(i)));
		}
		return rows;
	}

	static View row(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			// The match is on a substring of the joined texts, and the first matching row wins:
			// "Jazz" also matches a row reading "Sample Jazz 88.3".
			if (texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text + " in " + rows(list));
	}

	static String texts(View view) {
		// Invisible and gone views, children included, add nothing.
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder out = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String text = texts(((ViewGroup) view).getChildAt(i));
				if (text.length() > 0) {
					// Texts are joined with " | " only between non-empty parts, e.g. "06:00 -
					// 10:00 | The Morning Show".
					out.append(out.length() > 0 ? " | " : "").append(text);
				}
			}
		}
		return out.toString();
	}

	/** The stand-in server on its port, with a change to every station's profile */
	static StationServer serverWithProfile(File data, String from, String to) throws IOException {
		// Files.copy fails on an existing target, so data must be an empty folder.
		for (File file : new File("stubs/server/data").listFiles()) {
			Files.copy(file.toPath(), new File(data, file.getName()).toPath());
		}
		File profile = new File(data, "profile.json");
		String json = new String(Files.readAllBytes(profile.toPath()), StandardCharsets.UTF_8);
		// A from text that is absent would leave the profile unchanged, so it fails here instead.
		assertTrue(json.contains(from));
		Files.write(profile.toPath(), json.replace(from, to).getBytes(StandardCharsets.UTF_8));
		StationServer server = new StationServer(data);
		// This is the default port, so the server already on it must be stopped first.
		server.start(StationServer.DEFAULT_PORT);
		return server;
	}

	/** A tap on a dialog button (its listener runs from the main looper) */
	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// The button's listener runs from the main looper, so the dialog closes only while it is
		// idled.
		waitFor("the dialog to close", () -> !dialog.isShowing());
	}

	/** Runs the main looper until the condition holds (15 s at most) */
	static void waitFor(String what, BooleanSupplier condition) {
		// A wall-clock limit, since the server answers in real time while device time moves in 100
		// ms steps.
		long deadline = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// The check runs after a step, so even a condition that is already true costs one 100
			// ms step; waitFor("a while", () -> true) relies on this.
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				// Leaves real time for the server's threads between steps.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out waiting for " + what);
	}
}
