package com.mirabex.tunekast3.verticalui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.MainScreenHarness;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import roboguice.RoboGuice;
import stubserver.StationServer;

/**
 * The self-scrolling content list of the main screen (VerticalUiController as MainActivity sets it
 * up through ObjectManagerHelper), built from the stand-in server's page master: its rows, the taps
 * on its cells and its scrolling from block to block.
 */
@RunWith(RobolectricTestRunner.class)
public class VerticalUiControllerTest {

	/**
	 * Taps are observed as broadcasts with this action; lastClick takes the newest of them.
	 */
	private static final String CLICKED = MainActivity.ACTION_SLIDER_OR_CURRENTMASTER_ITEM_CLICKED;

	private static StationServer server;

	private MainScreenHarness screen;
	private ListView list;
	private VerticalViewAdapter adapter;

	@BeforeClass
	public static void startServer() throws IOException {
		// One server serves every test of this class. AtlasCacheTest starts its own on the same
		// fixed port 8765, so the two classes must not run at the same time.
		server = new StationServer();
		server.start(8765);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() {
		// Each test gets a fresh main screen. The wait below holds until row 4 (the last news
		// headline) and row 7 (the last sports headline) are visible, so that rows and texts are
		// checked only after both feeds have loaded.
		screen = MainScreenHarness.start();
		list = (ListView) screen.view(R.id.verticalList);
		adapter = (VerticalViewAdapter) list.getAdapter();
		// the headlines of both feeds are in
		MainScreenHarness.waitFor("the headlines", () -> adapter.getItem(4).isVisible() && adapter.getItem(7).isVisible());
	}

	@After
	public void tearDown() {
		screen.close();
	}

	// ---- jobs

	@Test
	public void listBuildsItsRowsFromThePageMasterAndTheFeeds() {
		// now playing; title; 3 news headlines and "more"; 2 sports headlines; a row of 3 playlist
		// cells and "more"; a row of 2 web cells; the filler at the end
		int[] types = { BlockTypes.TYPE_CURRENT_MASTER, BlockTypes.TYPE_TITLE, BlockTypes.TYPE_RSS, BlockTypes.TYPE_RSS,
				BlockTypes.TYPE_RSS, BlockTypes.TYPE_MORE, BlockTypes.TYPE_TEXT_RSS, BlockTypes.TYPE_TEXT_RSS,
				BlockTypes.TYPE_PLAYLIST, BlockTypes.TYPE_MORE, BlockTypes.TYPE_WEB, BlockTypes.TYPE_FAKE };
		List<Integer> blockStarts = new ArrayList<Integer>();
		assertEquals(types.length, adapter.getCount());
		for (int i = 0; i < types.length; i++) {
			assertEquals("line " + i, types[i], adapter.getItem(i).getViewContentType());
			assertTrue("line " + i, adapter.getItem(i).isVisible());
			if (adapter.getItem(i).isBlockStart()) {
				blockStarts.add(i);
			}
		}
		// Block starts are 0 (now playing), 1 (title), 2 (news, whose three headlines and "More"
		// belong to it), 6 (sports), 8 (playlist with its "More") and 10 (web). The filler at 11
		// starts none.
		assertEquals(Arrays.asList(0, 1, 2, 6, 8, 10), blockStarts);

		assertEquals(Arrays.asList("Latest News"), texts(1));
		assertEquals(Arrays.asList("Bridge on Route 9 reopens after repairs"), texts(2));
		assertEquals(Arrays.asList("City council passes the new budget"), texts(3));
		// This third news headline is the YouTube item that the tap test expects to open as a
		// video.
		assertEquals(Arrays.asList("Studio Sessions: The Mileposts live"), texts(4));
		assertEquals(Arrays.asList("More news"), texts(5));
		assertEquals(Arrays.asList("Home team wins in overtime"), texts(6));
		assertEquals(Arrays.asList("Marathon route announced"), texts(7));
		// The tap test relies on this cell order: 0 is a podcast episode, 1 a station of the group
		// and 2 a web page.
		assertEquals(Arrays.asList("Morning Show: Monday", "Sample Jazz 88.3", "Concert Photos"), texts(8));
		assertEquals(Arrays.asList("All podcasts"), texts(9));
		assertEquals(Arrays.asList("Summer Fest", "Win Tickets"), texts(10));
	}

	@Test
	public void tappedCellsSendTheItemClickWithTheirExtras() {
		// a podcast episode in the playlist row
		ViewGroup playlistRow = cells(8);
		playlistRow.getChildAt(0).performClick();
		Intent episode = lastClick();
		assertEquals("podcast_episode", episode.getStringExtra(MainActivity.ATN_TYPE));
		assertTrue(episode.getStringExtra(MainActivity.ATN_URL).endsWith("/audio/episode_e101.wav?seconds=40"));
		assertEquals("e101", episode.getStringExtra(MainActivity.ITEM_ID));
		assertEquals("Morning Show: Monday", episode.getStringExtra(MainActivity.LINE_NAME));
		assertEquals("The Morning Show", episode.getStringExtra(MainActivity.LINE_ADDITONAL_NAME));
		assertTrue(episode.getStringExtra(MainActivity.IMG_URL).contains("podcast_p1"));
		// An MD5 digest written in hex is 32 characters long.
		assertEquals(32, episode.getStringExtra(MainActivity.IMG_MD5).length());

		// a web page in the playlist row, and one in the web row
		playlistRow.getChildAt(2).performClick();
		Intent gallery = lastClick();
		assertEquals("web2", gallery.getStringExtra(MainActivity.ATN_TYPE));
		assertTrue(gallery.getStringExtra(MainActivity.ATN_URL).endsWith("/web/gallery?station=101"));
		assertEquals("Concert Photos", gallery.getStringExtra(MainActivity.LINE_DESCRIPTION));
		cells(10).getChildAt(0).performClick();
		Intent event = lastClick();
		assertEquals("web2", event.getStringExtra(MainActivity.ATN_TYPE));
		assertTrue(event.getStringExtra(MainActivity.ATN_URL).endsWith("/web/events?station=101&event=summer"));
		assertEquals("Saturday in the park", event.getStringExtra(MainActivity.LINE_NAME));
		assertEquals("Summer Fest", event.getStringExtra(MainActivity.LINE_DESCRIPTION));

		// headlines: an article opens as a web page, a YouTube item as a video
		row(2).performClick();
		Intent article = lastClick();
		assertEquals("web1", article.getStringExtra(MainActivity.ATN_TYPE));
		assertTrue(article.getStringExtra(MainActivity.ATN_URL).endsWith("/web/article?station=101&feed=news&id=n1"));
		assertEquals("News", article.getStringExtra(MainActivity.LINE_DESCRIPTION));
		row(4).performClick();
		Intent video = lastClick();
		assertEquals("video_episode", video.getStringExtra(MainActivity.ATN_TYPE));
		assertEquals("vidMileposts1", video.getStringExtra(MainActivity.ATN_GUID));
		row(7).performClick();
		Intent sports = lastClick();
		assertEquals("web1", sports.getStringExtra(MainActivity.ATN_TYPE));
		assertTrue(sports.getStringExtra(MainActivity.ATN_URL).endsWith("/web/article?station=101&feed=sports&id=p2"));
		// Six taps so far: two playlist cells, the web cell and three headlines, each sending one
		// broadcast.
		assertEquals(6, screen.broadcasts(CLICKED).size());

		// a station of the group switches the station instead
		int profiles = server.getRequestCount("/station/102/profile");
		playlistRow.getChildAt(1).performClick();
		MainScreenHarness.waitFor("the other station's profile", () -> server.getRequestCount("/station/102/profile") > profiles);
		// Still six: switching station sends no item-click broadcast.
		assertEquals(6, screen.broadcasts(CLICKED).size());
	}

	@Test
	public void listScrollsOnByItselfAfterEachBlocksPauseTime() {
		MainScreenHarness.waitFor("the title at the top", 25000, () -> topRow() == 1 && topOf(1) == 0);
		// The first move comes about 2 s + 8 s = 10 s after resume. The check below asks for more
		// than 9 s, which leaves one tick of slack.
		long first = System.currentTimeMillis();
		// the timer ticks first 2 s after the screen resumed, then the now-playing block pauses 8 s
		assertTrue("scrolled after " + (first - screen.resumedAt) + " ms", first - screen.resumedAt > 9000);

		// the title block pauses 3 s (a tick is 1 s)
		MainScreenHarness.waitFor("the list moving on", 20000, () -> topRow() != 1 || topOf(1) != 0);
		long second = System.currentTimeMillis();
		// The bounds around the 3 s pause allow for the 1 s tick, early or late, and for a slow
		// run.
		assertTrue("moved on after " + (second - first) + " ms", second - first > 2000 && second - first < 7000);
	}

	// ---- rules

	@Test
	public void scrollToNextBringsEachBlockStartToTheTopThenGoesBackToTheFirst() {
		VerticalUiController controller = RoboGuice.getInjector(screen.app).getInstance(VerticalUiController.class);
		// the list's refresh for the headlines is done
		MainScreenHarness.runFor(1500);

		// Blocks 1, 2 and 6 can each be scrolled to the top. Block 8 cannot, because too little
		// list lies below it.
		for (int blockStart : new int[] { 1, 2, 6 }) {
			controller._testDoScollToNext();
			// Gives the smooth scroll time to finish before positions are read.
			MainScreenHarness.frames(2500);
			assertEquals(blockStart, topRow());
			assertEquals(0, topOf(blockStart));
		}
		// the playlist's start cannot reach the top: the list stops at its end
		controller._testDoScollToNext();
		// The list is now at its end: the last row's bottom sits on the bottom padding.
		MainScreenHarness.frames(2500);
		assertEquals(adapter.getCount() - 1, list.getLastVisiblePosition());
		assertEquals(list.getHeight() - list.getPaddingBottom(), list.getChildAt(list.getChildCount() - 1).getBottom());
		// from the end, back to the first block
		controller._testDoScollToNext();
		// From the end, the next step wraps to block 0.
		MainScreenHarness.frames(2500);
		assertEquals(0, topRow());
		assertEquals(0, topOf(0));
	}

	@Test
	public void anEmptyAdapterCanBeAttached() {
		// The adapter must accept an empty line list, with null in both of the last-but-one
		// places.
		ListView empty = new ListView(screen.activity);
		empty.setAdapter(new VerticalViewAdapter(screen.activity, android.R.layout.simple_list_item_1,
				new ArrayList<BlockLine>(), null, null, empty));
		assertEquals(0, empty.getCount());
	}

	// ---- helpers

	/** The line whose row shows at the top (the row above it may end exactly there). */
	private int topRow() {
		// A child whose bottom is at or above 0 has scrolled out. A row that ends exactly at the
		// top is therefore skipped.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i).getBottom() > 0) {
				return list.getFirstVisiblePosition() + i;
			}
		}
		// -1 only when the list has no children.
		return -1;
	}

	private int topOf(int position) {
		// The position must be on screen. Otherwise getChildAt gives null and this throws.
		return list.getChildAt(position - list.getFirstVisiblePosition()).getTop();
	}

	/** The list's view of the line, made as the list makes it. */
	private View row(int position) {
		// A null convertView makes the adapter build a new view rather than one the list shows.
		// The taps in the tests go to these views.
		return adapter.getView(position, null, list);
	}

	/** The cells of a row of cells. */
	private ViewGroup cells(int position) {
		return (ViewGroup) ((ViewGroup) row(position)).getChildAt(0);
	}

	private List<String> texts(int position) {
		List<String> shown = new ArrayList<String>();
		for (String text : MainScreenHarness.texts(row(position))) {
			// Empty texts are dropped, so a row compares by the words it actually shows.
			if (!text.isEmpty()) {
				shown.add(text);
			}
		}
		return shown;
	}

	private Intent lastClick() {
		List<Intent> clicks = screen.broadcasts(CLICKED);
		// Fails if the taps so far sent no item-click broadcast.
		assertTrue("no item click", !clicks.isEmpty());
		return clicks.get(clicks.size() - 1);
	}
}
