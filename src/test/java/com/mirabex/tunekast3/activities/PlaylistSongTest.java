/*
 * Robolectric tests for the playlist screen and the song details screen, opened with the intent
 * extras the menu and the playlist send. Each test opens a screen, waits for it to fill, then
 * compares what is shown with the JSON that json() returns for the same URL, so expected values
 * follow the served data rather than fixed strings. The shared server field and helpers such as
 * open, waitFor and started come from ContentScreens. Request counts are read as differences from
 * a value taken at the start of a test.
 */
package com.mirabex.tunekast3.activities;

import static com.mirabex.tunekast3.activities.ContentScreens.BASE;
import static com.mirabex.tunekast3.activities.ContentScreens.app;
import static com.mirabex.tunekast3.activities.ContentScreens.json;
import static com.mirabex.tunekast3.activities.ContentScreens.loadStation;
import static com.mirabex.tunekast3.activities.ContentScreens.open;
import static com.mirabex.tunekast3.activities.ContentScreens.phone;
import static com.mirabex.tunekast3.activities.ContentScreens.scrollToEnd;
import static com.mirabex.tunekast3.activities.ContentScreens.started;
import static com.mirabex.tunekast3.activities.ContentScreens.text;
import static com.mirabex.tunekast3.activities.ContentScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.Playlist;
import com.mirabex.tunekast3.utils.StorageDAO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import roboguice.RoboGuice;

