/*
 * Drives car mode from the main screen under Robolectric. Each test starts the main screen with a
 * loaded station, waits for its stream, opens car mode from the menu and sends touches to the car
 * screen's background view. Taps, double taps and drags are built from raw MotionEvents, and the
 * paused main looper is advanced by hand so the screen's timers run. Assertions read the player
 * through the main screen's audio controller and check the ordered list of sources opened.
 */
package com.mirabex.tunekast3.activities;

import static com.mirabex.tunekast3.activities.StationFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.StationProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;


/**
 * Car mode over the main screen (J49) and its spoken weather report (J50).
 */
@RunWith(RobolectricTestRunner.class)
public class CarModeTest extends StationFixture {

	/**
	 * Controller of the main screen, started fresh in each setUp; car mode runs embedded inside it
	 * under the local id "5".
	 */
	private ActivityController<MainActivity> main;
	/**
	 * The main screen's own audio controller, so the tests watch the same player that car mode
	 * drives.
	 */
	private AudioServiceController audio;
	/**
	 * Station profile held by the main screen; its first stream URL marks the radio coming back
	 * after the weather.
	 */
	private StationProfile profile;

	/**
	 * Order matters: device and station come before the main screen, and the stream must be up
	 * before any test runs, since the first test expects car mode to show playing at once.
	 */
	@Before
	public void setUp() {
		device();
		loadStation();
		main = startMain();
		profile = main.get().getStationProfile();
		audio = main.get().getAudioServiceController();
		awaitStream(audio);
	}

	// ---- jobs

	@Test
	public void carModeFollowsThePlayerATapPlaysOrPausesAndExitTellsTheMainScreen() {
		// openCarMode already checks that the car activity is embedded and visible; here the main
		// screen must also report it as shown.
		Activity car = openCarMode();
		assertTrue(main.get().isCarModeShown());
		// The status label updates asynchronously, so it is polled rather than read once.
		waitFor("playing", () -> status(car).equals(app().getString(R.string.car_mode_status_playing)));

		// The first tap pauses. Both the controller and the label are polled because the player
		// stops after the event is handled.
		tap(car);
		waitFor("paused", () -> !audio.isRadioPlaying());
		waitFor("stopped", () -> status(car).equals(app().getString(R.string.car_mode_status_stopped)));

		// A second tap resumes, and the label must follow the player back to playing.
		tap(car);
		waitFor("playing again", () -> audio.isRadioPlaying()
				&& status(car).equals(app().getString(R.string.car_mode_status_playing)));

		// Exit removes the embedded activity under "5" and clears the main screen's flag, while
		// the radio keeps playing.
		car.findViewById(R.id.car_mode_exit).performClick();
		waitFor("car mode closed", () -> main.get().getLocalActivityManager().getActivity("5") == null);
		waitFor("the main screen told", () -> !main.get().isCarModeShown());
		assertTrue(audio.isRadioPlaying());
	}

	@Test
	public void doubleTapSpeaksTheWeatherThenTheRadioGoesOn() {
		// Gives the device a location first, so the double tap has a place to report on.
		gpsFix();
		Activity car = openCarMode();
		// Drops the sources opened so far, such as the radio stream, so the indices below count
		// from the first weather clip.
		opened.clear();

		doubleTap(car);
		// The list is only complete once the stream is reopened and weather audio is off.
		waitFor("the radio again", () -> opened.contains(profile.getStreamUrls().get(0)) && audio.isRadioPlaying()
				&& !audio.isWeatherAudioPlay());
		// Order checked: a lead clip, then the place's report, then the weather pre-roll, all
		// before the stream.
		assertTrue(opened.toString(), opened.get(0).contains("/audio/weather_lead"));
		assertTrue(opened.toString(), opened.get(1).contains("/audio/weather_springfield"));
		assertTrue(opened.toString(), opened.get(2).contains("/audio/preroll_weather"));
	}

	// ---- rules

