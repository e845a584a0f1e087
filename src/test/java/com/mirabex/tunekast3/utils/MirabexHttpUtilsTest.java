/*
 * Runs each MirabexHttpUtils fetch against a local StationServer on port 8765, started once for
 * the whole class, and checks the model objects its parsers return. Every asynchronous call goes
 * through run, which gives the request an Outcome callback and pumps the Robolectric main looper
 * until the callback fires, then requires that it fired on the main thread. The helpers ready and
 * error narrow that to the success or the failure case. The static helpers downloadString and
 * replaceParameter, and setCommonDynamicParameters, are called directly. The last two tests use a
 * port with no listener to reach onError, and a socket that accepts but never answers to reach
 * onTimeout.
 */
package com.mirabex.tunekast3.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.mirabex.tunekast3.models.BreakingNews;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.GeoIpInfo;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.Playlist;
import com.mirabex.tunekast3.models.Podcast;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.SongInfo;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.YoutubeChannel;
import com.mirabex.tunekast3.parsers.NavigationControlParser;
import com.mirabex.tunekast3.parsers.PageMasterParser;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;
import stubserver.StationServer;

/**
 * Every MirabexHttpUtils fetch against the stand-in station server, through its real parser, with
 * the result handed over on the main thread; then the failures: a bad answer or no server reach
 * onError, a silent server onTimeout.
 */
@RunWith(RobolectricTestRunner.class)
public class MirabexHttpUtilsTest {

	/**
	 * Must agree with the port given to server.start; the URL assertions expect feed links to
	 * start with this prefix.
	 */
	private static final String BASE = "http://127.0.0.1:8765";

	/**
	 * Static so that one server answers every test in the class; it is created in startServer and
	 * stopped in stopServer.
	 */
	private static StationServer server;

	private Application application;
	private MirabexHttpUtils http;
	private HandlerWrapper handler;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new StationServer();
		// Fixed port, tied to BASE. If the port is already taken, start throws and the whole class
		// fails before any test runs.
		server.start(8765);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() {
		application = RuntimeEnvironment.getApplication();
		// Both objects come from the application's base injector, so the tests exercise the
		// bindings the app itself configures.
		http = RoboGuice.getBaseApplicationInjector(application).getInstance(MirabexHttpUtils.class);
		handler = RoboGuice.getBaseApplicationInjector(application).getInstance(HandlerWrapper.class);
	}

	/**
	 * Wraps one fetch as a lambda so that run can pass in its own callback.
	 */
	interface Request<T> {
		void start(DataCallback<T> callback);
	}

	/** What reached the callback, and whether it came on the main thread. */
	static class Outcome<T> implements DataCallback<T> {
		/**
		 * Volatile so that the write in finish is visible to the polling loop in run, whichever
		 * thread the callback runs on.
		 */
		volatile boolean done;
		volatile boolean onMainThread;
		/**
		 * Exactly one of these three is expected to be set per request; ready and error check that
		 * the others stay null.
		 */
		T data;
		Exception error;
		SocketTimeoutException timeout;

		@Override
		public void onReady(T data) {
			this.data = data;
			finish();
		}

		@Override
		public void onError(Exception exception) {
			error = exception;
			finish();
		}

		@Override
		public void onTimeout(SocketTimeoutException exception) {
			timeout = exception;
			finish();
		}

		private void finish() {
			// Compares the calling thread's looper with the main looper. A worker thread without a
			// looper gets null here, which gives false.
			onMainThread = Looper.myLooper() == Looper.getMainLooper();
			// Written after onMainThread, so once run sees done as true, onMainThread already
			// holds its final value.
			done = true;
		}
	}