/**
 * J28 recently/most played and J29 song details, opened as the menu and the playlist open them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistSongTest extends ContentScreens {

	/**
	 * Playlist URL of station 101, shared by the paging, song details and stored-copy tests.
	 */
	private static final String PLAYLIST = BASE + "/station/101/playlist";

	@BeforeClass
	public static void fixTheClock() {
		// a fixed clock keeps the server's "recently played" the same for the screen and the test
		server.setNow(1700000000000L);
	}

	/** What MenuBroadcastReceiver puts for "Playlist". */
	private static Intent playlistIntent(String url) {
		// The title extra stays "Recently Played" whatever URL is passed, so the most-played test
		// below still expects that header, which shows the header is taken from the extra and not
		// from the URL.
		return new Intent().putExtra("nxt_scrn_url", url).putExtra("nxt_scrn_title", "Recently Played")
				.putExtra("station_name", "Sample Rock 101.1");
	}

	@Test
	public void recentlyPlayedShowsThreeSongsARowPagesToTheEndAndOpensASong() throws Exception {
		// Taken before the screen opens, so requests from earlier tests on the same path do not
		// change the paging count checked below.
		int before = server.getRequestCount("/station/101/playlist");
		PlaylistActivity activity = open(PlaylistActivity.class, playlistIntent(PLAYLIST));
		ListView list = activity.findViewById(R.id.playlist_listview);
		waitFor("the first page", () -> list.getAdapter() != null && list.getChildCount() > 0);
		assertEquals("Recently Played", text(activity, R.id.playlist_header_title_textview));
		// The screen puts "on " before the station_name extra.
		assertEquals("on Sample Rock 101.1", text(activity, R.id.playlist_header_title_textview2));

		JSONObject page = json(PLAYLIST);
		JSONArray songs = page.getJSONArray("items");
		// Each row holds three songs side by side: cell one shows song 0's line1, cell two song
		// 1's line2 and cell three song 2's line3, so one row checks three cells and three fields.
		View row = list.getChildAt(0);
		assertEquals(songs.getJSONObject(0).getString("line1"), text(row, R.id.cell1_first_line_textview));
		assertEquals(songs.getJSONObject(1).getString("line2"), text(row, R.id.cell2_second_line_textview));
		assertEquals(songs.getJSONObject(2).getString("line3"), text(row, R.id.cell3_third_line_textview));

		// Tapping the middle cell must open song 1's details, not those of the row's first song.
		row.findViewById(R.id.cell_layout2).performClick();
		Intent song = started(SongInfoActivity.class);
		assertEquals(songs.getJSONObject(1).getString("nxt_scrn_url"), song.getStringExtra("nxt_scrn_url"));

		// 30 songs in pages of 6: scrolling down asks each page once, and the paging row goes
		scrollToEnd(list, 10);
		assertEquals(5, server.getRequestCount("/station/101/playlist") - before - 1);
		// Follows nxt_lst_url from page to page until it is empty, which marks the last page.
		while (page.getString("nxt_lst_url").length() > 0) {
			page = json(page.getString("nxt_lst_url"));
		}
		JSONArray lastSongs = page.getJSONArray("items");
		// Thirty songs fill ten rows of three exactly, so the last song sits in the third cell of
		// the last child; a paging row still at the end would make this fail.
		assertEquals(lastSongs.getJSONObject(lastSongs.length() - 1).getString("line1"),
				text(list.getChildAt(list.getChildCount() - 1), R.id.cell3_first_line_textview));
	}

	@Test
	public void songDetailsPlayAndStopTheSampleAndOpenTheVideoAndTheShop() throws Exception {
		loadStation(101);
		List<String> opened = phone();
		String url = json(PLAYLIST).getJSONArray("items").getJSONObject(0).getString("nxt_scrn_url");
		JSONObject song = json(url);

		SongInfoActivity activity = open(SongInfoActivity.class, new Intent().putExtra("nxt_scrn_url", url));
		waitFor("the song", () -> activity.findViewById(R.id.song_info_layout).getVisibility() == View.VISIBLE);
		assertEquals(song.getString("line2"), text(activity, R.id.header_title_textview));
		assertEquals(song.getString("line1"), text(activity, R.id.song_title_textview));
		assertEquals(song.getString("line2"), text(activity, R.id.song_textview));
		assertEquals(song.getString("line4"), text(activity, R.id.artist_textview));
		// the album's tracks follow the track-list title, numbered from 1
		LinearLayout layout = activity.findViewById(R.id.song_info_layout);
		int title = layout.indexOfChild(activity.findViewById(R.id.album_songs_title_textview));
		JSONObject tracks = song.getJSONObject("album_song").getJSONObject("items");
		// Track rows must be the last children of the layout: with the title at index 5 and three
		// tracks, the layout must have 9 children.
		assertEquals(title + 1 + tracks.length(), layout.getChildCount());
		// Track keys are the strings "1", "2" and so on, and each row shows its key, a dot and the
		// track name.
		assertEquals("1. " + tracks.getString("1"), ((TextView) layout.getChildAt(title + 1)).getText().toString());

		View sample = activity.findViewById(R.id.audiosample_button);
		sample.performClick();
		waitFor("the sample plays", () -> text(activity, R.id.audiosample_button)
				.equals(activity.getString(R.string.audio_sample_button_playing_text)));
		// opened is read after the click, so the sample must be its last entry whatever came
		// before.
		assertEquals(song.getString("audio_url"), opened.get(opened.size() - 1));
		sample.performClick();
		waitFor("the sample stops", () -> text(activity, R.id.audiosample_button)
				.equals(activity.getString(R.string.audio_sample_button)));

		activity.findViewById(R.id.videosample_button).performClick();
		Intent video = started(VideoActivity.class);
		assertEquals(song.getString("video_url"), video.getStringExtra("uri"));
		assertTrue(video.getBooleanExtra("finish_on_completion", false));

		activity.findViewById(R.id.buy_button).performClick();
		Intent shop = ContentScreens.nextStarted();
		assertEquals(Intent.ACTION_VIEW, shop.getAction());
		assertEquals(song.getString("merc_song_url"), shop.getDataString());
	}

	@Test
	public void bothScreensComeBackFromTheirStoredCopyAfterProcessDeath() throws Exception {
		ActivityController<PlaylistActivity> playlist = Robolectric.buildActivity(PlaylistActivity.class,
				playlistIntent(BASE + "/station/101/most_played").setClass(app(), PlaylistActivity.class)).setup();
		waitFor("the playlist", () -> ((ListView) playlist.get().findViewById(R.id.playlist_listview)).getAdapter() != null);
		// recreate replaces the activity with a new one built from its saved state, and the header
		// and first row must come back from that state and the stored copy.
		playlist.recreate();
		ListView list = playlist.get().findViewById(R.id.playlist_listview);
		assertEquals("Recently Played", text(playlist.get(), R.id.playlist_header_title_textview));
		assertEquals("on Sample Rock 101.1", text(playlist.get(), R.id.playlist_header_title_textview2));
		waitFor("the playlist again", () -> list.getAdapter() != null && list.getChildCount() > 0);
		String first = json(BASE + "/station/101/most_played").getJSONArray("items").getJSONObject(0).getString("line1");
		assertEquals(first, text(list.getChildAt(0), R.id.cell1_first_line_textview));

		loadStation(101);
		String url = BASE + "/station/101/song/s02";
		ActivityController<SongInfoActivity> song = Robolectric.buildActivity(SongInfoActivity.class,
				new Intent(app(), SongInfoActivity.class).putExtra("nxt_scrn_url", url)).setup();
		waitFor("the song", () -> song.get().findViewById(R.id.song_info_layout).getVisibility() == View.VISIBLE);
		song.recreate();
		waitFor("the song again", () -> song.get().findViewById(R.id.song_info_layout).getVisibility() == View.VISIBLE);
		assertEquals(json(url).getString("line2"), text(song.get(), R.id.header_title_textview));

		// a screen whose stored copy is gone closes instead of showing nothing
		RoboGuice.getInjector(app()).getInstance(StorageDAO.class).backupData(Playlist.class, null);
		ActivityController<PlaylistActivity> gone = Robolectric.buildActivity(PlaylistActivity.class,
				playlistIntent(PLAYLIST).setClass(app(), PlaylistActivity.class));
		// A non-null Bundle makes onCreate take the restore path instead of a fresh load; with no
		// stored copy the screen must finish.
		gone.create(new Bundle());
		assertTrue(gone.get().isFinishing());
	}

	@Test
	public void aFailedLoadShowsTheConnectionErrorAndLeavesTheSongButtonsOff() throws Exception {
		// Station 999 is a URL this test expects to fail, ending in the connection error toast.
		open(PlaylistActivity.class, playlistIntent(BASE + "/station/999/playlist"));
		waitFor("the error", () -> app().getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));

		loadStation(101);
		SongInfoActivity song = open(SongInfoActivity.class,
				new Intent().putExtra("nxt_scrn_url", BASE + "/station/101/song/nosuch"));
		waitFor("the request", () -> server.getRequestCount("/station/101/song/nosuch") == 1);
		// Gives the failed song answer time to be handled, so the checks below can't pass only
		// because nothing has happened yet.
		ContentScreens.runFor(300);
		assertEquals(View.GONE, song.findViewById(R.id.song_info_layout).getVisibility());
		assertFalse(song.findViewById(R.id.audiosample_button).isEnabled());
		assertFalse(song.findViewById(R.id.videosample_button).isEnabled());
		assertFalse(song.findViewById(R.id.buy_button).isEnabled());
	}
}
