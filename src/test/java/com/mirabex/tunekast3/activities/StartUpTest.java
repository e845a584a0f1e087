/*
 * Launches the app through its manifest launcher intent against a StationServer started fresh for
 * each test, and checks what the splash screen does on first and later starts. Each test clears
 * app-wide statics with StartUpFixture.reset, then seeds earlier state (a stored station through
 * chosenBefore, the location answer through locationAnswered, a changed profile through
 * newerVersionOffered) before launching. Outcomes are read from Robolectric's record of started
 * activities, the latest alert dialog and toasts, the stored StationProfile and the server's
 * per-path request counts. Dialogs are answered with StartUpFixture.click, which runs the main
 * looper until they close.
 */
package com.mirabex.tunekast3.activities;

import static com.mirabex.tunekast3.activities.StartUpFixture.app;
import static com.mirabex.tunekast3.activities.StartUpFixture.chosenBefore;
import static com.mirabex.tunekast3.activities.StartUpFixture.click;
import static com.mirabex.tunekast3.activities.StartUpFixture.launch;
import static com.mirabex.tunekast3.activities.StartUpFixture.locationAnswered;
import static com.mirabex.tunekast3.activities.StartUpFixture.open;
import static com.mirabex.tunekast3.activities.StartUpFixture.pick;
import static com.mirabex.tunekast3.activities.StartUpFixture.started;
import static com.mirabex.tunekast3.activities.StartUpFixture.storage;
import static com.mirabex.tunekast3.activities.StartUpFixture.storedStation;
import static com.mirabex.tunekast3.activities.StartUpFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.ads.InterstitialController;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

import roboguice.RoboGuice;

import stubserver.StationServer;

