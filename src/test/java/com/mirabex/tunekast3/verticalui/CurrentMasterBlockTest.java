package com.mirabex.tunekast3.verticalui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.media.MediaServiceFacade;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.MainScreenHarness;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.CurrentMasterFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;

import javax.management.ObjectName;

import roboguice.RoboGuice;
import stubserver.StationServer;

/**
 * The now-playing block at the top of the main screen's list (CurrentMasterBlock with its polling
 * and CurrentMasterFactory): it shows the breaking news while it plays, the station's current master
 * from the stand-in server, polled at the interval the feed names, and opens the item on a tap.
 */
@RunWith(RobolectricTestRunner.class)
public class CurrentMasterBlockTest {

	private static final String FEED = "/station/101/current_master";

	private static StationServer server;

	private MainScreenHarness screen;

	@BeforeClass
	public static void startServer() throws IOException {
		server = new StationServer();
		server.start(8765);
	}

	@AfterClass
	public static void stopServer() {
		server.setNow(0);
		server.stop();
	}

	@After
	public void tearDown() {
		if (screen != null) {
			screen.close();
		}
	}

	/**
	 * On a tall screen the whole list fits, so the auto scroll leaves the block in view however
	 * long the polls take.
	 */
	@Test
	@Config(qualifiers = "w320dp-h2000dp")
	public void nowPlayingShowsTheNewsWhileItPlaysThenThePolledSongAndATapOpensIt() throws Exception {
		// a song with at most 5 s left: the feed asks for the next poll in 5 s
		long now = 1767225600000L;
		do {
			// The loop steps the server clock 3 s at a time and exits only once the feed asks for
			// a 5 s poll.
			now += 3000;
			server.setNow(now);
		} while (feed(FEED).getInt("poll") != 5);
		JSONArray news = feed("/station/101/breaking_news").getJSONArray("items");

		screen = MainScreenHarness.start();
		final AudioServiceController service = RoboGuice.getInjector(screen.app).getInstance(AudioServiceController.class);
		final Set<String> shown = new HashSet<String>();
		MainScreenHarness.waitFor("the stream after the news and the pre-roll", 30000, () -> {
			shown.addAll(MainScreenHarness.texts(nowPlaying()));
			// the news reaches the block from a timer of real time: the device's clock goes no faster here
			LockSupport.parkNanos(90000000L);
			// The wait ends when the audio context is 0 and playing, which the test takes as the
			// stream after the news and pre-roll.
			return service.getRawAudioServiceContext() == 0 && service.getRawAudioServiceState() == MediaServiceFacade.STATE_PLAYING;
		});
		// J13: the news showed in the block while it played
		boolean newsShown = false;
		// The news counts as shown if any headline had both its lines on screen during the wait.
		for (int i = 0; i < news.length(); i++) {
			JSONObject headline = news.getJSONObject(i);
			newsShown |= shown.contains(headline.getString("line2")) && shown.contains(headline.getString("line3"));
		}
		assertTrue(shown.toString(), newsShown);

		// J17: the next song begins; the next poll brings it into the block
		server.setNow(now + 20000);
		JSONObject song = feed(FEED).getJSONArray("items").getJSONObject(0);
		// The poll count is taken first so the check after the wait proves a fresh poll brought
		// the song.
		int polls = server.getRequestCount(FEED);
		MainScreenHarness.waitFor("the next song shown after a poll", () -> shows(song));
		assertTrue(server.getRequestCount(FEED) > polls);
		assertEquals(View.VISIBLE, nowPlaying().findViewById(R.id.currentMasterImageView).getVisibility());

		// J19: a tap opens the item shown
		nowPlaying().performClick();
		List<Intent> clicks = screen.broadcasts(MainActivity.ACTION_SLIDER_OR_CURRENTMASTER_ITEM_CLICKED);
		assertEquals(1, clicks.size());
		Intent click = clicks.get(0);
		assertEquals(song.getString("cell_atm_type"), click.getStringExtra(MainActivity.ATN_TYPE));
		assertEquals(song.getString("cell_atm_url"), click.getStringExtra(MainActivity.ATN_URL));
		assertEquals(song.getString("line1"), click.getStringExtra(MainActivity.LINE_NAME));
		assertEquals(song.getString("line2"), click.getStringExtra(MainActivity.LINE_DESCRIPTION));
		assertEquals(song.getString("cell_img"), click.getStringExtra(MainActivity.IMG_URL));
		assertEquals(song.getString("cell_img_md5"), click.getStringExtra(MainActivity.IMG_MD5));

		// the block now shown still gets the news after a garbage collection (the JVM's own command:
		// the build turns System.gc() off)
		ManagementFactory.getPlatformMBeanServer().invoke(new ObjectName("com.sun.management:type=DiagnosticCommand"), "gcRun", null, null);
		Intent item = new Intent(MediaPlayerService.METADATA_RECEIVED);
		item.putExtra(CurrentMasterFactory.INTENT_TYPE, CurrentMasterFactory.INTENT_BREAKING_NEWS);
		item.putExtra(CurrentMasterFactory.INTENT_BREAING_NEWS_DATA,
				new JSONObject().put("line2", "Storm warning").put("line3", "Stay indoors tonight").toString());
		screen.app.sendBroadcast(item);
		// These frames let the broadcast reach the block and redraw it.
		MainScreenHarness.frames(50);
		List<String> texts = MainScreenHarness.texts(nowPlaying());
		assertTrue(texts.toString(), texts.contains("Storm warning") && texts.contains("Stay indoors tonight"));
	}

	/** The list's row of the now-playing block, as shown. */
	private View nowPlaying() {
		ListView list = (ListView) screen.view(R.id.verticalList);
		// The block is row 0. If the list scrolled, child 0 would be another row and every check
		// on it would be wrong.
		assertEquals("the list scrolled away", 0, list.getFirstVisiblePosition());
		// Before any row exists an empty View is returned, so its texts are empty and waitFor
		// keeps polling.
		return list.getChildCount() > 0 ? list.getChildAt(0) : new View(screen.activity);
	}

	private boolean shows(JSONObject item) {
		List<String> texts = MainScreenHarness.texts(nowPlaying());
		return texts.contains(item.optString("line2")) && texts.contains(item.optString("line3"));
	}

	private static JSONObject feed(String path) throws Exception {
		InputStream in = new URL(server.getBaseUrl() + path).openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reading continues until read reports no more bytes.
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		// The body is decoded as UTF-8 before it is parsed.
		return new JSONObject(out.toString("UTF-8"));
	}
}
