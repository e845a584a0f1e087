package com.mirabex.tunekast3;

import static com.mirabex.tunekast3.DataSources.urlOf;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.MultistationActivity;
import com.mirabex.tunekast3.activities.SelectStationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubserver.StationServer;

/**
 * The program's start (README "Start"; not part of the suite): the stand-in server on 8765, then the
 * app under Robolectric from its launcher activity, following every screen it opens until the main
 * screen is up. Prints each screen's visible texts and saves its picture under target/screens/.
 * It plays the phone's part only: media info for every source (the speaker), a location fix (the
 * GPS), and a user who allows location and picks the first station on a first start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	private static final long TIME_LIMIT_MS = 60000;
	/** How long the main screen runs before its picture is taken */
	private static final long MAIN_SCREEN_MS = 8000;

	/** A screen that is up, and who waits for its result */
	private static class Screen {
		ActivityController<? extends Activity> controller;
		Activity caller;
		Intent intent;
		int requestCode;
		boolean shown;
		boolean resumed;
		boolean stopped;
	}

	private final List<Screen> screens = new ArrayList<Screen>();
	private final Set<Dialog> answered = new HashSet<Dialog>();
	private final File pictures = new File("target/screens");
	private int pictureCount;

	@Test
	public void start() throws Exception {
		StationServer server = new StationServer();
		server.start(StationServer.DEFAULT_PORT);
		try {
			run();
		} finally {
			server.stop();
		}
	}

	private void run() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		pictures.mkdirs();
		if (Boolean.getBoolean("start.log")) {
			ShadowLog.stream = System.out;
		}

		// the speaker: every source plays (the live stream for an hour, a clip for what it says)
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
			String url = urlOf(dataSource);
			String seconds = Uri.parse(url).getQueryParameter("seconds");
			return new MediaInfo(url.contains("/audio/stream_") || seconds == null ? 3600000 : Integer.parseInt(seconds) * 1000, 100);
		});
		// the screen draws a frame when device time passes (an endless spinner would keep the looper busy)
		ShadowChoreographer.setPaused(true);
		// the GPS: providers on, a fix in Springfield
		LocationManager locationManager = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			shadowOf(locationManager).setProviderEnabled(provider, true);
			Location fix = new Location(provider);
			fix.setLatitude(39.7817);
			fix.setLongitude(-89.6501);
			fix.setAccuracy(10);
			fix.setTime(System.currentTimeMillis());
			shadowOf(locationManager).simulateLocation(fix);
		}

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		open(launch, null, -1);

		long deadline = System.currentTimeMillis() + TIME_LIMIT_MS;
		long mainUpAt = 0;
		int toasts = 0;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
			answerDialogs();
			follow();
			if (ShadowToast.shownToastCount() > toasts) {
				toasts = ShadowToast.shownToastCount();
				System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
			}
			Activity main = current(MainActivity.class);
			if (main != null && mainUpAt == 0) {
				mainUpAt = System.currentTimeMillis();
			}
			if (mainUpAt != 0 && System.currentTimeMillis() - mainUpAt > MAIN_SCREEN_MS) {
				break;
			}
		}
		for (Screen screen : new ArrayList<Screen>(screens)) {
			show(screen);
		}
		System.out.println(mainUpAt != 0 ? "The main screen is up." : "The main screen did not come up in "
				+ TIME_LIMIT_MS / 1000 + " s.");
		org.junit.Assert.assertTrue("the main screen came up", mainUpAt != 0);
	}

	/**
	 * Opens the started activities of every screen, and closes finished screens as the system does:
	 * the result goes to the caller and the screen below comes back to the front.
	 */
	private void follow() throws Exception {
		// the started intents are kept app-wide; the screen in front is the one that started them
		ShadowActivity.IntentForResult started;
		while (!screens.isEmpty() && (started = shadowOf(screens.get(0).controller.get()).getNextStartedActivityForResult()) != null) {
			Screen top = top();
			Activity caller = top != null ? top.controller.get() : screens.get(screens.size() - 1).controller.get();
			Intent intent = started.intent;
			if (intent.getComponent() != null && caller.getPackageName().equals(intent.getComponent().getPackageName())) {
				open(intent, caller, started.requestCode);
			} else {
				System.out.println("[" + caller.getClass().getSimpleName() + "] opens another app: " + intent);
			}
		}
		for (Screen screen : new ArrayList<Screen>(screens)) {
			Activity activity = screen.controller.get();
			if (!activity.isFinishing()) {
				continue;
			}
			if (!screen.shown && activity.getClass() != MainActivity.class) {
				show(screen);
			}
			boolean wasOnTop = screens.get(screens.size() - 1) == screen;
			screens.remove(screen);
			if (screen.resumed) {
				screen.controller.pause();
				screen.resumed = false;
			}
			if (screen.caller != null && screen.requestCode >= 0 && screenOf(screen.caller) != null) {
				System.out.println("[" + activity.getClass().getSimpleName() + "] result " + shadowOf(activity).getResultCode()
						+ " " + shadowOf(activity).getResultIntent() + " to " + screen.caller.getClass().getSimpleName());
				shadowOf(screen.caller).receiveResult(screen.intent, shadowOf(activity).getResultCode(),
						shadowOf(activity).getResultIntent());
			}
			Screen below = top();
			if (wasOnTop && below != null && !below.resumed) {
				below.controller.restart().resume();
				below.resumed = true;
				below.stopped = false;
			}
			if (!screen.stopped) {
				screen.controller.stop();
			}
			screen.controller.destroy();
		}
		answerPicker();
	}

	private Screen top() {
		for (int i = screens.size() - 1; i >= 0; i--) {
			if (!screens.get(i).controller.get().isFinishing()) {
				return screens.get(i);
			}
		}
		return null;
	}

	private void open(Intent intent, Activity caller, int requestCode) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		System.out.println("--> " + type.getSimpleName());
		Screen below = top();
		if (below != null && below.resumed) {
			below.controller.pause();
		}
		Screen screen = new Screen();
		screen.caller = caller;
		screen.intent = intent;
		screen.requestCode = requestCode;
		screens.add(screen);
		screen.controller = Robolectric.buildActivity(type, intent).setup();
		screen.resumed = true;
		if (below != null && below.resumed) {
			below.controller.stop();
			below.resumed = false;
			below.stopped = true;
		}
	}

	private Activity current(Class<? extends Activity> type) {
		for (Screen screen : screens) {
			Activity activity = screen.controller.get();
			if (activity.getClass() == type && !activity.isFinishing()) {
				return activity;
			}
		}
		return null;
	}

	/** The user allows the location and says OK to whatever else is asked. */
	private void answerDialogs() {
		for (Dialog dialog : new ArrayList<Dialog>(ShadowDialog.getShownDialogs())) {
			if (!dialog.isShowing() || !(dialog instanceof AlertDialog) || dialog instanceof android.app.ProgressDialog
					|| !answered.add(dialog)) {
				continue;
			}
			AlertDialog alert = (AlertDialog) dialog;
			CharSequence message = shadowOf(alert).getMessage();
			System.out.println("[dialog] " + message);
			picture(alert.getWindow().getDecorView(), "dialog");
			String allow = alert.getContext().getString(R.string.use_your_current_location_ok_button);
			int button = DialogInterface.BUTTON_POSITIVE;
			if (alert.getButton(DialogInterface.BUTTON_NEGATIVE) != null
					&& allow.contentEquals(alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText())) {
				button = DialogInterface.BUTTON_NEGATIVE;
			}
			System.out.println("[dialog] answered: " + alert.getButton(button).getText());
			alert.getButton(button).performClick();
		}
	}

	/** On the station picker the user taps the first row (a genre, then a station) once it is listed. */
	private void answerPicker() {
		Activity picker = current(SelectStationActivity.class);
		if (picker == null) {
			picker = current(MultistationActivity.class);
			if (picker == null || current(SelectStationActivity.class) != null) {
				return;
			}
		}
		Screen screen = screenOf(picker);
		if (screen.shown) {
			return;
		}
		ListView list = (ListView) picker.findViewById(picker instanceof SelectStationActivity
				? R.id.select_station_list : R.id.multistation_listview);
		if (list.getAdapter() == null || list.getAdapter().getCount() == 0 || list.getChildCount() == 0) {
			return;
		}
		show(screen);
		View row = list.getChildAt(0);
		System.out.println("[" + picker.getClass().getSimpleName() + "] taps: " + texts(row, new StringBuilder()).toString().trim().replace("\n  ", " | "));
		row.performClick();
	}

	private Screen screenOf(Activity activity) {
		for (Screen screen : screens) {
			if (screen.controller.get() == activity) {
				return screen;
			}
		}
		return null;
	}

	/** Prints the screen's visible texts and saves its picture. */
	private void show(Screen screen) {
		if (screen.shown) {
			return;
		}
		screen.shown = true;
		Activity activity = screen.controller.get();
		String name = activity.getClass().getSimpleName();
		View decor = activity.getWindow().getDecorView();
		System.out.println("==== " + name);
		System.out.println(texts(decor, new StringBuilder()));
		picture(decor, name);
	}

	private StringBuilder texts(View view, StringBuilder out) {
		if (!view.isShown()) {
			return out;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				out.append("  ").append(text.toString().trim().replace('\n', ' ')).append('\n');
			}
		}
		if (view instanceof ViewGroup && !(view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() == null)) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				texts(group.getChildAt(i), out);
			}
		}
		return out;
	}

	private void picture(View view, String name) {
		if (view.getWidth() <= 0 || view.getHeight() <= 0) {
			System.out.println("(" + name + " has no size, no picture)");
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File(pictures, String.format("%02d-%s.png", ++pictureCount, name));
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		System.out.println("picture: " + file.getPath());
	}

}
