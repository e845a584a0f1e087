/*
 * Tests, under Robolectric, four actions on the main screen's menu: the weather page, the share
 * panel, the voice message recorder and the opt-out page. Each test starts with the device set up,
 * the station loaded and MainActivity running, then taps a menu entry. On the normal path it takes
 * the launched intent, builds the target activity from it and checks the title and the URL its web
 * view loaded. On the refused path it checks the dialog text and that nothing was launched. The
 * two recorder tests share the cache file from recording(), which speak() fills with bytes in
 * place of the microphone.
 */
package com.mirabex.tunekast3.activities;

import static com.mirabex.tunekast3.activities.StationFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.ApplicationModuleFactory;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.utils.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Properties;


/**
 * The weather page (J44), sharing (J45), the voice message (J46) and the Nielsen opt-out page
 * (J47), each from the main screen's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherShareRecordTest extends StationFixture {

	/**
	 * Controller of the running main screen; tests always read the live activity through
	 * main.get().
	 */
	private ActivityController<MainActivity> main;

	@Before
	public void setUp() {
		// Order matters: the device and station come before startMain, and later asserts read the
		// station profile back from main.get().
		device();
		loadStation();
		main = startMain();
	}

	// ---- jobs

	@Test
	public void weatherOpensThePageForWhereTheUserIs() {
		// A fixed position, so the page URL carries LAT and LON; the asserts below compare against
		// String.valueOf, so the number format must match exactly.
		gpsFix();
		tapMenu("Weather");

		Intent open = started();
		assertEquals(WeatherActivity.class.getName(), open.getComponent().getClassName());
		// The path and the two query values are checked separately, so the order of the query
		// parameters in content_url does not matter.
		Uri url = Uri.parse(open.getStringExtra("content_url"));
		assertEquals(String.valueOf(LAT), url.getQueryParameter("lat"));
		assertEquals(String.valueOf(LON), url.getQueryParameter("lon"));
		assertEquals("/weather/page", url.getPath());

		// The page is built from the same intent, which checks its side too: the title is the menu
		// item's next-screen title and the web view loaded exactly that URL.
		WeatherActivity page = Robolectric.buildActivity(WeatherActivity.class, open).setup().get();
		assertEquals(menuItem("Weather").getNextScreenTitle(), text(page, R.id.header_title_textview));
		assertEquals(url.toString(), shadowOf(webView(page)).getLastLoadedUrl());
	}

	@Test
	public void shareOffersMailWithTheStationAndCancelClosesThePanel() {
		StationProfile profile = main.get().getStationProfile();
		tapMenu("Share");
		// The share panel is not started as an activity; it is embedded in the main screen under
		// the local activity id "5", so nothing is launched until Email is tapped.
		Activity panel = embedded(main.get(), "5");
		assertTrue(String.valueOf(panel), panel instanceof ShareCodeActivity);
		// isShown stays false until the panel is in view, so the test waits before clicking.
		waitFor("the panel slides in", () -> panel.findViewById(R.id.Email).isShown());

		panel.findViewById(R.id.Email).performClick();
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real send intent in EXTRA_INTENT; its text is the share message
		// formatted with the station's display name and its sharing URL.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals(app().getString(R.string.email_share_content_message, profile.getDisplayStationName(),
				profile.getAppSharingUrl()), mail.getStringExtra(Intent.EXTRA_TEXT));
		// After sharing, the panel leaves the local activity manager, so getActivity("5") returns
		// null.
		waitFor("the panel closes after sharing", () -> main.get().getLocalActivityManager().getActivity("5") == null);

		tapMenu("Share");
		// A fresh embedded activity, because the first panel was closed.
		Activity again = embedded(main.get(), "5");
		waitFor("the panel slides in", () -> again.findViewById(R.id.Cancel).isShown());
		again.findViewById(R.id.Cancel).performClick();
		waitFor("cancel closes it", () -> main.get().getLocalActivityManager().getActivity("5") == null);
		nothingStarted();
		// Cancel launches nothing and leaves main_empty_layout with no children, so the panel's
		// view is gone too.
		assertEquals(0, ((ViewGroup) main.get().findViewById(R.id.main_empty_layout)).getChildCount());
	}

	@Test
	public void recordMessageRecordsPlaysBackAndUploadsToTheStation() throws IOException {
		// The microphone feature must be set before the tap; without it the menu shows a dialog
		// instead (see the test further down).
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
		StationProfile profile = main.get().getStationProfile();
		tapMenu("Record message");
		Intent open = started();
		assertEquals(AudioRecorderActivity.class.getName(), open.getComponent().getClassName());

		AudioRecorderActivity recorder = Robolectric.buildActivity(AudioRecorderActivity.class, open).setup().get();
		// the station's limit
		assertEquals(profile.getAudioMessageDuration(), ((android.widget.SeekBar) recorder.findViewById(R.id.recorder_seekbar)).getMax());
		assertEquals(String.format("%d:%02d", profile.getAudioMessageDuration() / 60, profile.getAudioMessageDuration() % 60),
				text(recorder, R.id.recorder_end_time_textview));
		// Upload stays disabled until something has been recorded.
		assertFalse(recorder.findViewById(R.id.recording_upload_button).isEnabled());

		// The first click starts recording (the button is selected) and the second click stops it;
		// in between, speak writes 4096 zero bytes into the recorder's file.
		recorder.findViewById(R.id.recording_record_button).performClick();
		assertTrue(recorder.findViewById(R.id.recording_record_button).isSelected());
		speak(new byte[4096]);
		recorder.findViewById(R.id.recording_record_button).performClick();
		assertTrue(recorder.findViewById(R.id.recording_upload_button).isEnabled());

		recorder.findViewById(R.id.recording_play_button).performClick();
		assertTrue(recorder.findViewById(R.id.recording_play_button).isSelected());
		// Playback must open the recording's path; the last entry of the fixture's opened list is
		// the most recent source.
		assertEquals(recording().getAbsolutePath(), opened.get(opened.size() - 1));
		waitFor("the playback ends", () -> !recorder.findViewById(R.id.recording_play_button).isSelected());

		// The server is shared, so the count is read first and the assert checks only that this
		// click added one upload.
		int uploads = server.getRequestCount("/recording");
		recorder.findViewById(R.id.recording_upload_button).performClick();
		// A successful upload finishes the recorder and shows the success toast.
		waitFor("the upload", () -> recorder.isFinishing());
		assertEquals(uploads + 1, server.getRequestCount("/recording"));
		assertEquals(app().getString(R.string.audio_recorder_result_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void nielsenShowsTheOptOutPageWhenTheModuleHasOne() throws Exception {
		// With no module set up yet, the entry shows the no-opt-out dialog and launches nothing.
		tapMenu("Nielsen", "");
		awaitDialog(app().getString(R.string.niekson_no_opt_out_url));
		nothingStarted();

		// a build whose config switches Nielsen on with an opt-out page, as Application starts it
		String optOut = server.getBaseUrl() + "/web/optout";
		// The opt-out URL is written straight into Config's live properties, then the module is
		// added and initialized through the injected factory, so the second tap finds a page to
		// open.
		configProperties().setProperty(NielsenHelper.OPT_OUT_URL_CONFIG_KEY, optOut);
		ApplicationModuleFactory factory = get(ApplicationModuleFactory.class);
		factory.addModule("Nielsen");
		factory.getModule("Nielsen").initialize("app-id", Boolean.FALSE);

		tapMenu("Nielsen", "");
		Intent open = started();
		assertEquals(NielsenSetupActivity.class.getName(), open.getComponent().getClassName());
		NielsenSetupActivity page = Robolectric.buildActivity(NielsenSetupActivity.class, open).setup().get();
		// The page's title and its web view's last URL show that the configured opt-out page was
		// loaded.
		assertEquals(app().getString(R.string.niekson_no_opt_out_title), text(page, R.id.header_title_textview));
		assertEquals(optOut, shadowOf(webView(page)).getLastLoadedUrl());
	}

	// ---- rules

	@Test
	public void weatherAsksForConsentFirstAndThenOpensThePage() {
		gpsFix();
		// With no stored gps_enabled value, the menu asks for consent before opening anything.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().remove("gps_enabled").commit();
		tapMenu("Weather");
		awaitDialog(app().getString(R.string.use_your_current_location_message));
		nothingStarted();
		AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();

		// "OK" is the negative button
		consent.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the queued main-thread work from the click; the consent is then stored as
		// gps_enabled = true and the weather page is launched.
		idle();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("gps_enabled", false));
		assertEquals(WeatherActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void weatherWithoutAFixOrWithLocationOffOpensNoPage() {
		// The consent is already given, but there is no gpsFix here, so there is no position and
		// the problem dialog appears.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("gps_enabled", true).commit();
		tapMenu("Weather");
		awaitDialog(app().getString(R.string.gps_get_location_problems));
		nothingStarted();

		LocationManager locationManager = app().getSystemService(LocationManager.class);
		// With both providers off, a different dialog appears; its positive button opens the
		// system location settings.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		tapMenu("Weather");
		awaitDialog(app().getString(R.string.gps_disabled_all_providers));
		AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
		settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started().getAction());
	}

	@Test
	public void recordMessageNeedsAMicrophoneAndAFailedUploadKeepsTheRecording() throws IOException {
		// The microphone feature has not been set yet, so the entry refuses with a dialog.
		tapMenu("Record message");
		awaitDialog(app().getString(R.string.microphone_device_not_supperted));
		nothingStarted();

		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
		tapMenu("Record message");
		AudioRecorderActivity recorder = Robolectric.buildActivity(AudioRecorderActivity.class, started())
				.setup().get();
		recorder.findViewById(R.id.recording_record_button).performClick();
		// the microphone gave nothing: the server refuses the empty message
		speak(new byte[0]);
		recorder.findViewById(R.id.recording_record_button).performClick();
		// While the upload runs the button is disabled; after the refusal it is enabled again, the
		// fail toast shows, the recorder stays open and play still works, so the recording is
		// kept.
		recorder.findViewById(R.id.recording_upload_button).performClick();
		assertFalse(recorder.findViewById(R.id.recording_upload_button).isEnabled());

		waitFor("the refusal", () -> recorder.findViewById(R.id.recording_upload_button).isEnabled()
				&& app().getString(R.string.audio_recorder_result_fail).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(recorder.isFinishing());
		assertTrue(recorder.findViewById(R.id.recording_play_button).isEnabled());
	}

	// ---- helpers

	private static File recording() {
		// The cache file that speak writes and that playback is expected to open; the name must
		// match the recorder's own file.
		return new File(app().getCacheDir(), "voice_message.m4a");
	}

	/** What the microphone would have written into the recorder's file. */
	private static void speak(byte[] sound) throws IOException {
		// Replaces the whole file; an empty array leaves a zero-length file.
		FileOutputStream out = new FileOutputStream(recording());
		try {
			out.write(sound);
		} finally {
			out.close();
		}
	}

	private static WebView webView(Activity page) {
		// The page's WebView is the first child of webview_container; shadowOf on it gives the
		// last loaded URL.
		return (WebView) ((ViewGroup) page.findViewById(R.id.webview_container)).getChildAt(0);
	}

	private static Properties configProperties() throws ReflectiveOperationException {
		// Reads Config's private "properties" field on the injected instance through reflection.
		// The returned object is the live one, so setProperty changes what Config reads
		// afterwards. Renaming the field makes getDeclaredField throw NoSuchFieldException.
		Field field = Config.class.getDeclaredField("properties");
		field.setAccessible(true);
		return (Properties) field.get(get(Config.class));
	}
}