	@Test
	public void doubleTapExplainsWhyThereIsNoWeather() {
		Activity car = openCarMode();
		// With GPS switched off in the preferences, the double tap only explains why there is no
		// weather.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("gps_enabled", false).commit();
		doubleTap(car);
		awaitDialog(app().getString(R.string.gps_disallowed));

		// With GPS allowed but no location yet, a different dialog appears.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("gps_enabled", true).commit();
		doubleTap(car);
		awaitDialog(app().getString(R.string.gps_get_location_problems));

		// a place the weather service has no report for
		Location far = new Location(LocationManager.GPS_PROVIDER);
		far.setLatitude(-45.0);
		far.setLongitude(170.0);
		far.setTime(System.currentTimeMillis());
		// A far-away location is fed to the shadow location manager for the next lookup.
		shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(far);
		// Clearing first lets the check below prove that no clip at all was opened for a place
		// without a report.
		opened.clear();
		doubleTap(car);
		awaitDialog(app().getString(R.string.weather_incorrect_location));
		assertFalse(audio.isWeatherAudioPlay());
		assertTrue(opened.toString(), opened.isEmpty());
		// The refused report must leave the radio playing.
		assertTrue(audio.isRadioPlaying());
	}

	@Test
	public void aSlowDragOfSmallStepsRaisesTheVolumeAsMuchAsAQuickOne() {
		Activity car = openCarMode();
		AudioManager audioManager = app().getSystemService(AudioManager.class);
		// Starts at a quarter of the range, so the half-range rise stays under max. For example,
		// max 15 gives 15/4 = 3, then 3 + 15/2 = 3 + 7 = 10.
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max / 4, 0);
		View background = car.findViewById(R.id.car_mode_background);
		// Screen width in pixels; the drag distance is a fraction of it.
		int width = car.getResources().getDisplayMetrics().widthPixels;

		// half the width in steps of a fortieth, each less than one volume step
		long down = SystemClock.uptimeMillis();
		touch(background, MotionEvent.ACTION_DOWN, down, 10, 100);
		// Twenty moves of width/40 each, 10 ms apart. For example, on a 1080 px screen each step
		// is 27 px, ending 540 px to the right. The volume can only rise by half the range if the
		// small steps add up rather than each being dropped.
		for (int i = 1; i <= 20; i++) {
			touch(background, MotionEvent.ACTION_MOVE, down + 10 * i, 10 + i * width / 40f, 100);
		}
		// The up event comes at 250 ms, at the drag's end point, so the whole gesture spans half
		// the width.
		touch(background, MotionEvent.ACTION_UP, down + 250, 10 + width / 2f, 100);
		// Lets any volume change queued by the gesture run before the volume is read.
		idle();
		// as one drag of half the width: half the range
		assertEquals(max / 4 + max / 2, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	// ---- helpers

	private Activity openCarMode() {
		// Opens car mode through the same menu entry a user taps.
		tapMenu("Car Mode");
		// The car screen is looked up among the main screen's embedded activities under "5".
		Activity car = embedded(main.get(), "5");
		assertTrue(String.valueOf(car), car instanceof CarActivity);
		// Returns only once the exit button is on screen, so later touches reach a laid-out view.
		waitFor("car mode slides in", () -> car.findViewById(R.id.car_mode_exit).isShown());
		return car;
	}

	/**
	 * Reads the car screen's status label text.
	 */
	private static String status(Activity car) {
		return text(car, R.id.car_mode_status_label);
	}

	/**
	 * Down and up 50 ms apart at the same point, so it counts as a tap and not a drag.
	 */
	private static void tap(Activity car) {
		View background = car.findViewById(R.id.car_mode_background);
		long down = SystemClock.uptimeMillis();
		touch(background, MotionEvent.ACTION_DOWN, down, 100, 100);
		touch(background, MotionEvent.ACTION_UP, down + 50, 100, 100);
		// a single tap is confirmed once no second tap came
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/**
	 * Two 50 ms taps, the second starting 100 ms after the first. The looper advances only 100 ms
	 * in between, so the pair is read as one double tap and not as two single taps.
	 */
	private static void doubleTap(Activity car) {
		View background = car.findViewById(R.id.car_mode_background);
		long down = SystemClock.uptimeMillis();
		touch(background, MotionEvent.ACTION_DOWN, down, 100, 100);
		touch(background, MotionEvent.ACTION_UP, down + 50, 100, 100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		touch(background, MotionEvent.ACTION_DOWN, down + 100, 100, 100);
		touch(background, MotionEvent.ACTION_UP, down + 150, 100, 100);
		// Runs what the double tap queued, such as the weather lookup or a dialog.
		idle();
	}

	/**
	 * Down time and event time are both the given time, so the timing of a gesture comes from the
	 * test's numbers rather than the clock. Dispatching straight to the view sends the event only
	 * to that view's touch handling, and recycle returns the event to the pool.
	 */
	private static void touch(View view, int action, long time, float x, float y) {
		MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}
