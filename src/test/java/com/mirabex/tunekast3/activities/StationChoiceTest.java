/*
 * Runs the splash, the station picker (MultistationActivity), the city or genre station list
 * (SelectStationActivity) and the main screen under Robolectric. Each test talks to a
 * StationServer that is started fresh before it and stopped after it. Each test opens a screen
 * with the intent the previous screen started and hands results back through returnResult. It then
 * polls the main looper with waitFor until rows, dialogs or a finishing screen appear. Most tests
 * end by checking the call sign of the station left in storage.
 */
package com.mirabex.tunekast3.activities;

import static com.mirabex.tunekast3.activities.StartUpFixture.app;
import static com.mirabex.tunekast3.activities.StartUpFixture.chosenBefore;
import static com.mirabex.tunekast3.activities.StartUpFixture.click;
import static com.mirabex.tunekast3.activities.StartUpFixture.launch;
import static com.mirabex.tunekast3.activities.StartUpFixture.locationAnswered;
import static com.mirabex.tunekast3.activities.StartUpFixture.open;
import static com.mirabex.tunekast3.activities.StartUpFixture.pick;
import static com.mirabex.tunekast3.activities.StartUpFixture.returnResult;
import static com.mirabex.tunekast3.activities.StartUpFixture.row;
import static com.mirabex.tunekast3.activities.StartUpFixture.rows;
import static com.mirabex.tunekast3.activities.StartUpFixture.started;
import static com.mirabex.tunekast3.activities.StartUpFixture.storedStation;
import static com.mirabex.tunekast3.activities.StartUpFixture.texts;
import static com.mirabex.tunekast3.activities.StartUpFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.MenuController;
import com.mirabex.tunekast3.verticalui.VerticalViewPlaylistCell;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.Arrays;

import stubserver.StationServer;

/**
 * J6-J10: choosing a station of the group on the first start, by genre, city or nearness, and
 * switching to another station from the menu or from a cell of the main screen's list.
 */
@RunWith(RobolectricTestRunner.class)
public class StationChoiceTest {

	/**
	 * JUnit makes a fresh directory for each test and deletes it afterwards. Only the flat-menu
	 * test uses it, for the files of the server it builds.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The flat-menu test replaces this field, so tearDown stops whichever server the field holds
	 * at the end.
	 */
	private StationServer server;

	@Before
	public void setUp() throws IOException {
		StartUpFixture.reset();
		server = new StationServer();
		// The server is started anew for every test, so the counts from getRequestCount cover only
		// the requests of the current test.
		server.start(StationServer.DEFAULT_PORT);
	}

	@After
	public void tearDown() {
		// This stops the current server instance, including the replacement built in
		// groupWithoutTheFullMenuListsItsStationsFlat.
		server.stop();
	}

	// ---- jobs

	/** J6 */
	@Test
	public void firstStartOfTheGroupOpensThePickerAndTheChosenStationOpensTheMainScreen() {
		locationAnswered(false);
		ActivityController<SplashActivity> splash = launch();
		// The splash starts the picker for a result. Request code 200 with is_first true is what
		// the first start gives; J9 expects 300 and is_first false when the picker comes from the
		// menu.
		IntentForResult picker = started(splash.get(), "the picker");
		assertEquals(MultistationActivity.class.getName(), picker.intent.getComponent().getClassName());
		assertEquals(200, picker.requestCode);
		assertTrue(picker.intent.getBooleanExtra("is_first", false));
		// getString returns the empty default when the splash never wrote the key, and then the
		// check fails. The stored value is used as the failure message.
		String masterLogo = PreferenceManager.getDefaultSharedPreferences(app()).getString("MASTER_STATION_ICON_URL", "");
		assertTrue(masterLogo, masterLogo.contains("logo_100"));

		ActivityController<MultistationActivity> multistation = open(MultistationActivity.class, picker.intent);
		// With is_first true the picker hides its "now" button. J7 opens the station list with
		// is_first false, and there the list's own "now" button is expected to be VISIBLE.
		assertEquals(View.GONE, multistation.get().findViewById(R.id.multistation_now).getVisibility());
		// pick taps the genre row and then the station row, and returns what the picker started
		// next, which is expected to be the main screen.
		IntentForResult main = pick(multistation, "Jazz", "Sample Jazz 88.3");
		assertEquals(MainActivity.class.getName(), main.intent.getComponent().getClassName());
		assertTrue(multistation.get().isFinishing());
		assertEquals("KJZZ", storedStation().getCallSign());

		// any result of the picker closes the splash
		shadowOf(splash.get()).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
		assertTrue(splash.get().isFinishing());
	}