/**
 * J1-J4: the launcher's splash screen loads the station group's master profile, asks the location
 * question once, checks the engine's library and the app version, and opens the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

	/**
	 * Receives the copied server data in newerVersionOffered; JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * newerVersionOffered swaps this for a server on a copied data folder, so tearDown stops
	 * whichever server is current.
	 */
	private StationServer server;

	@Before
	public void setUp() throws IOException {
		// Runs before the server starts, so no earlier test's player, running flag or crash
		// handler carries over.
		StartUpFixture.reset();
		server = new StationServer();
		// Every test uses the same port, which is why tearDown has to stop the server before the
		// next test starts one.
		server.start(StationServer.DEFAULT_PORT);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	// ---- jobs

	/** J1 (and J3: the library check passes, so loading goes on without its dialog) */
	@Test
	public void splashLoadsTheChosenStationAndOpensTheMainScreen() {
		// With a stored station the splash heads for the main screen rather than the picker, and
		// an answered location question keeps that dialog away.
		chosenBefore(0);
		locationAnswered(false);
		ActivityController<SplashActivity> splash = launch();
		SplashActivity activity = splash.get();
		// Right after setup, the indicator already has an animated background.
		assertTrue(((ImageView) activity.findViewById(R.id.indicator_image_view)).getBackground() instanceof AnimationDrawable);
		assertEquals("Version 3.0 (30)", text(activity, R.id.version_text_view));

		// started runs the looper until a start is recorded, so loading has finished once this
		// returns.
		ShadowActivity.IntentForResult main = started(activity, "the main screen");
		assertEquals(MainActivity.class.getName(), main.intent.getComponent().getClassName());
		assertTrue(activity.isFinishing());
		assertNull("no library dialog", ShadowAlertDialog.getLatestAlertDialog());
		// the master logo swapped in for the default image, the status says it loads
		assertEquals(1, ((ViewSwitcher) activity.findViewById(R.id.splash_viewswitcher)).getDisplayedChild());
		assertEquals(activity.getString(R.string.splash_load_text), text(activity, R.id.status_text_view));
		// the station played last, with its menu and page, stored for the main screen
		assertEquals("KRCK", storedStation().getCallSign());
		// Positive counts show loading fetched station 101's menu and page as well as its profile.
		assertTrue(server.getRequestCount("/station/101/nav_control") > 0);
		assertTrue(server.getRequestCount("/station/101/page_master") > 0);
	}

	/** J2: "ok" with every location provider off offers the location settings, then loading goes on */
	@Test
	public void locationQuestionOkWithProvidersOffOpensTheSettingsAndLoads() {
		LocationManager locations = (LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		ActivityController<SplashActivity> splash = launch();

		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.use_your_current_location_message), shadowOf(question).getMessage().toString());
		// No master profile request yet, so loading waits for the answer.
		assertEquals(0, server.getRequestCount("/station/master/profile"));
		// the negative button says "ok"
		click(question, DialogInterface.BUTTON_NEGATIVE);
		// Answering ok stores gps_enabled as true, so a later start does not ask again.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("gps_enabled", false));

		AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.gps_disabled_all_providers), shadowOf(settings).getMessage().toString());
		click(settings, DialogInterface.BUTTON_POSITIVE);
		// loading went on: a first start of the group goes to the station picker, started after the
		// settings (Robolectric hands the latest start out first)
		waitFor("the picker", () -> shadowOf(splash.get()).peekNextStartedActivityForResult().intent.getComponent() != null);
		// Robolectric hands out the latest start first, so the picker comes out before the
		// settings intent.
		assertEquals(MultistationActivity.class.getName(), started(splash.get(), "the picker").intent.getComponent().getClassName());
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started(splash.get(), "the settings").intent.getAction());
	}

	/** J4: a newer app version is offered; "no" goes on to the main screen */
	@Test
	public void versionGateContinueGoesOnLoading() throws IOException {
		// The server is replaced first because chosenBefore loads its station from whichever
		// server is running.
		newerVersionOffered();
		chosenBefore(0);
		locationAnswered(false);
		ActivityController<SplashActivity> splash = launch();

		AlertDialog gate = waitForDialog();
		// The whole message is the failure text, so a mismatch shows what the dialog said.
		assertTrue(shadowOf(gate).getMessage().toString(), shadowOf(gate).getMessage().toString().contains("version 9.1 is available"));
		click(gate, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(MainActivity.class.getName(), started(splash.get(), "the main screen").intent.getComponent().getClassName());
	}

	/** J5: a later start shows the background the first start kept, asks for the splash video, gets none and opens the main screen */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void laterStartShowsTheKeptBackgroundAndWithoutASplashAdOpensTheMainScreen() {
		locationAnswered(false);
		ActivityController<SplashActivity> first = launch();
		// Robolectric only records starts, so the picker is opened by hand from the recorded
		// intent.
		ActivityController<MultistationActivity> picker = open(MultistationActivity.class, started(first.get(), "the picker").intent);
		pick(picker, "Jazz", "Sample Jazz 88.3");
		File background = new File(new File(app().getFilesDir(), "backgrounds"), "default");
		waitFor("the background kept", () -> background.exists());
		// Both screens are destroyed so the second launch starts with nothing of the first still
		// open.
		picker.pause().stop().destroy();
		first.pause().stop().destroy();
		// as the main screen leaves it when it closes
		MainActivity.mainActivityRunning = false;

		ActivityController<SplashActivity> second = launch();
		// The kept background file is shown as a bitmap; the test runs in native graphics mode.
		assertTrue(((ImageView) second.get().findViewById(R.id.default_image_view)).getDrawable() instanceof BitmapDrawable);
		assertEquals(MainActivity.class.getName(), started(second.get(), "the main screen").intent.getComponent().getClassName());
		InterstitialController ads = RoboGuice.getInjector(app()).getInstance(InterstitialController.class);
		// The splash video request finished without success, and the main screen opened anyway.
		assertTrue(ads.isRequestComplete("SplashVideo"));
		assertFalse(ads.isRequestSuccess("SplashVideo"));
	}

	// ---- rules and error paths

	@Test
	public void versionGateDeclineOpensTheUpdateClearsTheStoredStationsAndCloses() throws IOException {
		newerVersionOffered();
		chosenBefore(0);
		locationAnswered(false);
		ActivityController<SplashActivity> splash = launch();

		// The positive button takes the update path.
		click(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
		Intent update = started(splash.get(), "the update page").intent;
		assertEquals(Intent.ACTION_VIEW, update.getAction());
		assertTrue(update.getDataString(), update.getDataString().endsWith("/web/update"));
		assertTrue(splash.get().isFinishing());
		// Declining also removes the stored station and both cached profiles, the master one and
		// station 101's.
		assertNull(storedStation());
		assertNull(storage().restoreDataFromTempWithParam(StationProfile.class, StationLoaderHelper.MASTER_PROFILE_KEY, Boolean.FALSE));
		assertNull(storage().restoreDataFromTempWithParam(StationProfile.class, "StationProfile_101", Boolean.FALSE));
	}

	@Test
	public void loadFailureShowsTheConnectionErrorAndStays() {
		// Stopped before launch with nothing stored, so the master profile cannot load.
		server.stop();
		locationAnswered(false);
		ActivityController<SplashActivity> splash = launch();

		String error = app().getString(R.string.connection_error);
		waitFor("the connection error", () -> ShadowToast.showedToast(error));
		// The splash stays open and starts nothing, so the user remains on the error.
		assertFalse(splash.get().isFinishing());
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
	}

	@Test
	public void withoutTheServerTheStationStoredBeforeStillOpens() {
		chosenBefore(0);
		locationAnswered(false);
		// Stopped after chosenBefore, so the station is stored but the launch cannot reach the
		// server.
		server.stop();
		ActivityController<SplashActivity> splash = launch();

		assertEquals(MainActivity.class.getName(), started(splash.get(), "the main screen").intent.getComponent().getClassName());
		assertEquals("KRCK", storedStation().getCallSign());
		// The stored station is used silently, with no connection error shown.
		assertFalse(ShadowToast.showedToast(app().getString(R.string.connection_error)));
	}

	@Test
	public void secondLaunchWhileTheAppRunsOnlyClosesTheSplash() {
		locationAnswered(false);
		// as every resumed screen of the app leaves it
		MainActivity.mainActivityRunning = true;
		ActivityController<SplashActivity> splash = launch();

		// The splash finishes straight away during setup.
		assertTrue(splash.get().isFinishing());
		// A condition that is already true still runs the looper once for 100 ms, so work posted
		// later would show up in the checks below.
		StartUpFixture.waitFor("a while", () -> true);
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
		assertEquals(0, server.getRequestCount("/station/master/profile"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void onlyTheVeryFirstLaunchIsAFirstStart() {
		chosenBefore(0);
		locationAnswered(false);
		ActivityController<SplashActivity> first = launch();
		started(first.get(), "the main screen");
		// isFirstStart is true during the very first launch and false on the second, after the
		// first screen was destroyed.
		assertTrue(StationLoaderHelper.isFirstStart(app()));
		first.pause().stop().destroy();
		// as the main screen leaves it when it closes
		MainActivity.mainActivityRunning = false;

		ActivityController<SplashActivity> second = launch();
		started(second.get(), "the main screen again");
		assertFalse(StationLoaderHelper.isFirstStart(app()));
	}

	private void newerVersionOffered() throws IOException {
		server.stop();
		// serverWithProfile asserts the 1.0 text exists before replacing it, so a changed data
		// file fails loudly instead of offering no update.
		server = StartUpFixture.serverWithProfile(folder.newFolder(), "\"app_version\": \"1.0\"", "\"app_version\": \"9.1\"");
	}

	private static AlertDialog waitForDialog() {
		// Both checks are needed because the latest dialog can be one that has already been
		// dismissed.
		waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String text(SplashActivity activity, int id) {
		// Reads a TextView's current text as a plain String for comparison.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
