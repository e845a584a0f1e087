/*
 * Drives MainActivity under Robolectric against a StationServer on port 8765 that all tests in the
 * class share. Each test may first store an AlarmSetup through the injected StorageDAO, then
 * brings the screen up with MainScreenHarness.start. It lets device and real time pass with
 * frames, runFor and waitFor, and checks views, stored data, the audio service, dialogs, toasts
 * and server request counts. tearDown finishes and destroys the harness's screen and every screen
 * started through startMain, then idles the main looper so their posted work runs out before the
 * next test.
 */
package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.MenuController;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.StorageDAO;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import roboguice.RoboGuice;
import stubserver.StationServer;

/**
 * The main screen around its player and list: what a start restores and whether the radio starts
 * (J11), the banner (J22), the alarm and sleep-timer strip (J23), the first-start help (J24), the
 * profile refresh after a fresh load (J25), leaving with BACK (J26) and the "SMS sent" message
 * (J27).
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * Read straight from the default preferences by overlayPref, so it must match the key the main
	 * screen writes when the do-not-show box changes.
	 */
	private static final String OVERLAY_PREF = "SHARED_IS_FIRST_START_OVERLAY_SHOWED";

	/**
	 * Static because JUnit's BeforeClass and AfterClass methods are static; one server serves
	 * every test.
	 */
	private static StationServer server;

	/**
	 * Tests that close the screen themselves set this to null, so tearDown does not close it a
	 * second time.
	 */
	private MainScreenHarness screen;
	/** Main screens started besides the harness's */
	private final List<ActivityController<MainActivity>> others = new ArrayList<ActivityController<MainActivity>>();

	@BeforeClass
	public static void startServer() throws IOException {
		server = new StationServer();
		server.start(8765);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@After
	public void tearDown() {
		if (screen != null) {
			screen.close();
		}
		// Each extra screen is finished before its lifecycle is torn down, as the harness's close
		// does, so it takes its finishing path rather than a plain destroy.
		for (ActivityController<MainActivity> other : others) {
			other.get().finish();
			other.pause().stop().destroy();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	// ---- jobs

	@Test
	public void freshStartRestoresTheStoredStationDropsASleepTimerAndPlays() {
		// A 30-minute sleep timer set one minute ago, stored before start so the fresh load has a
		// timer to forget.
		storeAlarm(sleepTimer(30 * 60000L, 60000L));
		screen = MainScreenHarness.start();
		// The profile StationLoaderHelper stored during start, read back to compare call signs
		// with the one on show.
		StationProfile stored = (StationProfile) storage().restoreDataWithParam(StationProfile.class, Boolean.FALSE);

		assertEquals(stored.getCallSign(), screen.activity.getStationProfile().getCallSign());
		assertNotNull("the menu is built from the navigation control", screen.activity.getMenuController());
		// a fresh load forgets the sleep timer, so the strip stays hidden
		assertEquals(-1, screen.activity.getAlarmSetup().getShutdownDelay());
		// The stored alarm reads -1 too, so the timer is dropped in storage and not only in the
		// activity's copy.
		assertEquals(-1, storedAlarm().getShutdownDelay());
		assertEquals(View.GONE, screen.view(R.id.timerLayout).getVisibility());
		// the radio starts on its own
		MainScreenHarness.waitFor("the radio", () -> service().isRadioPlaying());
	}

	@Test
	public void pendingAlarmKeepsTheRadioWaitingAndTheStripCountsDownAndOpensTheAlarmScreen() {
		Calendar at = Calendar.getInstance();
		// Only hour and minute go into the alarm, so the seconds of now are lost: started at
		// 10:00:40, the alarm is 12:30 and 2:29:20 remain.
		at.add(Calendar.MINUTE, 150);
		AlarmSetup alarm = new AlarmSetup();
		alarm.setAlarmSet(true);
		alarm.setPreStartHour(at.get(Calendar.HOUR_OF_DAY));
		alarm.setPreStartMinute(at.get(Calendar.MINUTE));
		storeAlarm(alarm);
		screen = MainScreenHarness.start();
		// One 100 ms step of device time lets the strip draw its first countdown.
		MainScreenHarness.frames(100);

		assertEquals(View.VISIBLE, screen.view(R.id.timerLayout).getVisibility());
		assertEquals("Alarm", text(R.id.timerTextViewHint));
		assertEquals("Alarm in", text(R.id.timerTextViewLabel));
		// 2 h 30 min, rounded up to the minute (02:29 if a minute turned meanwhile)
		String left = text(R.id.timerTextViewTimer);
		assertTrue(left, left.equals("02:30") || left.equals("02:29"));

		// the alarm, not auto-play, is to start the audio
		MainScreenHarness.runFor(1500);
		assertFalse(service().isRadioPlaying());
		assertEquals(View.VISIBLE, screen.view(R.id.pause_view_layout).getVisibility());

		// Empties the started-activity queue so the next read returns only what the click below
		// opened.
		while (shadowOf(screen.app).getNextStartedActivity() != null) {
			// drop what the start opened
		}
		screen.view(R.id.timerTextViewTimer).performClick();
		Intent open = shadowOf(screen.app).getNextStartedActivity();
		assertEquals(AlarmActivity.class.getName(), open.getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void bannerTakesThePageMastersShapeHidesWithoutAnAdAndWaitsOutCarMode() {
		screen = MainScreenHarness.start();
		// the first banner request (at resume) is answered
		MainScreenHarness.runFor(500);
		View banner = screen.view(R.id.admarvel_view_layout);
		DisplayMetrics metrics = screen.app.getResources().getDisplayMetrics();
		// w360dp at xhdpi (scale 2) gives 360 × 2 = 720 px.
		assertEquals(720, metrics.widthPixels);
		// the page master's 320x50 across the screen width
		ViewGroup.LayoutParams size = banner.getLayoutParams();
		assertEquals(720, size.width);
		// 50 × 720 / 320 = 112.5, truncated to 112.
		assertEquals(112, size.height);
		assertEquals(View.GONE, banner.getVisibility());

		// in car mode a resume asks for no banner
		screen.activity.setCarModeShown(true);
		// Shown by hand so that a VISIBLE banner after the resume proves no request ran to hide
		// it.
		banner.setVisibility(View.VISIBLE);
		screen.controller.pause().resume();
		MainScreenHarness.runFor(1000);
		assertEquals(View.VISIBLE, banner.getVisibility());

		// closing car mode asks at once; no ad comes, so the banner's place hides
		Intent closed = new Intent(MainActivity.ACTION_CAR_MODE_CLOSED);
		// The type extra tells the receiver which mode closed; only car mode should trigger the
		// banner request.
		closed.putExtra(MainActivity.EXTRA_CAR_MODE_TYPE, MainActivity.TYPE_CAR_MODE);
		screen.app.sendBroadcast(closed);
		MainScreenHarness.waitFor("the banner hidden", () -> banner.getVisibility() == View.GONE);
	}

	@Test
	public void firstStartHelpHidesOnATapAndTheCheckboxKeepsItOffOnTheNextStart() {
		screen = MainScreenHarness.start();
		View help = screen.view(R.id.main_first_start_layout);
		View doNotShow = screen.view(R.id.main_first_start_do_not_show);
		assertEquals(View.VISIBLE, help.getVisibility());

		// unticking stores false again
		doNotShow.performClick();
		// Each tap on the box flips the stored flag; the third tap below leaves it true, so the
		// next start keeps the help hidden.
		assertTrue(overlayPref());
		doNotShow.performClick();
		assertFalse(overlayPref());
		doNotShow.performClick();
		help.performClick();
		assertEquals(View.GONE, help.getVisibility());

		screen.close();
		screen = null;
		// A new screen, built from the stored flag alone, since the harness's screen was destroyed
		// above.
		assertEquals(View.GONE, startMain(null).findViewById(R.id.main_first_start_layout).getVisibility());
	}

	@Test
	public void profileIsFetchedAgainFiveSecondsAfterAFreshLoadAndStoredForTheNextStart() {
		screen = MainScreenHarness.start();
		String path = "/station/101/profile";
		String key = StationLoaderHelper.getLastStationProfileKey(screen.app);
		StationProfile shown = screen.activity.getStationProfile();
		int fetched = server.getRequestCount(path);
		// Clearing the temp copy lets the wait below see only the profile the refresh stores.
		storage().backupDataToTemp(key, null);
		// Emptied so that the later equality proves the refresh wrote the preroll URL back.
		StationLoaderHelper.setPrerollAudioUrl(screen.app, "");

		// 4.5 s of device time brings no request: the refresh waits five seconds after the load.
		MainScreenHarness.frames(4500);
		assertEquals(fetched, server.getRequestCount(path));
		MainScreenHarness.waitFor("the refresh", () -> server.getRequestCount(path) == fetched + 1);
		MainScreenHarness.waitFor("the stored profile", () -> storedTemp(key) != null);

		assertEquals(shown.getStationId(), storedTemp(key).getStationId());
		assertEquals(shown.getPrerollAudioUrl(), StationLoaderHelper.getPrerollAudioUrl(screen.app));
		// the profile on show stays
		assertSame(shown, screen.activity.getStationProfile());
		// Another real second brings no further fetch, so the refresh runs once per load.
		MainScreenHarness.runFor(1000);
		assertEquals(fetched + 1, server.getRequestCount(path));
	}

	@Test
	public void backAsksWhetherToKeepPlayingCancelStaysOkGoesToTheBackExitReleases() {
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Records every MediaPlayer created from here on, so all of them can be checked as
		// released after the exit.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		screen = MainScreenHarness.start();
		// Waiting for the menu to close matters: with the menu open, BACK closes the menu instead
		// of bringing up this dialog.
		MainScreenHarness.waitFor("the radio", () -> service().isRadioPlaying());
		MainScreenHarness.waitFor("the menu closed",
				() -> screen.activity.getMenuController().getMenuState() == MenuController.CLOSE);

		AlertDialog dialog = pressBack();
		assertEquals(screen.app.getString(R.string.continue_radio_in_background), shadowOf(dialog).getMessage());
		click(dialog, AlertDialog.BUTTON_NEGATIVE, "Cancel");
		assertFalse(dialog.isShowing());
		assertFalse(screen.activity.isFinishing());
		assertFalse(shadowOf(screen.activity).isTaskMovedToBack());

		// Ok sends the task to the back without finishing, and the radio keeps playing.
		click(pressBack(), AlertDialog.BUTTON_POSITIVE, "Ok");
		assertTrue(shadowOf(screen.activity).isTaskMovedToBack());
		assertFalse(screen.activity.isFinishing());
		MainScreenHarness.runFor(1000);
		assertTrue(service().isRadioPlaying());

		click(pressBack(), AlertDialog.BUTTON_NEUTRAL, "Exit app");
		assertTrue(screen.activity.isFinishing());
		// close runs pause, stop and destroy and then ContentScreens.releasePlayer; afterwards
		// each recorded player must be in END.
		screen.close();
		screen = null;
		assertFalse(players.isEmpty());
		for (MediaPlayer player : players) {
			assertTrue("released", shadowOf(player).getState() == ShadowMediaPlayer.State.END);
		}
	}

	@Test
	public void smsResultShowsOneMessageOnceEveryPartHasReported() {
		screen = MainScreenHarness.start();

		// The first of two parts alone shows no toast; the message is reported only once the
		// counted parts have all come in.
		smsPartSent(2, Activity.RESULT_OK);
		assertNull(ShadowToast.getLatestToast());
		// Result code 1 is not RESULT_OK (-1), so the second part reports a failure, and the one
		// toast says so.
		smsPartSent(2, 1);
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("Your message could not be sent.", ShadowToast.getTextOfLatestToast());

		// the count starts again for the next message; one part by default
		Intent sent = new Intent("sms_sent");
		// Without the parts extra the count is one, so this single OK part at once brings the
		// success toast, the second overall.
		screen.app.sendOrderedBroadcast(sent, null, null, null, Activity.RESULT_OK, null, null);
		MainScreenHarness.frames(50);
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("Your message was sent.", ShadowToast.getTextOfLatestToast());
	}

	// ---- rules

	@Test
	public void restoredScreenLeavesTheRadioStoppedAndShowsTheSleepTimer() {
		screen = MainScreenHarness.start();
		MainScreenHarness.waitFor("the radio", () -> service().isRadioPlaying());
		screen.view(R.id.play_image_button).performClick();
		// The radio is stopped by the user first, so a restore that starts it would be caught by
		// the check below.
		MainScreenHarness.waitFor("stopped", () -> !service().isRadioPlaying());
		// a sleep timer set 2 min 5 s ago
		storeAlarm(sleepTimer(30 * 60000L, 125000L));

		// the system puts the screen away and later recreates it from its saved state
		Bundle saved = new Bundle();
		// saveInstanceState sits between pause and stop, as the system saves state before putting
		// a screen away.
		screen.controller.pause().saveInstanceState(saved).stop().destroy();
		screen = null;
		MainActivity restored = startMain(saved);
		MainScreenHarness.runFor(1500);

		assertFalse("no auto-play after a restore", service().isRadioPlaying());
		assertEquals(View.VISIBLE, restored.findViewById(R.id.pause_view_layout).getVisibility());
		assertEquals(View.VISIBLE, restored.findViewById(R.id.timerLayout).getVisibility());
		assertEquals("Sleep", text(restored, R.id.timerTextViewHint));
		assertEquals("Stops in", text(restored, R.id.timerTextViewLabel));
		// the time since it was set (SLIPS C, MainActivity:303-321): 02:05 and the seconds the restore took
		String since = text(restored, R.id.timerTextViewTimer);
		// The zero-padded mm:ss strings compare as text in time order; the upper bound 02:15
		// allows ten seconds for the restore.
		assertTrue(since, since.compareTo("02:05") >= 0 && since.compareTo("02:15") <= 0);
	}

	// ---- helpers

	/** The main screen started again with the stored station, from the saved state if any. */
	private MainActivity startMain(Bundle saved) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
		// Kept so tearDown finishes and destroys this screen.
		others.add(controller);
		return (saved == null ? controller.setup() : controller.setup(saved)).get();
	}

	private static StorageDAO storage() {
		return RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(StorageDAO.class);
	}

	private static AudioServiceController service() {
		return RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(AudioServiceController.class);
	}

	private static void storeAlarm(AlarmSetup alarm) {
		storage().backupData(AlarmSetup.class, alarm);
	}

	private static AlarmSetup storedAlarm() {
		return (AlarmSetup) storage().restoreData(AlarmSetup.class);
	}

	/** A sleep timer of the delay, set the given time ago (as AlarmActivity stores it). */
	private static AlarmSetup sleepTimer(long delay, long ago) {
		AlarmSetup alarm = new AlarmSetup();
		alarm.setShutdownDelay(delay);
		// The set time lies `ago` milliseconds in the past, so the strip's elapsed count starts
		// from that.
		alarm.setShutdownSetTime(System.currentTimeMillis() - ago);
		return alarm;
	}

	private static StationProfile storedTemp(String key) {
		return (StationProfile) storage().restoreDataFromTempWithParam(StationProfile.class, key, Boolean.FALSE);
	}

	private boolean overlayPref() {
		// False when nothing is stored yet, the same as an unticked box.
		return PreferenceManager.getDefaultSharedPreferences(screen.app).getBoolean(OVERLAY_PREF, false);
	}

	/** BACK pressed and let go; returns the dialog it brings up. */
	private AlertDialog pressBack() {
		// The dialog shown before is remembered so a stale one is not mistaken for the one BACK
		// brings up.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		screen.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		MainScreenHarness.frames(50);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue("a new dialog", dialog != null && dialog != before && dialog.isShowing());
		return dialog;
	}

	private static void click(AlertDialog dialog, int which, String label) {
		// Checking the label first guards against a button index that maps to a different choice.
		assertEquals(label, dialog.getButton(which).getText().toString());
		dialog.getButton(which).performClick();
		MainScreenHarness.frames(50);
	}

	/** The SMS engine reports one part of a message of the given parts. */
	private void smsPartSent(int parts, int resultCode) {
		Intent sent = new Intent("sms_sent");
		sent.putExtra(SmsStationActivity.SMS_PARTS_COUNT, parts);
		// The ordered broadcast carries the result code that the receiver reads as the part's
		// outcome, as the SMS engine would report it.
		screen.app.sendOrderedBroadcast(sent, null, null, null, resultCode, null, null);
		MainScreenHarness.frames(50);
	}

	private String text(int id) {
		return text(screen.activity, id);
	}

	private static String text(Activity activity, int id) {
		// The cast fails with ClassCastException if the id is not a TextView, and findViewById
		// returning null gives a NullPointerException.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
