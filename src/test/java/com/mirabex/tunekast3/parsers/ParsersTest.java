/*
 * Each test builds a JSON (or, for ad sync, XML) string, runs one parser on it and checks the
 * model through its getters, or through field() where the value sits only in a private field.
 * setUp builds a fresh ParserFactory from the Robolectric application's RoboGuice injector before
 * every test, so parsers with injected members get them as in the app; the rest are created with
 * new. The items helper builds arrays of single-key objects. Each test ends with partial, empty or
 * malformed input to show what the parser gives instead of failing.
 */
package com.mirabex.tunekast3.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mirabex.tunekast3.models.AdSyncData;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.Playlist;
import com.mirabex.tunekast3.models.Podcast;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.models.Schedule;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.SongInfo;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

/**
 * Each first-commit parser on a small document of the shape it reads, with the partial and
 * malformed input it handles beside it. Parsers with injected members come from ParserFactory, as
 * the app gets them.
 */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

	/**
	 * Set anew in setUp before each test; only parsers with injected members are taken from it.
	 */
	private ParserFactory parsers;

	@Before
	public void setUp() {
		parsers = RoboGuice.getBaseApplicationInjector(RuntimeEnvironment.getApplication())
				.getInstance(ParserFactory.class);
	}

	/** The models keep some parsed state only in private fields (no caller reads it). */
	private static Object field(Object target, String name) throws Exception {
		// getDeclaredField searches only the object's own class, not its superclasses; a wrong
		// name throws NoSuchFieldException and fails the test.
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	/**
	 * For example items(3, "line1") gives [{"line1":"v0"},{"line1":"v1"},{"line1":"v2"}].
	 */
	private static JSONArray items(int count, String prefix) throws Exception {
		JSONArray items = new JSONArray();
		for (int i = 0; i < count; i++) {
			items.put(new JSONObject().put(prefix, "v" + i));
		}
		return items;
	}

	@Test
	public void navigationControlSplitsAdSlotsAndFallsBackToEnabledImage() throws Exception {
		NavigationControlParser parser = parsers.getParser(NavigationControlParser.class);
		// Three items: a playlist button with only an enabled image, an ad slot marked by its ad
		// ids, and a podcasts button with its own focus image.
		String json = "{\"polling\":30,\"htaskbar\":{\"count\":3,\"display_time\":5,\"items\":["
				+ "{\"name\":\"Playlist\",\"enabled_url\":\"http://h/e.png\",\"enabled_md5\":\"m1\","
				+ "\"nxt_scrn_url\":\"http://h/pl\",\"view_type\":\"playlist\"},"
				+ "{\"name\":\"ad\",\"ad_site_id\":\"s1\",\"ad_partner_id\":\"p1\"},"
				+ "{\"name\":\"Podcasts\",\"enabled_url\":\"http://h/p.png\",\"focus_url\":\"http://h/pf.png\",\"focus_md5\":\"m2\"}]}}";
		NavigationControl nav = parser.parse(json);

		List<MenuItem> all = nav.getMenuItems();
		assertEquals(3, all.size());
		// The ad item stays in getMenuItems at index 1 but is left out of the list without ads,
		// which drops from 3 to 2.
		assertEquals(2, nav.getMenuItemsWithoutAd().size());
		assertEquals("s1", all.get(1).getAdSiteId());
		assertFalse(nav.getMenuItemsWithoutAd().contains(all.get(1)));
		// no focus image: the enabled one stands in
		assertEquals("http://h/e.png", all.get(0).getFocusUrl());
		assertEquals("m1", all.get(0).getFocusMd5());
		assertEquals("http://h/pf.png", all.get(2).getFocusUrl());
		assertEquals("playlist", all.get(0).getViewType());
		// "polling":30 in seconds is kept as 30 × 1000 = 30000 milliseconds, boxed as an Integer
		// for the comparison.
		assertEquals(30000, field(nav, "pollingTime"));
		assertEquals(true, field(nav, "loadComplete"));

		// "htaskbar" (or its count) missing: no items, not complete
		NavigationControl partial = parser.parse("{\"polling\":10}");
		assertTrue(partial.getMenuItems().isEmpty());
		assertEquals(false, field(partial, "loadComplete"));
		// Text that is not JSON still gives a NavigationControl, only marked incomplete.
		assertEquals(false, field(parser.parse("not json"), "loadComplete"));
		assertTrue(parser.parse("").getMenuItems().isEmpty());
	}

	@Test
	public void navigationControlStopsAtTheEndOfItsItems() throws Exception {
		// count says 3 but the array holds one item; the parser reads that one and still marks the
		// page complete.
		NavigationControl nav = parsers.getParser(NavigationControlParser.class)
				.parse("{\"htaskbar\":{\"count\":3,\"display_time\":5,\"items\":[{\"name\":\"Playlist\"}]}}");
		assertEquals(1, nav.getMenuItems().size());
		assertEquals(true, field(nav, "loadComplete"));
	}

	@Test
	public void adSyncReadsJsonThenXmlAndNeverGivesNull() {
		AdSyncParser parser = parsers.getParser(AdSyncParser.class);
		// A JSON document gives its ad_sync_id; without that key the id is the empty string.
		assertEquals("A17", parser.parse("{\"ad_sync_id\":\"A17\"}").getAdSyncId());
		assertEquals("", parser.parse("{\"other\":1}").getAdSyncId());
		// XML is read when the text is not JSON, and only the first item's title is taken.
		assertEquals("X9", parser.parse("<rss><channel><item><title>X9</title></item>"
				+ "<item><title>later</title></item></channel></rss>").getAdSyncId());
		assertEquals("", parser.parse("<rss><item><link>l</link></item></rss>").getAdSyncId());

		AdSyncData garbage = parser.parse("neither json nor <xml");
		assertNotNull(garbage);
		assertEquals("", garbage.getAdSyncId());
		// Null input also gives an object rather than null.
		assertNotNull(parser.parse(null));
	}

	@Test
	public void playlistGroupsItemsInRowsOfThree() throws Exception {
		PlaylistParser parser = new PlaylistParser();
		// eol "0" reads as not at the end of the list.
		JSONObject page = new JSONObject().put("page_title", "Recently Played").put("nxt_lst_url", "http://h/p2")
				.put("eol", "0").put("items", items(6, "line1"));
		Playlist playlist = parser.parse(page.toString());
		assertTrue(playlist.getLoadComplete());
		// Six items make two rows of three.
		assertEquals(2, playlist.getPlaylistCells().size());
		// Row 1, second slot is item 1 × 3 + 1 = 4, whose line1 is "v4".
		assertEquals("v4", playlist.getPlaylistCell(1).getSecondPlaylistItem().getLine1());
		// An item without cover art gets the empty string, not null.
		assertEquals("", playlist.getPlaylistCell(1).getSecondPlaylistItem().getCoverArt());
		assertEquals("Recently Played", playlist.getPageTitle());
		assertEquals("http://h/p2", playlist.getNextListUrl());
		assertFalse(playlist.isEol());

		// a remainder that does not fill a row drops the page; so does a page without "items"
		assertFalse(parser.parse(page.put("items", items(7, "line1")).toString()).getLoadComplete());
		assertFalse(parser.parse("{\"page_title\":\"t\"}").getLoadComplete());
		assertFalse(parser.parse("{broken").getLoadComplete());
		// Null input gives a playlist with no rows.
		assertTrue(parser.parse(null).getPlaylistCells().isEmpty());
	}

	@Test
	public void podcastListReadsItemsAndWorksOutEndOfList() throws Exception {
		PodcastParser parser = new PodcastParser();
		JSONArray shows = new JSONArray()
				.put(new JSONObject().put("podcast_id", "p1").put("line1", "Morning Show").put("nxt_scrn_url", "http://h/e1"))
				.put(new JSONObject().put("podcast_id", "p2").put("line1", "Sports"));
		Podcast podcast = parser.parse(new JSONObject().put("items", shows).put("internal_video", true).toString());
		assertTrue(podcast.getLoadComplete());
		assertEquals(2, podcast.getSize());
		assertEquals("Morning Show", podcast.getPodcastItem(0).getPodcastName());
		assertEquals("http://h/e1", podcast.getPodcastItem(0).getNxtScrnUrl());
		assertTrue(podcast.getPodcastItem(1).getLoadComplete());
		assertTrue(podcast.isVideo());
		// With a non-empty list and no "eol" key the end-of-list flag is "0"; an empty list gives
		// "1", and an explicit "eol" is kept.
		assertEquals("0", podcast.getEol());

		assertEquals("1", parser.parse("{\"items\":[]}").getEol());
		assertEquals("1", parser.parse("{\"items\":[{}],\"eol\":\"1\"}").getEol());
		// A page without "items" is not complete.
		assertFalse(parser.parse("{\"nxt_lst_url\":\"x\"}").getLoadComplete());
		assertFalse(parser.parse("").getLoadComplete());
		// An array where an object is expected leaves the item incomplete.
		assertFalse(new PodcastItemParser().parse("[1]").getLoadComplete());
	}

	@Test
	public void podcastItemKeepsTheAlternateId() throws Exception {
		// The "vpodcast_id" key is stored in the same podcastId field.
		assertEquals("v7", field(new PodcastItemParser().parse("{\"vpodcast_id\":\"v7\"}"), "podcastId"));
	}

	@Test
	public void podcastEpisodesReadEachEpisodeAndEndOfList() throws Exception {
		PodcastEpisodeParser parser = new PodcastEpisodeParser();
		JSONArray episodes = new JSONArray()
				.put(new JSONObject().put("episode_id", "e1").put("line1", "Ep 1").put("audio_url", "http://h/e1.wav"))
				.put(new JSONObject().put("episode_id", "e2"));
		PodcastEpisode page = parser.parse(new JSONObject().put("podcast_id", "p1").put("line1", "Morning Show")
				.put("img_md5", "m").put("items", episodes).toString());
		assertTrue(page.getLoadComplete());
		assertEquals(2, page.getSize());
		assertEquals("e1", page.getEpisode(0).getId());
		assertEquals("http://h/e1.wav", page.getEpisode(0).getAudioUrl());
		// The second episode has no line1, so its title is the empty string.
		assertEquals("", page.getEpisode(1).getEpisodeTitle());
		assertEquals("m", page.getImgUrlMd5());
		assertEquals("0", page.getEol());
		assertFalse(page.isEol());

		assertTrue(parser.parse("{\"items\":[]}").isEol());
		// "items" that is not an array leaves the page incomplete.
		assertFalse(parser.parse("{\"items\":\"none\"}").getLoadComplete());
		assertFalse(parser.parse("}").getLoadComplete());
	}

	@Test
	public void scheduleFilesEachDayUnderItsWeekday() throws Exception {
		ScheduleParser parser = new ScheduleParser();
		// Three days: two Tuesday shows, one show whose day is "7", and an empty day.
		JSONArray week = new JSONArray()
				.put(new JSONArray().put(new JSONObject().put("show_name", "Breakfast").put("day_of_week", "Tuesday")
						.put("start_time", "06:00").put("end_time", "09:00"))
						.put(new JSONObject().put("show_name", "Lunch").put("day_of_week", "Tuesday")))
				.put(new JSONArray().put(new JSONObject().put("show_name", "Late").put("day_of_week", "7")))
				.put(new JSONArray());
		Schedule schedule = parser.parse(new JSONObject().put("items", week).toString());
		// As asserted here, the "Tuesday" shows go to slot 1 and the day "7" show to slot 6.
		assertEquals(2, schedule.getScheduleForDay(1).getScheduleItems().size());
		assertEquals("06:00", schedule.getScheduleForDay(1).getScheduleItems().get(0).getStartTime());
		assertEquals("Late", schedule.getScheduleForDay(6).getScheduleItems().get(0).getShowName());
		// the empty day lands in slot 0
		assertTrue(schedule.getScheduleForDay(0).getScheduleItems().isEmpty());
		// No day in the input maps to slot 2, so it is null.
		assertNull(schedule.getScheduleForDay(2));

		// Empty text, or "items" that is not an array, leaves every slot unset.
		assertNull(parser.parse("").getScheduleForDay(0));
		assertNull(parser.parse("{\"items\":3}").getScheduleForDay(0));
	}

	@Test
	public void sliderReadsAtMostTheConfiguredCells() throws Exception {
		SliderMasterParser parser = parsers.getParser(SliderMasterParser.class);
		// Twenty cells with index 1 replaced by a plain string, which the parser skips.
		JSONArray cells = items(20, "line1");
		cells.put(1, "not an object");
		SliderMaster slider = parser.parse(new JSONObject().put("poll", 30).put("items", cells).toString());
		// config.properties: maxSliderItems=15; the skipped entry still counts
		assertEquals(14, ((List<?>) field(slider, "sliderMenuItems")).size());
		// "poll":30 in seconds becomes 30000 milliseconds, as with the navigation polling time.
		assertEquals(30000, field(slider, "pollingTime"));
		assertEquals(true, field(slider, "loadComplete"));

		// No "items" or text that is not JSON leaves the slider incomplete.
		assertEquals(false, field(parser.parse("{\"poll\":30}"), "loadComplete"));
		assertEquals(false, field(parser.parse("nope"), "loadComplete"));
	}

	@Test
	public void songInfoReadsAlbumTracksUpToTheFirstGap() throws Exception {
		SongInfoParser parser = new SongInfoParser();
		// Album tracks are keyed "1", "2", "4"; reading stops at the missing "3", so two tracks
		// are kept and getSong(1), counted from zero, is "Two".
		JSONObject song = new JSONObject().put("song_id", "s1").put("line1", "Title").put("audio_url", "http://h/a.wav")
				.put("album_song", new JSONObject().put("items",
						new JSONObject().put("1", "One").put("2", "Two").put("4", "Four")));
		SongInfo info = parser.parse(song.toString());
		assertTrue(info.getLoadComplete());
		assertEquals("Title", info.getLine1());
		assertEquals(2, info.getSize());
		assertEquals("Two", info.getSong(1));
		// audio_url is read after the album tracks, which is why it stays null when they are
		// absent below.
		assertEquals("http://h/a.wav", info.getAudioUrl());

		// without album tracks the song is still complete, but the fields after them stay unset
		SongInfo single = parser.parse(song.put("album_song", new JSONObject()).toString());
		assertTrue(single.getLoadComplete());
		assertEquals(0, single.getSize());
		assertNull(single.getAudioUrl());
		assertEquals("", single.getLine2());

		// A top-level array instead of an object leaves the song incomplete.
		assertFalse(parser.parse("[]").getLoadComplete());
	}
}
