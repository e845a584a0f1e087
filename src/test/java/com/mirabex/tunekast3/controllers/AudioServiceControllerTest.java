/*
 * Drives the audio engine through the injected AudioServiceController against a local station
 * server started once per class. setUp installs a media-info provider that records every source
 * the shadow player opens and gives each one a duration. It also registers a receiver that splits
 * player-state broadcasts from metadata, loads the station profile over HTTP, stores the pre-roll
 * and alarm intro URLs, and configures and initializes the controller from the profile. Each test
 * calls play, pause or episode methods, then pumps the main looper with waitFor until broadcasts
 * or controller state match, and checks the order of opened URLs and the server's request counts.
 * Counts are read before each action because the server lives across tests.
 */
package com.mirabex.tunekast3.controllers;

import static com.mirabex.tunekast3.DataSources.urlOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.media.MediaServiceFacade;
import com.mirabex.tunekast3.Application;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.AlarmIntroHelper;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import roboguice.RoboGuice;
import stubserver.StationServer;

/**
 * The audio engine through AudioServiceController, set up as ObjectManagerHelper does it from the
 * stand-in server's station profile: the radio start sequence, episodes, stop and the stream error.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceControllerTest {

	/**
	 * Stripped from broadcast actions so received holds short names; the asserts compare against
	 * names such as "PlayRadio", so this must match the prefix of the UI controller's action
	 * constants.
	 */
	private static final String UI = "com.mirabex.SAMPLE_STATIONAudioUiController.";
	/**
	 * The error path's stop broadcast; it has no AudioUiController constant, so it is listed here
	 * by its string.
	 */
	private static final String ERROR_NOTIFY_STOP = "com.mirabex.tunekast3.errorNotifyStop";

	/**
	 * Shared by all tests in the class, so request counts accumulate and tests compare against
	 * counts taken beforehand.
	 */
	private static StationServer server;

	private Application app;
	private StationProfile profile;
	private AudioServiceController controller;
	/** Every source the engine opened, in order. */
	private final List<String> opened = new ArrayList<String>();
	/** The player-state broadcasts (and the error action) as they arrived. */
	private final List<String> received = new ArrayList<String>();
	/**
	 * Metadata broadcasts are kept whole because the tests read their extras.
	 */
	private final List<Intent> metadata = new ArrayList<Intent>();

	@BeforeClass
	public static void startServer() throws IOException {
		server = new StationServer();
		server.start(8765);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() {
		app = (Application) RuntimeEnvironment.getApplication();
		// Called for each source the shadow player opens. For example,
		// ".../episode_e1.wav?seconds=600" lasts 600 × 1000 = 600000 ms, while a "/audio/stream_"
		// URL, or one without seconds, lasts 3600000 ms so the stream does not end during a test;
		// 50 is the preparation delay in ms.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public MediaInfo get(DataSource dataSource) {
				String url = urlOf(dataSource);
				opened.add(url);
				// the live stream goes on; a clip lasts what its "seconds" says
				String seconds = Uri.parse(url).getQueryParameter("seconds");
				int duration = url.contains("/audio/stream_") || seconds == null ? 3600000 : Integer.parseInt(seconds) * 1000;
				return new MediaInfo(duration, 50);
			}
		});
		// Only the actions listed here reach received or metadata.
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { AudioUiController.BUFFERING_RADIO, AudioUiController.PLAY_RADIO,
				AudioUiController.PAUSE_RADIO, AudioUiController.BUFFERING_EPISODE, AudioUiController.PLAY_EPISODE,
				AudioUiController.PAUSE_EPISODE, AudioUiController.RESUME_EPISODE, AudioUiController.STOP_EPISODE,
				AudioUiController.STREAM_ERROR, AudioUiController.RECONNECTED_STREAM, ERROR_NOTIFY_STOP,
				MediaPlayerService.METADATA_RECEIVED }) {
			filter.addAction(action);
		}
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (MediaPlayerService.METADATA_RECEIVED.equals(intent.getAction())) {
					metadata.add(intent);
				} else {
					// Everything except metadata goes into received, so that list holds only
					// states and error actions, in arrival order.
					received.add(intent.getAction().replace(UI, ""));
				}
			}
		}, filter);

		// The profile must come first, because the stored URLs and the initializer below are built
		// from it.
		profile = loadStationProfile();
		// what StationLoaderHelper keeps of a loaded station
		StationLoaderHelper.setPrerollAudioUrl(app, profile.getPrerollAudioUrl());
		StationLoaderHelper.setAlarmIntroUrl(app, profile.getAlarmIntro());

		// as ObjectManagerHelper.createAudioInitializer and AudioUiController.configure/initialize
		AudioServiceController.ControllerInitializer init = new AudioServiceController.ControllerInitializer(
				new ArrayList<String>(profile.getStreamUrls()), StationLoaderHelper.getPrerollAudioUrl(app),
				profile.getBreakingNewsUrl(), profile.getStreamAlertUrl());
		// Taken from the app's injector, like the StateController and EpisodeHistoryController
		// used by the tests.
		controller = RoboGuice.getInjector(app).getInstance(AudioServiceController.class);
		controller.configure(app, init);
		controller.initialize(app, 3);
	}

	@After
	public void tearDown() {
		// Null when setUp failed before the controller was assigned.
		if (controller != null) {
			controller.dispose();
		}
	}

	// ---- jobs

	@Test
	public void playRadioPlaysBreakingNewsThenPreRollThenStreamAndPauseStopsIt() {
		controller.playRadio();
		waitForStream();

		// Four opens: two news clips, one pre-roll, then the first stream URL.
		assertEquals(4, opened.size());
		assertTrue(opened.get(0), opened.get(0).contains("/audio/news_"));
		assertTrue(opened.get(1), opened.get(1).contains("/audio/news_"));
		assertTrue(opened.get(2), opened.get(2).contains("/audio/preroll_"));
		assertEquals(profile.getStreamUrls().get(0), opened.get(3));
		// connecting (news request), each clip buffering then playing, the stream last
		assertEquals(Arrays.asList("BufferingRadio", "PlayRadio", "BufferingRadio", "PlayRadio", "BufferingRadio",
				"PlayRadio", "BufferingRadio", "PlayRadio"), collapse(received));
		// the news text went to the now-playing block
		assertEquals(CurrentMasterFactory.INTENT_BREAKING_NEWS, metadata.get(0).getIntExtra("CurrentMasterIntentType", -1));
		// The extra key is spelled as the sending code spells it.
		assertTrue(metadata.get(0).getStringExtra("BREAING_NEWS_DATA").contains("Breaking News"));

		controller.pauseRadio();
		// Pausing the radio ends with PauseRadio, and the controller then reports that it is
		// stopped.
		waitFor("radio stopped", () -> last().equals("PauseRadio"));
		assertTrue(controller.isStopped());
		assertFalse(controller.isRadioPlaying());
	}

	@Test
	public void episodePlaysPausesSeeksResumesAndStartsAgainWhereItWasPaused() {
		String episodeUrl = server.getBaseUrl() + "/audio/episode_e1.wav?seconds=600";
		EpisodeHistoryController history = RoboGuice.getInjector(app).getInstance(EpisodeHistoryController.class);

		// as EpisodeActivity through AudioUiController.onPlayEpisode: the station pre-roll first
		controller.changeEpisodeUrl("e1", episodeUrl, StationLoaderHelper.getPrerollAudioUrl(app));
		controller.playEpisode();
		waitForEpisode(episodeUrl);
		assertEquals(2, opened.size());
		assertTrue(opened.get(0), opened.get(0).contains("/audio/preroll_"));
		// Just started, so the position is still under one second.
		assertTrue(controller.getEpisodePosition() < 1000);

		// Advances device time so the shadow player moves the episode forward.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		controller.pauseEpisode();
		waitFor("paused", () -> last().equals("PauseEpisode"));
		// Seeking while paused makes the next playEpisode a resume (ResumeEpisode) from 60000 ms
		// rather than a restart.
		controller.seekPlayingPosition(60000);
		controller.playEpisode();
		waitFor("resumed", () -> last().equals("ResumeEpisode"));
		assertTrue(controller.isEpisodePlaying());
		assertTrue(controller.getEpisodePosition() >= 60000 && controller.getEpisodePosition() < 61000);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		controller.pauseEpisode();
		waitFor("paused again", () -> last().equals("PauseEpisode"));
		// Pausing saves the position in the history: a 60 s seek plus 2 s of play gives a value
		// between 62000 and 63000. The method name is spelled as the code spells it.
		int saved = history.getEpsiodePosition("e1");
		assertTrue("saved " + saved, saved >= 62000 && saved < 63000);

		controller.stopEpisode();
		waitFor("stopped", () -> last().equals("StoppedEpisode"));
		assertTrue(controller.isStopped());

		// played again: the pre-roll, then the episode from where it was paused
		opened.clear();
		controller.changeEpisodeUrl("e1", episodeUrl, StationLoaderHelper.getPrerollAudioUrl(app));
		controller.playEpisode();
		waitForEpisode(episodeUrl);
		assertTrue(opened.get(0), opened.get(0).contains("/audio/preroll_"));
		int position = controller.getEpisodePosition();
		// The second play starts at least at the saved position, and within a second of it.
		assertTrue("started at " + position + ", saved " + saved, position >= saved && position < saved + 1000);
	}

	@Test
	public void streamThatFailsOnEveryUrlReachesTheErrorPath() {
		for (String url : profile.getStreamUrls()) {
			// Every stream URL throws on open, so the failover walks through all of them and ends
			// on the last.
			ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("connection refused"));
		}
		String alertPath = Uri.parse(profile.getStreamAlertUrl()).getPath();
		int alerts = server.getRequestCount(alertPath);

		controller.playRadio();
		waitFor("stream error", () -> received.contains("StreamError"));

		// the news and the pre-roll played; the stream failed over to its last URL
		assertEquals(3, opened.size());
		List<String> urls = profile.getStreamUrls();
		assertEquals(urls.get(urls.size() - 1), controller.getCurrentServiceUrl());
		assertTrue(received.contains(ERROR_NOTIFY_STOP));
		// The order matters: PauseRadio comes just before StreamError, and both are the last two
		// broadcasts.
		assertEquals(Arrays.asList("PauseRadio", "StreamError"), received.subList(received.size() - 2, received.size()));
		assertEquals(app.getString(R.string.stream_error), ShadowToast.getTextOfLatestToast());
		assertTrue(controller.isStopped());
		assertFalse(controller.isRadioPlaying());
		// the geo-IP lookup says US, so the stream alert is called
		waitFor("stream alert", () -> server.getRequestCount(alertPath) == alerts + 1);
	}

	@Test
	public void pauseWhileConnectingCancelsAndTheNextPlayStartsAgain() {
		String newsPath = Uri.parse(profile.getBreakingNewsUrl()).getPath();
		int news = server.getRequestCount(newsPath);
		controller.playRadio();
		shadowOf(Looper.getMainLooper()).idle();
		// One idle gives BufferingRadio while the news request is still in flight; the pause comes
		// before the answer.
		assertEquals("BufferingRadio", last());
		controller.pauseRadio();
		waitFor("news answered", () -> server.getRequestCount(newsPath) == news + 1);
		// After the server has seen the request, one more second of device time lets any answer be
		// handled; still nothing may be opened.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(opened.isEmpty());
		assertEquals("PauseRadio", last());

		controller.playRadio();
		// The cancelled attempt does not block a later play, which runs the whole sequence to the
		// stream.
		waitForStream();
	}

	// ---- rules

	@Test
	public void pauseAfterTheNewsAnswerCameButBeforeTheStepItPostedRanPlaysNothing() throws Exception {
		StateController state = RoboGuice.getInjector(app).getInstance(StateController.class);
		controller.playRadio();
		// one task at a time, until the news answer was taken (it sets the news interval)
		long deadline = System.currentTimeMillis() + 15000;
		while (state.getRequestIntervalForBreakingNews() == 0 && System.currentTimeMillis() < deadline) {
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(10);
			} else {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
		controller.pauseRadio();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(opened.toString(), opened.isEmpty());
		assertEquals("PauseRadio", last());
	}

	@Test
	public void newsAndPreRollWaitForTheirOwnIntervalsAndEachPreRollPlayCallsOneTrackingUrl() throws Exception {
		String newsPath = Uri.parse(profile.getBreakingNewsUrl()).getPath();
		String prerollPath = Uri.parse(profile.getPrerollAudioUrl()).getPath();
		int news = server.getRequestCount(newsPath);
		int prerolls = server.getRequestCount(prerollPath);
		int tracks = server.getRequestCount("/track");
		String stream = profile.getStreamUrls().get(0);

		controller.playRadio();
		waitForStream();
		// Each pre-roll play calls one tracking URL, so the first play adds exactly one request.
		waitFor("tracking", () -> server.getRequestCount("/track") == tracks + 1);

		// within both intervals (news 600 s, pre-roll 900 s, as the server says): the stream at once
		pauseAndPlayAfter(0);
		// After 0 s, both intervals are still running, so only the stream opens.
		assertEquals(Arrays.asList(stream), opened);
		// past the news interval only
		pauseAndPlayAfter(600);
		assertEquals(3, opened.size());
		assertTrue(opened.get(0), opened.get(0).contains("/audio/news_"));
		// past the pre-roll interval, not the news one
		pauseAndPlayAfter(300);
		assertEquals(2, opened.size());
		assertTrue(opened.get(0), opened.get(0).contains("/audio/preroll_"));

		// News fetched twice (the first play and after 600 s), pre-roll fetched twice (the first
		// play and after 900 s).
		assertEquals(news + 2, server.getRequestCount(newsPath));
		assertEquals(prerolls + 2, server.getRequestCount(prerollPath));
		waitFor("tracking", () -> server.getRequestCount("/track") >= tracks + 2);
		Thread.sleep(300);
		// The 300 ms pause first lets a late extra tracking call arrive, so the exact count
		// catches a third one.
		assertEquals(tracks + 2, server.getRequestCount("/track"));
	}

	@Test
	public void weatherPlaysLeadForecastAndPreRollThenTheRadioGoesOn() {
		// The consent flag plus a simulated fix give the weather request a position.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("gps_enabled", true).commit();
		Location springfield = new Location(LocationManager.GPS_PROVIDER);
		springfield.setLatitude(39.78);
		springfield.setLongitude(-89.65);
		springfield.setTime(System.currentTimeMillis());
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(springfield);
		controller.playRadio();
		waitForStream();
		// Cleared so opened holds only the weather sequence and the return to the radio.
		opened.clear();

		final List<String> failures = new ArrayList<String>();
		controller.startWeatherAudio(new WeatherAudioListener() {
			// The controller hands its state over before the weather plays; onAudioStopped gives
			// it back to restoreCurrent, which brings the radio back.
			private Object stored;

			@Override
			public void setStoredAudioServiceState(Object storedData) {
				stored = storedData;
			}

			@Override
			public void onAudioStopped() {
				// as CarActivity does
				controller.restoreCurrent(stored);
			}

			@Override
			public void onFailReceiveWeather() {
				failures.add("weather");
			}

			@Override
			public void onFailReceiveLocation() {
				failures.add("location");
			}

			@Override
			public void onErrorFromService(String error) {
				failures.add(error);
			}
		});
		// Four opens means the radio is back; any failure ends the wait early so the next assert
		// can show it.
		waitFor("the radio again", () -> opened.size() == 4 || !failures.isEmpty());
		waitForStream();

		// Compared with an empty list so a failure message names what failed.
		assertEquals(new ArrayList<String>(), failures);
		assertTrue(opened.get(0), opened.get(0).contains("/audio/weather_lead"));
		assertTrue(opened.get(1), opened.get(1).contains("/audio/weather_springfield"));
		assertTrue(opened.get(2), opened.get(2).contains("/audio/preroll_weather_sponsor"));
		assertEquals(profile.getStreamUrls().get(0), opened.get(3));
	}

	@Test
	public void alarmIntroPlaysTheStationClipOrReportsThatThereIsNone() {
		final List<String> results = new ArrayList<String>();
		AlarmIntroHelper.AlarmIntroListener listener = new AlarmIntroHelper.AlarmIntroListener() {
			@Override
			public void onError() {
				results.add("error");
			}

			@Override
			public void onComplete() {
				results.add("complete");
			}
		};
		// The method name is spelled as the code spells it; with the URL stored in setUp, the
		// intro opens once and reports complete.
		controller.playPlarmIntro(listener);
		waitFor("intro played", () -> !results.isEmpty());
		assertEquals(Arrays.asList("complete"), results);
		assertEquals(Arrays.asList(profile.getAlarmIntro()), opened);

		results.clear();
		StationLoaderHelper.setAlarmIntroUrl(app, null);
		controller.playPlarmIntro(listener);
		// With no intro URL, the error is reported within the call itself, since no looper work
		// runs before the assert.
		assertEquals(Arrays.asList("error"), results);
	}

	// ---- helpers

	private void pauseAndPlayAfter(int seconds) {
		// Pauses, waits until stopped, advances device time by the given seconds, clears opened
		// and plays again, so opened then holds only this play's sources.
		controller.pauseRadio();
		waitFor("radio stopped", () -> controller.isStopped());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		opened.clear();
		controller.playRadio();
		waitForStream();
	}

	private void waitForEpisode(String episodeUrl) {
		// All four must hold together, so a PlayEpisode broadcast alone, or the pre-roll still
		// playing, does not end the wait.
		waitFor("the episode plays", () -> episodeUrl.equals(controller.getCurrentServiceUrl())
				&& controller.isEpisodePlaying() && !controller.isBuffering() && last().equals("PlayEpisode"));
	}

	private String last() {
		// Returns "" when nothing has arrived, so the equals checks in waitFor never index an
		// empty list.
		return received.isEmpty() ? "" : received.get(received.size() - 1);
	}

	private void waitForStream() {
		// The stream counts as playing only when the raw service context and state and the last
		// broadcast all agree.
		waitFor("the stream plays", () -> controller.getRawAudioServiceContext() == 0
				&& controller.getRawAudioServiceState() == MediaServiceFacade.STATE_PLAYING
				&& last().equals("PlayRadio"));
	}

	/**
	 * Runs the main looper, 200 ms of device time a step (so clips play on), until the condition
	 * holds; the server answers in real time meanwhile.
	 */
	private static void waitFor(String what, BooleanSupplier condition) {
		// The deadline is 15 s of real time. Each round advances the main looper 200 ms of device
		// time before checking, so even a condition that already holds costs one step. Each round
		// then sleeps 10 ms so the server threads can answer.
		long deadline = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out waiting for: " + what);
	}

	/** The list without immediate repeats. */
	private static List<String> collapse(List<String> actions) {
		// Keeps an entry only if it differs from the one before: [A, A, B, A] becomes [A, B, A].
		List<String> result = new ArrayList<String>();
		for (String action : actions) {
			if (result.isEmpty() || !result.get(result.size() - 1).equals(action)) {
				result.add(action);
			}
		}
		return result;
	}

	private StationProfile loadStationProfile() {
		// One-element arrays, so the callbacks can store results from inside the anonymous class.
		// The callbacks run on the main looper, which waitFor pumps. A timeout or an error is
		// rethrown as an AssertionError.
		final StationProfile[] result = new StationProfile[1];
		final Exception[] failure = new Exception[1];
		HandlerWrapper handler = new HandlerWrapper(app, new Handler(Looper.getMainLooper()), this);
		RoboGuice.getInjector(app).getInstance(MirabexHttpUtils.class).getStationProfile(handler,
				new DataCallback<StationProfile>() {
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
		waitFor("the station profile", () -> result[0] != null || failure[0] != null);
		if (failure[0] != null) {
			throw new AssertionError(failure[0]);
		}
		return result[0];
	}

}