	/**
	 * Starts the request and then loops until the callback fires or the limit passes. Each pass
	 * runs the tasks queued on the main looper, so callbacks posted there are delivered, then
	 * sleeps 10 ms to let the network work go on. With 10000 ms this is at most about 1000 passes.
	 */
	private static <T> Outcome<T> run(Request<T> request, long limitMs) throws InterruptedException {
		Outcome<T> outcome = new Outcome<T>();
		request.start(outcome);
		long deadline = System.currentTimeMillis() + limitMs;
		while (!outcome.done && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("no answer in " + limitMs + " ms", outcome.done);
		assertTrue(outcome.onMainThread);
		return outcome;
	}

	/**
	 * Expects onReady within 10 s. If onError was called instead, the exception text becomes the
	 * assertion message.
	 */
	private static <T> T ready(Request<T> request) throws InterruptedException {
		Outcome<T> outcome = run(request, 10000);
		assertNull(String.valueOf(outcome.error), outcome.error);
		assertNull(outcome.timeout);
		assertNotNull(outcome.data);
		return outcome.data;
	}

	/**
	 * Expects onError with a message. A request that reaches onTimeout fails here, because error
	 * stays null.
	 */
	private static <T> Exception error(Request<T> request) throws InterruptedException {
		Outcome<T> outcome = run(request, 10000);
		assertNull(outcome.data);
		assertNotNull(outcome.error);
		assertNotNull(outcome.error.getMessage());
		return outcome.error;
	}

	@Test
	public void stationProfilesAndTheFeedsTheyName() throws Exception {
		// the first profile comes from config's stationProfileUrl, the others from their URL
		StationProfile master = ready(callback -> http.getStationProfile(handler, callback));
		// Profile 100 is the group's master. Its station list URL is the same /group/stations feed
		// that getLocalMultistations reads in another test.
		assertEquals(100, master.getStationId());
		assertEquals(BASE + "/group/stations", master.getStationListUrl());
		// This variant takes the profile URL as an argument instead of reading it from config.
		StationProfile jazz = ready(callback -> http.getStationProfileNoInitMaster(BASE + "/station/102/profile", handler, callback));
		assertEquals(102, jazz.getStationId());
		assertEquals("Sample Jazz 88.3", jazz.getDisplayStationName());
		assertTrue(jazz.getStreamUrls().get(0).startsWith(BASE + "/audio/stream_102"));

		// the station loader reads menu and page with downloadString
		NavigationControl nav = RoboGuice.getBaseApplicationInjector(application).getInstance(NavigationControlParser.class)
				.parse(MirabexHttpUtils.downloadString(jazz.getNavigationControlUrl()));
		assertFalse(nav.getMenuItemsWithoutAd().isEmpty());
		PageMaster page = new PageMasterParser().parse(MirabexHttpUtils.downloadString(jazz.getPageMasterUrl()));
		assertFalse(page.getPages().isEmpty());
		// For an unknown station, downloadString is expected to return null instead of throwing.
		assertNull(MirabexHttpUtils.downloadString(BASE + "/station/999/profile"));
	}

	@Test
	public void nowPlayingPlaylistAndSong() throws Exception {
		CurrentMaster now = ready(callback -> http.getCurrentMaster(BASE + "/station/101/current_master", handler, callback));
		assertEquals(1, now.getSize());
		assertTrue(now.getCurrentMasterItem(0).getCellAtmUrl().startsWith(BASE + "/web/song?station=101"));
		// The poll interval the feed gives is expected in seconds, from 5 to 30.
		assertTrue(now.getPollInterval() >= 5 && now.getPollInterval() <= 30);

		Playlist first = ready(callback -> http.getPlaylist(BASE + "/station/101/playlist", handler, callback));
		assertEquals(2, first.getPlaylistCells().size());
		assertFalse(first.isEol());
		// The song URL is a link that the server put in the first playlist cell, so getSongInfo
		// follows what the feed returned.
		String songUrl = first.getPlaylistCell(0).getFirstPlaylistItem().getNextScreenUrl();
		// Page 5 is the last page: isEol is true and the next-list URL is an empty string, not
		// null.
		Playlist last = ready(callback -> http.getPlaylist(BASE + "/station/101/playlist?page=5", handler, callback));
		assertTrue(last.isEol());
		assertEquals("", last.getNextListUrl());

		SongInfo song = ready(callback -> http.getSongInfo(songUrl, handler, callback));
		assertEquals(first.getPlaylistCell(0).getFirstPlaylistItem().getLine1(), song.getLine1());
		assertTrue(song.getSize() > 0);
		assertTrue(song.getAudioUrl().startsWith(BASE + "/audio/"));
	}

	@Test
	public void podcastsThenTheirEpisodes() throws Exception {
		Podcast podcasts = ready(callback -> http.getPodcast(BASE + "/station/101/podcasts", handler, callback));
		assertTrue(podcasts.getSize() > 0);
		// The episodes URL comes from the first podcast's next-screen link.
		String episodesUrl = podcasts.getPodcastItem(0).getNxtScrnUrl();
		PodcastEpisode episodes = ready(callback -> http.getPodcastEpisodes(episodesUrl, handler, callback));
		assertEquals(podcasts.getPodcastItem(0).getPodcastName(), episodes.getPodcastName());
		assertTrue(episodes.getSize() > 0);
		assertTrue(episodes.getEpisode(0).getAudioUrl().startsWith(BASE + "/audio/episode_"));
	}

	@Test
	public void rssFromSeveralChannelsIsMergedNewestFirst() throws Exception {
		String feeds = BASE + "/station/101/rss/";
		// A blank entry and a feed that answers with an error do not fail the whole call. With 5
		// passed as the last argument, the merged result holds five items.
		RssChannel rss = ready(callback -> http.getRssFromChannels(
				new String[] { feeds + "news", " ", feeds + "sports", feeds + "missing" }, handler, callback, 5));
		// news 15, sports 30, news 50, 60 and 95 minutes ago; the missing feed is left out
		assertEquals(5, rss.getItems().size());
		assertEquals("Bridge on Route 9 reopens after repairs", rss.getItem(0).getTitle());
		assertEquals("Home team wins in overtime", rss.getItem(1).getTitle());
		assertEquals("Library extends weekend hours", rss.getItem(4).getTitle());
		// Newest first means that pubDate falls from one item to the next.
		assertTrue(rss.getItem(0).getPubDate() > rss.getItem(1).getPubDate());

		// When no channel gives any item, the whole request reaches onError instead of onReady
		// with an empty channel.
		error((DataCallback<RssChannel> callback) -> http.getRssFromChannels(new String[] { feeds + "missing" }, handler, callback, 5));
	}

	@Test
	public void youtubeNearbyStationsNewsPrerollAndGeoIp() throws Exception {
		Config config = RoboGuice.getBaseApplicationInjector(application).getInstance(Config.class);
		// UrlBuilder appends the query parameters to the configured youtubeApiUrl. The key
		// parameter is what separates this request from the one expected to fail in
		// badAnswersAndNoServerReachOnError.
		String search = UrlBuilder.fromStr(config.getProperty("youtubeApiUrl")).add("part", "id,snippet")
				.add("maxResults", "3").add("channelId", "UCsample101").add("key", "k").toString();
		YoutubeChannel channel = ready(callback -> http.getYoutubeChannel(search, handler, callback));
		assertEquals(3, channel.getEpisodes().size());
		assertFalse(channel.getNextPageToken().isEmpty());
		assertTrue(channel.getEpisode(0).getDefaultThumbnailsUrl().startsWith(BASE + "/img/"));

		// from Chicago (lat 41.88, lon -87.63): Chicago, Peoria, Springfield
		MultistationMaster near = ready(callback -> http.getLocalMultistations(BASE + "/group/stations", "-87.63", "41.88",
				handler, callback));
		assertEquals(103, near.getStations().get(0).getStationId());
		assertEquals(102, near.getStations().get(1).getStationId());
		assertEquals(101, near.getStations().get(2).getStationId());

		BreakingNews news = ready(callback -> http.getBreakingNews(BASE + "/station/101/breaking_news", handler, callback));
		// The news interval is read as 600 and the pre-roll audio interval as 900, both as the
		// feeds give them.
		assertEquals(600, news.getInterval());
		assertEquals(2, news.itemsCount());
		assertTrue(news.itemAt(1).getAudioUrl().startsWith(BASE + "/audio/news_"));

		PrerollAudio preroll = ready(callback -> http.getPrerollAudio(BASE + "/station/101/preroll", handler, callback));
		assertTrue(preroll.getAudioUrl().startsWith(BASE + "/audio/preroll_"));
		assertEquals(900, preroll.getAudioInterval());
		assertFalse(preroll.getAudioTrackingUrls().isEmpty());

		// No URL is passed here, so the request uses an address the utility itself supplies.
		GeoIpInfo geo = ready(callback -> http.getGeoIpInfo_telize(handler, callback));
		assertEquals("US", geo.getCountryCode());
	}

	@Test
	public void commonParametersAndReplaceParameter() {
		// An existing but empty parameter is filled in place, and the fragment after the # is
		// kept.
		assertEquals("http://h/p?a=1&lat=2.5&b=x#top", MirabexHttpUtils.replaceParameter("http://h/p?a=1&lat=&b=x#top", "lat", "2.5"));
		// A parameter that is absent is appended with &.
		assertEquals("http://h/p?a=1&lon=-87.6", MirabexHttpUtils.replaceParameter("http://h/p?a=1", "lon", "-87.6"));
		// The value is form-encoded: a space becomes + and & becomes %26.
		assertEquals("http://h/p?q=a+b%26c", MirabexHttpUtils.replaceParameter("http://h/p", "q", "a b&c"));

		// platform=ios is replaced by platform=android and app_version is added. Without a
		// location permission and a fix, no lat is added.
		String url = http.setCommonDynamicParameters(BASE + "/station/101/profile?platform=ios");
		assertTrue(url, url.contains("platform=android") && !url.contains("ios") && url.contains("app_version="));
		assertFalse(url.contains("lat="));

		// with location allowed and a fix, the fix goes along
		PreferenceManager.getDefaultSharedPreferences(application).edit().putBoolean("gps_enabled", true).commit();
		// The gps_enabled preference and the fine-location permission are both set before the last
		// known location is given.
		shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(41.88);
		fix.setLongitude(-87.63);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		// The empty lat and lon parameters are filled from the fix's coordinates.
		url = http.setCommonDynamicParameters(BASE + "/weather/page?lat=&lon=");
		assertTrue(url, url.contains("lat=41.88") && url.contains("lon=-87.63"));
	}

	@Test
	public void badAnswersAndNoServerReachOnError() throws Exception {
		// an HTML page where JSON is expected, a missing song, a search without key (403)
		error((DataCallback<Playlist> callback) -> http.getPlaylist(BASE + "/web/home", handler, callback));
		// For a missing song, the error message carries the HTTP status code.
		assertTrue(error((DataCallback<SongInfo> callback) -> http.getSongInfo(BASE + "/station/101/song/nosuch", handler, callback))
				.getMessage().contains("404"));
		error((DataCallback<YoutubeChannel> callback) -> http.getYoutubeChannel(BASE + "/youtube/v3/search?channelId=UCsample101", handler, callback));

		int closedPort;
		// Port 0 lets the system pick a free port. Closing the socket at once leaves that port
		// with no listener, so a connection there is refused.
		ServerSocket socket = new ServerSocket(0);
		closedPort = socket.getLocalPort();
		socket.close();
		error((DataCallback<Podcast> callback) -> http.getPodcast("http://127.0.0.1:" + closedPort + "/podcasts", handler, callback));
		// downloadString is expected to return null when the connection is refused.
		assertNull(MirabexHttpUtils.downloadString("http://127.0.0.1:" + closedPort + "/x"));
	}

	@Test
	public void aServerThatNeverAnswersReachesOnTimeout() throws Exception {
		// This socket accepts the connection but never sends a byte, so the request fails on its
		// read timeout, not on the connect.
		final ServerSocket silent = new ServerSocket(0);
		Thread holder = new Thread(() -> {
			try {
				Socket accepted = silent.accept();
				// The thread holds the connection open 10 s longer than the read timeout, so the
				// timeout always fires first.
				Thread.sleep(MirabexHttpUtils.READ_TIMEOUT_MS + 10000);
				accepted.close();
			} catch (Exception e) {
				// closed by the test
			}
		});
		// Daemon, so a holder thread still asleep cannot keep the JVM alive after the tests.
		holder.setDaemon(true);
		holder.start();
		try {
			// The wait limit is READ_TIMEOUT_MS plus 10 s, which leaves room for the timeout to be
			// delivered through the main looper.
			Outcome<BreakingNews> outcome = run(callback -> http.getBreakingNews(
					"http://127.0.0.1:" + silent.getLocalPort() + "/news", handler, callback),
					MirabexHttpUtils.READ_TIMEOUT_MS + 10000);
			// A read timeout is expected to reach onTimeout only, not onError.
			assertNotNull(outcome.timeout);
			assertNull(outcome.error);
		} finally {
			// Closing the socket and interrupting the thread wake the holder out of accept or
			// sleep. The resulting exception is swallowed in the thread.
			silent.close();
			holder.interrupt();
		}
	}
}
