package com.mirabex.tunekast3.activities;

import static com.mirabex.tunekast3.DataSources.urlOf;
import static com.mirabex.tunekast3.activities.StationFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.AlarmReceiver;
import com.mirabex.tunekast3.utils.StorageDAO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;


/**
 * The alarm clock: setting it and the sleep timer (J48), the alarm starting the app (J51), the
 * alarm screen (J52) and stopping or snoozing it (J53).
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest extends StationFixture {

	private StationProfile profile;
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void setUp() {
		device();
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(player);
			}
		});
		// the app is not running
		MainActivity.mainActivityRunning = false;
		loadStation();
		profile = (StationProfile) storage().restoreDataWithParam(StationProfile.class, Boolean.FALSE);
	}

	// ---- jobs

	@Test
	public void alarmScreenSetsTheAlarmAndTheSleepTimerPausesTheRadio() {
		ActivityController<MainActivity> main = startMain();
		AudioServiceController audio = main.get().getAudioServiceController();
		awaitStream(audio);
		tapMenu("Alarm");
		Intent open = started();
		assertEquals(AlarmActivity.class.getName(), open.getComponent().getClassName());
		ActivityController<AlarmActivity> screen = Robolectric.buildActivity(AlarmActivity.class, open).setup();
		AlarmActivity alarm = screen.get();

		alarm.findViewById(R.id.alarm_hour_up_button).performClick();
		alarm.findViewById(R.id.alarm_minute_down_button).performClick();
		assertEquals("8", text(alarm, R.id.alarm_hour_textview));
		assertEquals("59", text(alarm, R.id.alarm_minute_textview));
		alarm.findViewById(R.id.alarm_weather_on_button).performClick();
		alarm.findViewById(R.id.alarm_pre_custom_button).performClick();
		alarm.findViewById(R.id.alarm_on_off_button).performClick();
		assertTrue(alarm.findViewById(R.id.alarm_on_off_button).isSelected());

		// the alarm at 8:59, the pre-alarm a minute before it when that is still to come
		long at = AlarmSetup.getNextAlarmTime(8, 59, null);
		ScheduledAlarm fire = scheduled(AlarmSetup.ACTION_ALARM);
		assertEquals(at, fire.getTriggerAtMs());
		assertEquals(AlarmManager.RTC_WAKEUP, fire.getType());
		assertEquals(AlarmReceiver.class.getName(), shadowOf(fire.operation).getSavedIntent().getComponent().getClassName());
		if (at - AlarmSetup.PRE_ALARM_TIME > System.currentTimeMillis()) {
			assertEquals(at - AlarmSetup.PRE_ALARM_TIME, scheduled(AlarmSetup.ACTION_PRE_ALARM).getTriggerAtMs());
		}

		alarm.findViewById(R.id.alarm_sleep_30_button).performClick();
		screen.pause();
		AlarmSetup stored = storedAlarm();
		assertTrue(stored.isAlarmSet());
		assertEquals(8, stored.getAlarmHour());
		assertEquals(59, stored.getAlarmMinute());
		assertTrue(stored.isUseGPS());
		assertEquals(1, stored.getPreAlarmType());
		assertEquals(30 * 60 * 1000L, stored.getShutdownDelay());

		ShadowSystemClock.advanceBy(Duration.ofMinutes(29));
		idle();
		assertTrue("context " + audio.getRawAudioServiceContext() + ", state " + audio.getRawAudioServiceState() + ", "
				+ opened, audio.isRadioPlaying());
		ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
		waitFor("the sleep timer", () -> !audio.isRadioPlaying());
		assertEquals(-1, storedAlarm().getShutdownDelay());
	}

	@Test
	public void theAlarmStartsTheAppWhichOpensTheAlarmScreen() {
		setAlarm();
		// the app was closed since
		MainActivity.mainActivityRunning = false;
		ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
		alarms.fireAlarm(scheduled(AlarmSetup.ACTION_ALARM));
		idle();

		Intent splash = started();
		assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean(MainActivity.EXTRA_START_APP_AND_PLAY_ALARM, false));
		assertTrue(storedAlarm().isAlarmSetExternal());

		// the location question was answered on an earlier start
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("gps_enabled", false).commit();
		Robolectric.buildActivity(SplashActivity.class, splash).setup();
		Intent main = started();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

		MainActivity mainScreen = startMain(main).get();
		idle();
		Intent alarmScreen = started();
		assertEquals(ActivatedAlarmActivity.class.getName(), alarmScreen.getComponent().getClassName());
		assertEquals(profile.getAlarmUrl(), alarmScreen.getStringExtra("alarm_url"));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(storedAlarm().isAlarmPlayed());
		// the radio waits for the alarm
		assertFalse(mainScreen.getAudioServiceController().isRadioPlaying());
	}

	@Test
	public void alarmScreenPlaysTheIntroTheWeatherThenTheRadioUnderTheWeatherPage() {
		gpsFix();
		ActivatedAlarmActivity alarm = ringAlarm(true, 0);
		String now = new SimpleDateFormat("hh").format(Calendar.getInstance().getTime());
		assertTrue(text(alarm, R.id.activated_alarm_now), text(alarm, R.id.activated_alarm_now).startsWith(now + ":"));
		Uri page = Uri.parse(shadowOf((WebView) alarm.findViewById(R.id.activated_alarm__webview)).getLastLoadedUrl());
		assertEquals(Uri.parse(profile.getAlarmUrl()).getPath(), page.getPath());
		assertEquals(String.valueOf(LAT), page.getQueryParameter("lat"));
		assertEquals(String.valueOf(LON), page.getQueryParameter("lon"));

		AudioServiceController audio = get(AudioServiceController.class);
		waitFor("the radio", () -> audio.isRadioPlaying() && opened.contains(profile.getStreamUrls().get(0)));
		int intro = opened.indexOf(profile.getAlarmIntro());
		int lead = indexOf("/audio/weather_lead");
		int forecast = indexOf("/audio/weather_springfield");
		int stream = opened.indexOf(profile.getStreamUrls().get(0));
		assertTrue(opened.toString(), intro >= 0 && intro < lead && lead < forecast && forecast < stream);
		assertFalse("no beep while the stream plays", beepPlaying());
	}

	@Test
	public void offStopsEverySoundAndMarksTheAlarmPlayed() {
		ActivatedAlarmActivity alarm = ringAlarm(false, 0);
		AudioServiceController audio = get(AudioServiceController.class);
		waitFor("the radio", () -> audio.isRadioPlaying());
		int code = storedAlarm().getLastPendingIntentCode();

		alarm.findViewById(R.id.activated_alarm__off_button).performClick();
		waitFor("silence", () -> audio.isStopped());
		AlarmSetup stored = storedAlarm();
		assertTrue(stored.isAlarmPlayed());
		assertFalse(stored.isAlarmSet());
		assertFalse(stored.isAlarmSetExternal());
		assertEquals(code + 1, stored.getLastPendingIntentCode());
		assertFalse(beepPlaying());
	}

	// ---- rules

	@Test
	public void snoozeDuringTheIntroSilencesItAndRingsAgainInTenMinutes() {
		gpsFix();
		ActivatedAlarmActivity alarm = ringAlarm(true, 0);
		AudioServiceController audio = get(AudioServiceController.class);
		waitFor("the intro", () -> audio.isAlarmIntoPlay());

		alarm.findViewById(R.id.activated_alarm_snooze_button).performClick();
		assertTrue(alarm.isFinishing());
		Calendar then = Calendar.getInstance();
		then.add(Calendar.MINUTE, ActivatedAlarmActivity.SNOOZE_DELAY);
		int hour = then.get(Calendar.HOUR_OF_DAY);
		int minute = then.get(Calendar.MINUTE);
		AlarmSetup stored = storedAlarm();
		assertTrue(stored.isAlarmSet());
		assertFalse(stored.isAlarmPlayed());
		assertEquals(hour, stored.getPreStartHour());
		assertEquals(minute, stored.getPreStartMinute());
		assertEquals(AlarmSetup.getNextAlarmTime(hour, minute, null), scheduled(AlarmSetup.ACTION_ALARM).getTriggerAtMs());
		assertEquals(stored.getLastPendingIntentCode(),
				shadowOf(scheduled(AlarmSetup.ACTION_ALARM).operation).getSavedIntent().getIntExtra(AlarmSetup.EXTRA_REQUEST_CODE, -1));

		// nothing goes on after the snooze: no weather, no radio
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertFalse(audio.isAlarmIntoPlay());
		assertEquals(-1, indexOf("/audio/weather_lead"));
		assertFalse(opened.toString(), opened.contains(profile.getStreamUrls().get(0)));
	}

	@Test
	public void aStreamThatFailsAfterTheNewsAndThePreRollRingsTheBeep() {
		for (String url : profile.getStreamUrls()) {
			ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("connection refused"));
		}
		ActivatedAlarmActivity alarm = ringAlarm(false, 0);
		AudioServiceController audio = get(AudioServiceController.class);
		try {
			waitFor("the beep", () -> beepPlaying());
		} catch (AssertionError e) {
			StringBuilder state = new StringBuilder(opened.toString());
			for (MediaPlayer player : players) {
				ShadowMediaPlayer shadow = shadowOf(player);
				state.append("\n").append(shadow.getDataSource() == null ? null : urlOf(shadow.getDataSource()))
						.append(" ").append(shadow.getState()).append(" looping=").append(player.isLooping());
			}
			throw new AssertionError(e.getMessage() + ": " + state, e);
		}
		// the news and the pre-roll played before the stream failed
		assertTrue(opened.toString(), indexOf("/audio/news_") >= 0 && indexOf("/audio/preroll_") >= 0);
		assertFalse(audio.isRadioPlaying());

		alarm.findViewById(R.id.activated_alarm__off_button).performClick();
		waitFor("the beep stops", () -> !beepPlaying());
	}

	@Test
	public void backLeavesTheRadioOnAndTheScreenClosesItselfAfterTheDelay() {
		ActivatedAlarmActivity alarm = ringAlarm(false, 0);
		AudioServiceController audio = get(AudioServiceController.class);
		waitFor("the radio", () -> audio.isRadioPlaying());
		alarm.findViewById(R.id.header_back_button).performClick();
		assertTrue(alarm.isFinishing());
		assertFalse(storedAlarm().isAlarmSet());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(audio.isRadioPlaying());

		PreferenceManager.getDefaultSharedPreferences(app()).edit().putLong("SHARED_CLOSE_ALARM_DELAY", 500).commit();
		Intent intent = new Intent(app(), ActivatedAlarmActivity.class);
		intent.putExtra("alarm_url", profile.getAlarmUrl());
		ActivatedAlarmActivity again = open(ActivatedAlarmActivity.class, intent).get();
		assertFalse(again.isFinishing());
		waitFor("the auto-close", () -> again.isFinishing());
	}

	// ---- helpers

	private static StorageDAO storage() {
		return get(StorageDAO.class);
	}

	private static AlarmSetup storedAlarm() {
		return (AlarmSetup) storage().restoreData(AlarmSetup.class);
	}

	/** Switches the alarm on in the alarm screen, as the user does. */
	private static void setAlarm() {
		Intent intent = new Intent(app(), AlarmActivity.class);
		ActivityController<AlarmActivity> screen = Robolectric.buildActivity(AlarmActivity.class, intent).setup();
		screen.get().findViewById(R.id.alarm_on_off_button).performClick();
		screen.pause().stop().destroy();
	}

	/**
	 * The alarm rings: the main screen started by it (waiting) opens the alarm screen for the
	 * stored set-up with the weather on or off and the pre-alarm type.
	 */
	private ActivatedAlarmActivity ringAlarm(boolean weather, int preAlarmType) {
		AlarmSetup setup = storedAlarm();
		setup.setAlarmSet(true);
		setup.setUseGPS(weather);
		setup.setPreAlarmType(preAlarmType);
		storage().backupData(AlarmSetup.class, setup);
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putBoolean(MainActivity.EXTRA_START_MAIN_AND_PLAY_ALARM, true).commit();
		ActivityController<MainActivity> main = startMain();
		Intent open = started();
		assertNotNull(open);
		assertEquals(ActivatedAlarmActivity.class.getName(), open.getComponent().getClassName());
		return open(ActivatedAlarmActivity.class, open).get();
	}

	private static ScheduledAlarm scheduled(String action) {
		ScheduledAlarm found = null;
		for (ScheduledAlarm alarm : shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				found = alarm;
			}
		}
		assertNotNull("no alarm " + action, found);
		return found;
	}

	private static int indexOf(String part) {
		for (int i = 0; i < opened.size(); i++) {
			if (opened.get(i).contains(part)) {
				return i;
			}
		}
		return -1;
	}

	/** A player of a local sound (the beep asset) is playing in a loop. */
	private boolean beepPlaying() {
		for (MediaPlayer player : players) {
			ShadowMediaPlayer shadow = shadowOf(player);
			if (shadow.getDataSource() != null && !urlOf(shadow.getDataSource()).startsWith("http")
					&& shadow.getState() == ShadowMediaPlayer.State.STARTED && player.isLooping()) {
				return true;
			}
		}
		return false;
	}
}
