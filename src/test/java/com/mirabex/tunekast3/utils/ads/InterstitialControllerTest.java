/*
 * Exercises InterstitialController after the same stage-3 ObjectManagerHelper setup that the
 * screens run, against a local StationServer. Three tests cover the request path where no ad is
 * served: the splash screen moving on to MainActivity, a request refused while an ad shows, and a
 * video pre-roll that fails and lets the video start. The other tests set InterstitialPreferences
 * values and register Requests as the current screen, then start the poll timer. They wait in real
 * time with await, because the timer runs on its own thread. tearDown stops the timer and clears
 * the showing-ad flag, so no test inherits a running timer or a refused state.
 */
package com.mirabex.tunekast3.utils.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.VideoView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.activities.VideoActivity;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.controllers.StateController;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.preferences.InterstitialPreferences;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import roboguice.RoboGuice;
import roboguice.inject.RoboInjector;
import stubserver.StationServer;

/**
 * InterstitialController as the screens use it, with the AdMarvel stand-in that serves no ad: the
 * request's failure path and the flow that waits for it, and the timed interstitial's rules that
 * come from InterstitialPreferences (real Timer, ticks of 2 s).
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialControllerTest {

	/**
	 * Static, so that one server on port 8765 serves every test in the class.
	 */
	private static StationServer server;

	private Application application;
	private InterstitialController controller;
	/**
	 * Created anew with each test instance, so recorded calls never carry over from one test to
	 * the next.
	 */
	private Requests requests = new Requests();

	@BeforeClass
	public static void startServer() throws Exception {
		server = new StationServer();
		server.start(8765);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() {
		application = RuntimeEnvironment.getApplication();
		// Cleared first, because while an ad counts as showing, createInterstitial refuses every
		// request.
		MirabexAppUtils.setShowingAd(false, application);
		RoboInjector injector = RoboGuice.getInjector(application);
		// set up as every screen's onCreate does (stage 3)
		ObjectManagerHelper.Builder.create(application, injector.getInstance(ObjectManagerHelper.class), 3).prepareAll();
		controller = injector.getInstance(InterstitialController.class);
		// Every test depends on the controller being initialized by the prepareAll call above.
		assertTrue(controller.isInitialized());
	}

	@After
	public void tearDown() {
		// The poll timer runs on a real thread. If it were left running, it would keep calling
		// into the next test's screen.
		controller.stopPollTimer();
		MirabexAppUtils.setShowingAd(false, application);
	}

	@Test
	public void splashVideoAdFailsAndTheMainScreenOpens() throws Exception {
		// a later start with a station of the group chosen before, location question answered
		PreferenceManager.getDefaultSharedPreferences(application).edit().putBoolean("SHARED_IS_FIRST_START", false)
				.putBoolean("SHARED_WAS_STARTED", true).putBoolean("gps_enabled", false)
				.putString("SHARED_LAST_STATION_PROFILE_URL", server.getBaseUrl() + "/station/101/profile").commit();

		// setup takes the splash screen through create, start and resume.
		Robolectric.buildActivity(SplashActivity.class).setup();
		Intent next = null;
		// Polls for up to 15 s. Each pass advances the main looper's clock by 100 ms and runs the
		// tasks that are due, then sleeps 20 ms so the network threads can progress, then checks
		// for a started activity.
		long deadline = System.currentTimeMillis() + 15000;
		while (next == null && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
			next = shadowOf(application).getNextStartedActivity();
		}

		assertNotNull("no screen opened", next);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// The SplashVideo request is expected to be complete but not successful, and no ad is left
		// marked as showing.
		assertTrue(controller.isRequestComplete("SplashVideo"));
		assertFalse(controller.isRequestSuccess("SplashVideo"));
		assertFalse(MirabexAppUtils.isShowingAd());
	}

	@Test
	public void whileAnAdShowsARequestIsRefusedAtOnce() {
		MirabexAppUtils.setShowingAd(true, application);
		final List<Boolean> results = new ArrayList<Boolean>();
		// Passes a MAIN_IMAGE request while an ad is marked as showing.
		controller.createInterstitial(InterstitialController.MAIN_IMAGE, application, null, "partner", "site",
				new InterstitialController.OperationComplete() {
					@Override
					public void onComplete(boolean success) {
						results.add(success);
					}
				}, null);

		// The refusal is reported during the createInterstitial call itself, before the looper has
		// run anything.
		assertEquals(1, results.size());
		assertFalse(results.get(0));
		idleMain();
		// Idling adds no second callback, and the request is never marked complete.
		assertEquals(1, results.size());
		assertFalse(controller.isRequestComplete(InterstitialController.MAIN_IMAGE));
	}

	@Test
	public void videoPreRollFailsAndTheVideoStarts() {
		// Saving page-master ad video data with a video format makes VideoActivity ask for a
		// pre-roll first.
		controller.prefs().savePageMasterAdVideoData("format=>video", "partner", "site");
		String url = server.getBaseUrl() + "/audio/video_1.wav?seconds=10";
		Intent intent = new Intent(application, VideoActivity.class).putExtra(VideoActivity.URI_PARAMETER, url);
		// Only create runs here, so the state while the video waits for the pre-roll can be
		// checked before start and resume.
		ActivityController<VideoActivity> activity = Robolectric.buildActivity(VideoActivity.class, intent).create();
		View closeButton = activity.get().findViewById(R.id.video_close);
		VideoView videoView = (VideoView) activity.get().findViewById(R.id.video_view);
		// the video waits for the pre-roll's answer
		assertEquals(View.GONE, closeButton.getVisibility());
		assertNull(shadowOf(videoView).getVideoURIString());

		activity.start().resume();
		idleMain();

		// Once the pre-roll has failed, the close button shows and the video view gets the
		// original URL.
		assertEquals(View.VISIBLE, closeButton.getVisibility());
		assertEquals(url, shadowOf(videoView).getVideoURIString());
		assertTrue(controller.isRequestComplete(VideoActivity.VIDEO_ACTIVITY_PRE_ROLL_VIDEO_TAG));
	}

	@Test
	public void timedInterstitialIsRequestedAfterTheStartDelayAndMarkedShown() throws Exception {
		// With a 1 s start delay and ticks of 2 s, the request is expected at the first tick, so
		// at least 1500 ms after clear.
		prefs().adInterstitialShowDelay().set(1);
		// skipping after a video only applies when the splash video was shown
		prefs().skipInterstitialAfterVideo().set(true);
		prefs().showAdVideo().clear();
		controller.setCurrentActivity(requests);
		requests.clear();

		controller.startPollTimer(false, false); // MainActivity.onLoad

		assertTrue(requests.await(1, 6000));
		assertTrue(requests.elapsed(0) >= 1500);
		// The adSync argument was null, which String.valueOf records as "null".
		assertEquals("null", requests.adSyncs.get(0));
		// A request made by the timer marks an interstitial as shown once.
		assertTrue(prefs().adInterstitialOnceDisplayed().get());
	}

	@Test
	public void afterTheSplashVideoTheFirstTimedInterstitialIsSkipped() throws Exception {
		prefs().adInterstitialShowDelay().set(1);
		// The poll interval is 2000 ms; the skipped first call pushes the request past 5000 ms.
		prefs().adInterstitialPool().set(2000);
		prefs().skipInterstitialAfterVideo().set(true);
		prefs().showAdVideo().set();
		controller.setCurrentActivity(requests);
		requests.clear();

		controller.startPollTimer(false, false);

		// the call due at the start delay (first tick, 2 s) is skipped; the next comes a poll
		// interval after it (reload at 4 s, call at 6 s)
		assertTrue(requests.await(1, 10000));
		assertTrue("requested after " + requests.elapsed(0) + " ms", requests.elapsed(0) >= 5000);
	}

	@Test
	public void afterTheBackgroundTheNextIsSkippedOnlyWhenTheProfileSaysSo() throws Exception {
		// The poll interval is 1000 ms. The video settings are on, to show that they do not cause
		// a skip after the background.
		prefs().adInterstitialPool().set(1000);
		// the video rule does not apply after the background
		prefs().showAdVideo().set();
		prefs().skipInterstitialAfterVideo().set(true);
		controller.setCurrentActivity(requests);

		// MirabexAppUtils.setRadioInBackground(false, ...) on the main screen after a background
		controller.startPollTimer(true, false);
		// Without skipInterstitialAfterBackground, a request still comes within 6 s.
		assertTrue(requests.await(1, 6000));

		controller.stopPollTimer();
		requests.clear();
		// With the skip set, no request comes within 3.5 s, which covers at least one 2 s tick.
		prefs().skipInterstitialAfterBackground().set(true);
		controller.startPollTimer(true, false);
		assertFalse(requests.await(1, 3500));
	}

	@Test
	public void withoutAPollTimedInterstitialsStopOnceOneWasShown() throws Exception {
		prefs().adInterstitialShowDelay().set(1);
		// A poll interval of 0 means no repeat after the first timed request.
		prefs().adInterstitialPool().set(0);
		prefs().adInterstitialOnceDisplayed().set(false); // SplashActivity.onCreate
		controller.setCurrentActivity(requests);

		controller.startPollIfNotRun(); // MainActivity.resume
		assertTrue(requests.await(1, 6000));

		controller.stopPollTimer();
		requests.clear();
		controller.startPollIfNotRun();
		// The first request set the shown-once flag, so a second start makes no request.
		assertFalse(requests.await(1, 3500));
	}

	@Test
	public void noTimedInterstitialOnAnAlarmStart() throws Exception {
		prefs().adInterstitialShowDelay().set(1);
		// The alarm flag is set on the injector's StateController, which is what the timer is
		// expected to check.
		RoboGuice.getInjector(application).getInstance(StateController.class).setCalledForAlarm(true);
		controller.setCurrentActivity(requests);

		controller.startPollTimer(false, false);

		assertFalse(requests.await(1, 3500));
	}

	private InterstitialPreferences prefs() {
		return controller.prefs();
	}

	/**
	 * Five passes, so that tasks posted by other tasks are run as well.
	 */
	private static void idleMain() {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The screen registered with the controller, as BaseAdActivity registers itself. */
	private static class Requests implements WithInterstitialRequest {
		/**
		 * Copy-on-write lists, because the timer thread adds entries while the test thread reads
		 * them.
		 */
		final List<String> adSyncs = new CopyOnWriteArrayList<String>();
		final List<Long> times = new CopyOnWriteArrayList<Long>();
		/**
		 * Set only by clear, so elapsed is meaningful only after clear has been called.
		 */
		long start;

		@Override
		public void requestAdInterstitial(String adSync, String tag) {
			adSyncs.add(String.valueOf(adSync));
			times.add(System.currentTimeMillis());
		}

		/** @return true once count requests came within the time */
		boolean await(int count, long millis) throws InterruptedException {
			long deadline = System.currentTimeMillis() + millis;
			while (times.size() < count && System.currentTimeMillis() < deadline) {
				Thread.sleep(50);
			}
			return times.size() >= count;
		}

		long elapsed(int index) {
			return times.get(index) - start;
		}

		void clear() {
			adSyncs.clear();
			times.clear();
			start = System.currentTimeMillis();
		}
	}
}