	/** J7 */
	@Test
	public void pickerListsGenresAndCitiesAndLoadsAStationOfTheCity() {
		chosenBefore(0);
		ActivityController<MultistationActivity> multistation = openPicker();
		ListView list = (ListView) multistation.get().findViewById(R.id.multistation_listview);
		// rows is compared as a whole list, so a missing genre, an extra genre or a different
		// order keeps waitFor polling.
		waitFor("the genres", () -> rows(list).equals(Arrays.asList("Jazz", "News", "Rock")));
		// The city button refills the same ListView, so the genre rows are expected to be replaced
		// by the city names.
		multistation.get().findViewById(R.id.multistation_button_city).performClick();
		waitFor("the cities", () -> rows(list).equals(Arrays.asList("Chicago", "Peoria", "Springfield")));

		row(list, "Peoria").performClick();
		// A city row starts SelectStationActivity for a result, with request 100, the city in
		// "name" and is_first false.
		IntentForResult select = started(multistation.get(), "the stations of the city");
		assertEquals(100, select.requestCode);
		assertEquals("Peoria", select.intent.getStringExtra("name"));
		assertFalse(select.intent.getBooleanExtra("is_first", true));
		ActivityController<SelectStationActivity> stations = open(SelectStationActivity.class, select.intent);
		assertEquals("Peoria", ((TextView) stations.get().findViewById(R.id.select_station_label)).getText().toString());
		assertEquals(View.VISIBLE, stations.get().findViewById(R.id.select_station_now).getVisibility());
		ListView stationList = (ListView) stations.get().findViewById(R.id.select_station_list);
		// Each station row reads as "station | city, genre".
		waitFor("the station", () -> rows(stationList).equals(Arrays.asList("Sample Jazz 88.3 | Peoria, Jazz")));
		ImageView logo = (ImageView) stationList.getChildAt(0).findViewById(R.id.select_station_item_icon);
		// The logo arrives after the row is shown, so the test waits for a drawable rather than
		// checking it at once.
		waitFor("the logo", () -> logo.getDrawable() != null);

		row(stationList, "Sample Jazz 88.3").performClick();
		assertTrue(stations.get().isFinishing());
		// A station pick finishes the list with result code 102 and the action "select". The
		// picker takes that pair as the order to load the station.
		assertEquals(102, shadowOf(stations.get()).getResultCode());
		assertEquals("select", shadowOf(stations.get()).getResultIntent().getAction());
		// returnResult delivers the finished list's result to the picker under the select request.
		// This is what starts the load.
		returnResult(multistation, select, stations.get());
		// While loading, the picker shows a ProgressDialog whose text names the picked station.
		waitFor("the loading message", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(texts(loading.getWindow().getDecorView()).contains("Sample Jazz 88.3"));

		waitFor("the picker to close", () -> multistation.get().isFinishing());
		// After the load the picker finishes with 600, the same code J9 hands back to the main
		// screen.
		assertEquals(600, shadowOf(multistation.get()).getResultCode());
		assertEquals("KJZZ", storedStation().getCallSign());
	}

	/** J8 */
	@Test
	public void nearbyTabListsTheClosestStationsFirstAndATapLoadsOne() {
		chosenBefore(0);
		locationAnswered(true);
		// The expected order of the nearby rows is Chicago, Peoria, Springfield, closest first as
		// seen from this fix.
		fixAt(41.88, -87.63);
		ActivityController<MultistationActivity> multistation = openPicker();
		ListView list = (ListView) multistation.get().findViewById(R.id.multistation_listview);
		// Waiting for the three genre rows first means the genre load has finished before the tab
		// changes.
		waitFor("the genres", () -> list.getChildCount() == 3);

		multistation.get().findViewById(R.id.multistation_button_near).performClick();
		waitFor("the nearby stations", () -> rows(list).equals(Arrays.asList("Sample News 1030 | Chicago, News",
				"Sample Jazz 88.3 | Peoria, Jazz", "Sample Rock 101.1 | Springfield, Rock")));
		row(list, "Sample News 1030").performClick();
		waitFor("the picker to close", () -> multistation.get().isFinishing());
		assertEquals(600, shadowOf(multistation.get()).getResultCode());
		assertEquals("KNWS", storedStation().getCallSign());
	}

	/** J9 */
	@Test
	public void stationsMenuItemSwitchesTheMainScreenToThePickedStation() {
		ActivityController<MainActivity> main = mainScreen();
		// This is the broadcast MenuController sends for the "Stations" item. The empty URL and
		// view type are not needed on this path.
		Intent menu = new Intent(MenuController.ACTION_MENU_ITEM_CLICKED);
		menu.putExtra(MenuController.EXTRAS_MENU_ITEM, "Stations");
		menu.putExtra("nxt_scrn_url", "");
		menu.putExtra("nxt_scrn_title", "Stations");
		menu.putExtra("view_type", "");
		app().sendBroadcast(menu);
		// The main screen starts the picker with request 300 and is_first false.
		IntentForResult picker = started(main.get(), "the picker");
		assertEquals(300, picker.requestCode);
		assertFalse(picker.intent.getBooleanExtra("is_first", true));

		ActivityController<MultistationActivity> multistation = open(MultistationActivity.class, picker.intent);
		pick(multistation, "News", "Sample News 1030");
		assertEquals(600, shadowOf(multistation.get()).getResultCode());
		// A 600 result under request 300 makes the main screen start MainActivity again and finish
		// itself.
		returnResult(main, picker, multistation.get());
		IntentForResult restarted = started(main.get(), "the main screen again");
		assertEquals(MainActivity.class.getName(), restarted.intent.getComponent().getClassName());
		assertTrue(main.get().isFinishing());
		assertEquals("KNWS", storedStation().getCallSign());
		// The test closes the main screen it opened by driving it through pause, stop and destroy.
		main.pause().stop().destroy();
	}

	/** J10 */
	@Test
	public void aStationCellOfTheListSwitchesTheMainScreenToThatStation() {
		ActivityController<MainActivity> main = mainScreen();
		ListView list = (ListView) main.get().findViewById(R.id.verticalList);
		// A one-element array lets the lambda hand back the found cell, because a lambda can only
		// capture effectively final locals.
		final View[] cell = new View[1];
		// stationCell returns null while the cell is not laid out yet, and waitFor then runs the
		// looper and asks again.
		waitFor("the station cell", () -> (cell[0] = stationCell(list, "Sample Jazz 88.3")) != null);
		cell[0].performClick();

		IntentForResult restarted = started(main.get(), "the main screen again");
		assertEquals(MainActivity.class.getName(), restarted.intent.getComponent().getClassName());
		assertTrue(main.get().isFinishing());
		assertEquals("KJZZ", storedStation().getCallSign());
		main.pause().stop().destroy();
	}

	// ---- rules and error paths

	@Test
	public void backStaysInThePickerAndNowClosesItWithoutLoading() {
		chosenBefore(0);
		ActivityController<MultistationActivity> multistation = openPicker();
		ListView list = (ListView) multistation.get().findViewById(R.id.multistation_listview);
		waitFor("the genres", () -> list.getChildCount() == 3);

		row(list, "Rock").performClick();
		IntentForResult select = started(multistation.get(), "the stations");
		ActivityController<SelectStationActivity> stations = open(SelectStationActivity.class, select.intent);
		// "back" on the station list returns the action "back". The picker stays open on it.
		stations.get().findViewById(R.id.select_station_back).performClick();
		assertEquals("back", shadowOf(stations.get()).getResultIntent().getAction());
		returnResult(multistation, select, stations.get());
		assertFalse(multistation.get().isFinishing());

		row(list, "Rock").performClick();
		select = started(multistation.get(), "the stations again");
		stations = open(SelectStationActivity.class, select.intent);
		// "now" returns the action "now". The picker then closes with RESULT_CANCELED and the
		// action "back", without loading.
		stations.get().findViewById(R.id.select_station_now).performClick();
		assertEquals("now", shadowOf(stations.get()).getResultIntent().getAction());
		returnResult(multistation, select, stations.get());
		assertTrue(multistation.get().isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(multistation.get()).getResultCode());
		assertEquals("back", shadowOf(multistation.get()).getResultIntent().getAction());
		// Exactly one profile request for station 101 reached the server in this test, so neither
		// button caused another load.
		assertEquals(1, server.getRequestCount("/station/101/profile"));
	}

	@Test
	public void pickingTheStationPlayedLastClosesThePickerWithoutLoading() {
		chosenBefore(0);
		ActivityController<MultistationActivity> multistation = openPicker();
		ListView list = (ListView) multistation.get().findViewById(R.id.multistation_listview);
		waitFor("the genres", () -> list.getChildCount() == 3);
		row(list, "Rock").performClick();
		IntentForResult select = started(multistation.get(), "the stations");
		ActivityController<SelectStationActivity> stations = open(SelectStationActivity.class, select.intent);
		ListView stationList = (ListView) stations.get().findViewById(R.id.select_station_list);
		waitFor("the station", () -> stationList.getChildCount() == 1);
		// Picking this station is expected to close the picker with "back" and cause no second
		// profile request.
		row(stationList, "Sample Rock 101.1").performClick();
		returnResult(multistation, select, stations.get());

		assertTrue(multistation.get().isFinishing());
		assertEquals("back", shadowOf(multistation.get()).getResultIntent().getAction());
		assertEquals(1, server.getRequestCount("/station/101/profile"));
	}

	@Test
	public void groupWithoutTheFullMenuListsItsStationsFlat() throws IOException {
		// The first server is stopped before the second is built. tearDown stops the second one
		// through the same field.
		server.stop();
		server = StartUpFixture.serverWithProfile(folder.newFolder(), "\"full_multistation_menu\": 1", "\"full_multistation_menu\": 0");
		chosenBefore(0);
		ActivityController<MultistationActivity> multistation = openPicker();
		ListView list = (ListView) multistation.get().findViewById(R.id.multistation_listview);
		// When the switcher container is GONE, the list shows stations directly, in the server's
		// order: Rock, Jazz, News.
		assertEquals(View.GONE, multistation.get().findViewById(R.id.multistation_switcher_container).getVisibility());
		waitFor("the stations", () -> rows(list).equals(Arrays.asList("Sample Rock 101.1 | Springfield, Rock",
				"Sample Jazz 88.3 | Peoria, Jazz", "Sample News 1030 | Chicago, News")));
		row(list, "Sample Jazz 88.3").performClick();
		waitFor("the picker to close", () -> multistation.get().isFinishing());
		assertEquals("KJZZ", storedStation().getCallSign());
	}

	@Test
	public void refusingTheLocationOnTheNearbyTabGoesBackToTheGenres() {
		chosenBefore(0);
		locationAnswered(false);
		ActivityController<MultistationActivity> multistation = openPicker();
		ListView list = (ListView) multistation.get().findViewById(R.id.multistation_listview);
		waitFor("the genres", () -> list.getChildCount() == 3);

		multistation.get().findViewById(R.id.multistation_button_near).performClick();
		// Running the looper lets the location question be shown before the latest dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.use_your_current_location_message), shadowOf(question).getMessage().toString());
		// In this dialog the positive button leads back to the genre list and writes gps_enabled
		// as false. getBoolean defaults to true, so the check fails if nothing was written.
		click(question, DialogInterface.BUTTON_POSITIVE);
		waitFor("the genres again", () -> rows(list).equals(Arrays.asList("Jazz", "News", "Rock")));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("gps_enabled", true));
	}

