/*
 * Checks that StorageDAO stores station profiles so that a second StorageDAO, built on the same
 * application, reads them back. It covers two kinds of slot: one keyed by class and one keyed by a
 * named temp key. It also checks that storing null empties a single slot, that the injector always
 * returns the same StorageDAO, and that hasEmptyRestore treats a Playlist without cells as empty.
 * The profiles are built by parsing small JSON strings with StationProfileParser.
 */
package com.mirabex.tunekast3.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.Playlist;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.parsers.PlaylistParser;
import com.mirabex.tunekast3.parsers.StationProfileParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

/**
 * StorageDAO keeps the station profiles across a restart of the process: under the class key (read
 * with Boolean.FALSE, as the main screen and the audio controller do) and under the temp keys the
 * station loader uses.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageDAOTest {

	/**
	 * Each test gets Robolectric's fresh application, so slots stored in one test do not reach the
	 * next.
	 */
	private final Application application = RuntimeEnvironment.getApplication();

	/**
	 * The id is written as a JSON string, and the stream URL embeds it. For example, id 102 gives
	 * .../audio/stream_102.wav, which the test later reads back.
	 */
	private static StationProfile profile(int id, String name) {
		return new StationProfileParser().parse("{\"station_id\":\"" + id + "\",\"display_station_name\":\"" + name
				+ "\",\"stream_urls\":[\"http://127.0.0.1:8765/audio/stream_" + id + ".wav\"]}");
	}

	@Test
	public void stationProfilesSurviveARestartUnderTheirKeys() {
		StorageDAO storage = RoboGuice.getBaseApplicationInjector(application).getInstance(StorageDAO.class);
		String stationKey = "StationProfile_102";
		// backupData keys the slot by class, and backupDataToTemp keys it by the given string.
		storage.backupData(StationProfile.class, profile(102, "Sample Jazz 88.3"));
		storage.backupDataToTemp(StationLoaderHelper.MASTER_PROFILE_KEY, profile(100, "Sample Radio"));
		storage.backupDataToTemp(stationKey, profile(102, "Sample Jazz 88.3"));

		// a new process: a new StorageDAO on the same files
		StorageDAO restarted = new StorageDAO(application);
		StationProfile current = (StationProfile) restarted.restoreDataWithParam(StationProfile.class, Boolean.FALSE);
		assertEquals(102, current.getStationId());
		assertEquals("http://127.0.0.1:8765/audio/stream_102.wav", current.getStreamUrls().get(0));
		// Boolean.FALSE: reading keeps the data for the next reader
		assertEquals(102, ((StationProfile) restarted.restoreData(StationProfile.class)).getStationId());

		StationProfile master = (StationProfile) restarted.restoreDataFromTempWithParam(StationProfile.class,
				StationLoaderHelper.MASTER_PROFILE_KEY, Boolean.FALSE);
		assertEquals("Sample Radio", master.getDisplayStationName());
		assertEquals(102, ((StationProfile) restarted.restoreDataFromTempWithParam(StationProfile.class, stationKey,
				Boolean.FALSE)).getStationId());
		// a key holding another class, or none, gives null
		assertNull(restarted.restoreDataFromTempWithParam(MultistationMaster.class, stationKey, Boolean.FALSE));
		assertNull(restarted.restoreDataFromTempWithParam(StationProfile.class, "StationProfile_999", Boolean.FALSE));

		// storing null clears a slot (StationLoaderHelper.clearStatinProfilesCache)
		restarted.backupDataToTemp(StationLoaderHelper.MASTER_PROFILE_KEY, null);
		restarted.backupData(StationProfile.class, null);
		assertNull(restarted.restoreDataFromTempWithParam(StationProfile.class, StationLoaderHelper.MASTER_PROFILE_KEY,
				Boolean.FALSE));
		assertNull(restarted.restoreDataWithParam(StationProfile.class, Boolean.FALSE));
		assertEquals(102, ((StationProfile) restarted.restoreDataFromTempWithParam(StationProfile.class, stationKey,
				Boolean.FALSE)).getStationId());
	}

	@Test
	public void aScreenRestoresOnlyAPageThatLoaded() {
		StorageDAO storage = RoboGuice.getBaseApplicationInjector(application).getInstance(StorageDAO.class);
		// The injector is expected to return the same StorageDAO every time.
		assertSame(storage, RoboGuice.getBaseApplicationInjector(application).getInstance(StorageDAO.class));
		// With nothing stored yet in this test's application, the Playlist slot counts as empty.
		assertTrue(storage.hasEmptyRestore(Playlist.class));

		// A playlist that parses with no items still counts as an empty restore.
		storage.backupData(Playlist.class, new PlaylistParser().parse("{\"page_title\":\"no items\"}"));
		assertTrue(storage.hasEmptyRestore(Playlist.class));

		storage.backupData(Playlist.class, new PlaylistParser().parse("{\"items\":[{},{},{}]}"));
		assertFalse(storage.hasEmptyRestore(Playlist.class));
		// Three item objects come back as a single playlist cell, so cells do not map one to one
		// onto items.
		assertEquals(1, ((Playlist) storage.restoreData(Playlist.class)).getPlaylistCells().size());
	}
}