	// ---- steps

	/** The picker as the main screen opens it (MainActivity.openMultiStations) */
	private static ActivityController<MultistationActivity> openPicker() {
		Intent intent = new Intent();
		intent.setClass(app(), MultistationActivity.class);
		intent.putExtra("is_first", false);
		return open(MultistationActivity.class, intent);
	}

	/** The main screen on the station played last, as the splash opens it */
	private static ActivityController<MainActivity> mainScreen() {
		chosenBefore(0);
		locationAnswered(false);
		ActivityController<SplashActivity> splash = launch();
		IntentForResult main = started(splash.get(), "the main screen");
		// The splash is closed before the main screen is opened from the intent the splash
		// started.
		splash.pause().stop().destroy();
		return open(MainActivity.class, main.intent);
	}

	/**
	 * Only rows that are laid out have child views, so each position is selected in turn and the
	 * looper is run before searching. The search starts again from position 0 on every call. It
	 * returns null when no position shows the cell.
	 */
	private static View stationCell(ListView list, String name) {
		for (int position = 0; position < list.getAdapter().getCount(); position++) {
			list.setSelection(position);
			shadowOf(Looper.getMainLooper()).idle();
			View cell = find(list, name);
			if (cell != null) {
				return cell;
			}
		}
		return null;
	}

	private static View find(View view, String name) {
		// A view counts only if it is a VerticalViewPlaylistCell, is shown, and one of its texts
		// contains the name.
		if (view instanceof VerticalViewPlaylistCell && view.isShown() && texts(view).contains(name)) {
			return view;
		}
		// The search goes depth-first and returns the first match in child order.
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				View found = find(((android.view.ViewGroup) view).getChildAt(i), name);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void fixAt(double lat, double lon) {
		LocationManager locations = (LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE);
		// Both providers are enabled and get the same fix, so the location is the same whichever
		// provider the app reads. Each fix is stamped with the current time.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			shadowOf(locations).setProviderEnabled(provider, true);
			Location fix = new Location(provider);
			fix.setLatitude(lat);
			fix.setLongitude(lon);
			fix.setTime(System.currentTimeMillis());
			shadowOf(locations).simulateLocation(fix);
		}
	}
}
