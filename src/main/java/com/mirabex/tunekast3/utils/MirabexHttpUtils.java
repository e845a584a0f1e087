/*
 * Downloads text with HttpURLConnection on one shared cached pool of daemon threads, hands the
 * body to a new parser made for each call, and posts the model or the failure to the caller's
 * HandlerWrapper. Most get* methods pass their URL straight to load. The station-profile requests
 * first run it through setCommonDynamicParameters, the group request sets lat and lon, and the
 * YouTube request may be rebased onto a configured address. getRssFromChannels runs one task of
 * its own that downloads several feeds in turn and merges them. replaceParameter is the one step
 * that edits query strings, and download reads the whole body into memory before decoding it.
 */
package com.mirabex.tunekast3.utils;

import android.app.Application;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.BreakingNews;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.GeoIpInfo;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.Playlist;
import com.mirabex.tunekast3.models.Podcast;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.RssItem;
import com.mirabex.tunekast3.models.SongInfo;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.YoutubeChannel;
import com.mirabex.tunekast3.parsers.BreakingNewsParser;
import com.mirabex.tunekast3.parsers.CurrentMasterParser;
import com.mirabex.tunekast3.parsers.GeoIpInfoParser;
import com.mirabex.tunekast3.parsers.MultistationMasterParser;
import com.mirabex.tunekast3.parsers.Parser;
import com.mirabex.tunekast3.parsers.PlaylistParser;
import com.mirabex.tunekast3.parsers.PodcastEpisodeParser;
import com.mirabex.tunekast3.parsers.PodcastParser;
import com.mirabex.tunekast3.parsers.PrerollAudioParser;
import com.mirabex.tunekast3.parsers.RssChannelParser;
import com.mirabex.tunekast3.parsers.SongInfoParser;
import com.mirabex.tunekast3.parsers.StationProfileParser;
import com.mirabex.tunekast3.parsers.YoutubeChannelParser;
import com.norvazo.logging.LogFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's HTTP access. Each get* call downloads on a worker thread, parses the body and reports
 * on the given HandlerWrapper: a SocketTimeoutException goes to onTimeout, any other failure
 * (including a body the parser cannot read) to onError, and the parsed model to onReady.
 */
@Singleton
public class MirabexHttpUtils {

	/**
	 * A connect that takes longer than 15 s, or a single blocking read that waits more than 30 s,
	 * throws SocketTimeoutException, which deliverFailure routes to onTimeout rather than onError.
	 */
	static final int CONNECT_TIMEOUT_MS = 15000;
	static final int READ_TIMEOUT_MS = 30000;

	/** The YouTube Data API search address YoutubeChannelActivity builds its requests on. */
	static final String YOUTUBE_SEARCH_URL = "https://www.googleapis.com/youtube/v3/search";

	private final Application application;
	private final Config config;
	private final Provider<LocationProvider> locationProvider;
	/**
	 * Unbounded pool: each request reuses an idle thread or starts a new one. The threads are
	 * daemons, so pending downloads never keep the process alive. load and getRssFromChannels
	 * share it.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "MirabexHttpUtils");
			thread.setDaemon(true);
			return thread;
		}
	});

	@Inject
	public MirabexHttpUtils(Application application, Config config, Provider<LocationProvider> locationProvider) {
		this.application = application;
		this.config = config;
		this.locationProvider = locationProvider;
	}

	/**
	 * Gets the first (master) station profile, whose address is the config key stationProfileUrl.
	 */
	public void getStationProfile(HandlerWrapper handler, DataCallback<StationProfile> callback) {
		// With the key unset the URL is null; setCommonDynamicParameters returns it unchanged and
		// download then throws "no url", so the callback gets onError.
		String url = config.getProperty("stationProfileUrl");
		load(setCommonDynamicParameters(url), new StationProfileParser(), handler, callback);
	}

	/**
	 * Gets the station profile at the given address.
	 */
	public void getStationProfileNoInitMaster(String url, HandlerWrapper handler, DataCallback<StationProfile> callback) {
		load(setCommonDynamicParameters(url), new StationProfileParser(), handler, callback);
	}

	/**
	 * Gets the stations of the group near the given place, nearest first.
	 */
	public void getLocalMultistations(String url, String lon, String lat, HandlerWrapper handler,
			DataCallback<MultistationMaster> callback) {
		// Only lat and lon are set here, not the platform, version or fix parameters. When the URL
		// has neither, they are appended in the order lat, then lon.
		String localUrl = replaceParameter(replaceParameter(url, "lat", lat), "lon", lon);
		load(localUrl, new MultistationMasterParser(), handler, callback);
	}

	public void getPlaylist(String url, HandlerWrapper handler, DataCallback<Playlist> callback) {
		load(url, new PlaylistParser(), handler, callback);
	}

	public void getPodcast(String url, HandlerWrapper handler, DataCallback<Podcast> callback) {
		load(url, new PodcastParser(), handler, callback);
	}

	public void getPodcastEpisodes(String url, HandlerWrapper handler, DataCallback<PodcastEpisode> callback) {
		load(url, new PodcastEpisodeParser(), handler, callback);
	}

	public void getSongInfo(String url, HandlerWrapper handler, DataCallback<SongInfo> callback) {
		load(url, new SongInfoParser(), handler, callback);
	}

	/**
	 * Gets one page of a YouTube search. A request on the YouTube Data API address goes to the
	 * config key youtubeApiUrl instead when that is set.
	 */
	public void getYoutubeChannel(String url, HandlerWrapper handler, DataCallback<YoutubeChannel> callback) {
		String base = config.getProperty("youtubeApiUrl");
		// Only the part after the search address is kept. For example, base B and
		// "…/youtube/v3/search?part=snippet&q=x" give "B?part=snippet&q=x". A URL with any other
		// prefix, or an unset key, is used as given.
		if (url != null && !TextUtils.isEmpty(base) && url.startsWith(YOUTUBE_SEARCH_URL)) {
			url = base + url.substring(YOUTUBE_SEARCH_URL.length());
		}
		load(url, new YoutubeChannelParser(), handler, callback);
	}

	public void getCurrentMaster(String url, HandlerWrapper handler, DataCallback<CurrentMaster> callback) {
		load(url, new CurrentMasterParser(), handler, callback);
	}

	public void getBreakingNews(String url, HandlerWrapper handler, DataCallback<BreakingNews> callback) {
		load(url, new BreakingNewsParser(), handler, callback);
	}

	public void getPrerollAudio(String url, HandlerWrapper handler, DataCallback<PrerollAudio> callback) {
		load(url, new PrerollAudioParser(), handler, callback);
	}

	/**
	 * Gets where the device's address is, from the config key geoIpUrl.
	 */
	public void getGeoIpInfo_telize(HandlerWrapper handler, DataCallback<GeoIpInfo> callback) {
		load(config.getProperty("geoIpUrl"), new GeoIpInfoParser(), handler, callback);
	}

	/**
	 * Gets every feed and merges their items, newest first (items without a date keep their feed
	 * order after the dated ones), keeping at most maxHeadlines. Feeds that fail are left out; only
	 * when all fail is the last failure reported.
	 */
	public void getRssFromChannels(final String[] urls, final HandlerWrapper handler,
			final DataCallback<RssChannel> callback, final int maxHeadlines) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Stays null until one feed parses, which is how "some feeds worked" is told apart
				// from "all failed".
				RssChannel merged = null;
				Exception failure = null;
				RssChannelParser parser = new RssChannelParser();
				for (String url : urls) {
					// Null, empty and all-blank entries are skipped without counting as failures;
					// if every entry is like that, the "no rss url" error is reported.
					if (TextUtils.isEmpty(url) || TextUtils.isEmpty(url.trim())) {
						continue;
					}
					try {
						// One parser instance serves every feed, one after another on this thread.
						// A null result is turned into an exception so it is logged and counted
						// like any other failure.
						RssChannel channel = parser.parse(download(url.trim()));
						if (channel == null) {
							throw new IOException("unreadable rss from " + url);
						}
						if (merged == null) {
							merged = new RssChannel();
						}
						merged.getItems().addAll(channel.getItems());
					} catch (Exception e) {
						LogFactory.get().w(MirabexHttpUtils.class, "rss failed: " + url, e);
						failure = e;
					}
				}
				if (merged == null) {
					deliverFailure(handler, callback, failure != null ? failure : new IOException("no rss url"));
					return;
				}
				// Equal dates, including two undated items, compare as 0. An undated item (0)
				// sorts after any dated one, and the rest sort newest first. Collections.sort is
				// stable, so dates [0 from A, 5, 9, 0 from B] become [9, 5, A, B].
				Collections.sort(merged.getItems(), new Comparator<RssItem>() {
					@Override
					public int compare(RssItem a, RssItem b) {
						if (a.getPubDate() == b.getPubDate()) {
							return 0;
						}
						if (a.getPubDate() == 0 || b.getPubDate() == 0) {
							return a.getPubDate() == 0 ? 1 : -1;
						}
						return a.getPubDate() > b.getPubDate() ? -1 : 1;
					}
				});
				// A negative maxHeadlines means no limit, and 0 empties the list. With 12 items
				// and a limit of 10, the last two are removed, which are the oldest or the undated
				// ones.
				while (maxHeadlines >= 0 && merged.getItems().size() > maxHeadlines) {
					merged.getItems().remove(merged.getItems().size() - 1);
				}
				// Feeds that parse but hold no items still reach onReady, with an empty list.
				deliverReady(handler, callback, merged);
			}
		});
	}

	/**
	 * Sets the shared query parameters on the URL: platform, app version, and lat/lon of the
	 * latest location fix when there is one.
	 */
	public String setCommonDynamicParameters(String url) {
		// Null and empty URLs are returned as they are, so the later download fails with "no url".
		if (TextUtils.isEmpty(url)) {
			return url;
		}
		String result = replaceParameter(url, "platform", "android");
		result = replaceParameter(result, "app_version", getAppVersion());
		// The provider is asked on every call, so each request carries the latest fix. Without a
		// fix, any lat and lon already in the URL are left untouched.
		LocationPair location = locationProvider.get().getLastestLocationPair();
		if (location != null) {
			result = replaceParameter(result, "lat", location.getLat());
			result = replaceParameter(result, "lon", location.getLon());
		}
		return result;
	}

	/**
	 * Falls back to an empty version when the package lookup fails.
	 */
	private String getAppVersion() {
		try {
			return application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * Downloads the body as text.
	 *
	 * @return the body, or null on any failure
	 */
	public static String downloadString(String url) {
		try {
			return download(url);
		} catch (Exception e) {
			LogFactory.get().e(MirabexHttpUtils.class, "download failed: " + url, e);
			return null;
		}
	}

	/**
	 * Sets the query parameter to the value (URL-encoded; null as empty), replacing its current
	 * value when the URL has one and adding it otherwise.
	 */
	public static String replaceParameter(String url, String name, String value) {
		if (url == null) {
			return null;
		}
		// quoteReplacement keeps any $ or \ in the value literal in replaceAll, which would
		// otherwise read them as group references.
		String encoded = Matcher.quoteReplacement(UrlBuilder.encode(value));
		// Matches the name right after ? or &, plus its value up to the next & or #, keeping the
		// prefix as group 1. Replacing "lat" with 7 turns "a?x=1&lat=5#f" into "a?x=1&lat=7#f",
		// and every occurrence of the parameter is replaced.
		Pattern pattern = Pattern.compile("([?&]" + Pattern.quote(name) + "=)[^&#]*");
		Matcher matcher = pattern.matcher(url);
		if (matcher.find()) {
			return matcher.replaceAll("$1" + encoded);
		}
		// The fragment is split off so that UrlBuilder adds the parameter to the query and the
		// "#…" part is put back at the end. "a?x=1#top" keeps "#top" last.
		int hash = url.indexOf('#');
		String base = hash >= 0 ? url.substring(0, hash) : url;
		String fragment = hash >= 0 ? url.substring(hash) : "";
		return UrlBuilder.fromStr(base).add(name, value).toString() + fragment;
	}

	/**
	 * Any status other than 200 fails, including other 2xx codes. A malformed URL or an unknown
	 * charset also ends as an IOException. Both finally blocks close the stream and disconnect,
	 * even when reading fails.
	 */
	static String download(String url) throws IOException {
		if (TextUtils.isEmpty(url)) {
			throw new IOException("no url");
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
		connection.setReadTimeout(READ_TIMEOUT_MS);
		try {
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " from " + url);
			}
			InputStream input = connection.getInputStream();
			try {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int read;
				while ((read = input.read(buffer)) != -1) {
					body.write(buffer, 0, read);
				}
				// Decodes only after the whole body is in memory, so multi-byte characters split
				// across buffer reads are not broken.
				return new String(body.toByteArray(), charsetOf(connection.getContentType()));
			} finally {
				input.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	private static String charsetOf(String contentType) {
		if (contentType != null) {
			// Takes the charset token up to ";" or whitespace and strips quotes, so `text/xml;
			// charset="ISO-8859-1"` gives ISO-8859-1.
			Matcher matcher = Pattern.compile("charset=([^;\\s]+)", Pattern.CASE_INSENSITIVE).matcher(contentType);
			if (matcher.find()) {
				return matcher.group(1).replace("\"", "");
			}
		}
		return "UTF-8";
	}

	/**
	 * Download errors, parser exceptions and a null model all become onError, or onTimeout for
	 * timeouts. A JsonStorable whose getLoadComplete is false counts as unreadable too, so onReady
	 * only ever gets a non-null, complete model.
	 */
	private <T> void load(final String url, final Parser<T> parser, final HandlerWrapper handler,
			final DataCallback<T> callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				T data;
				try {
					data = parser.parse(download(url));
					if (data == null || (data instanceof JsonStorable && !((JsonStorable) data).getLoadComplete())) {
						throw new IOException("unreadable answer from " + url);
					}
				} catch (Exception e) {
					LogFactory.get().w(MirabexHttpUtils.class, "request failed: " + url, e);
					deliverFailure(handler, callback, e);
					return;
				}
				// Kept outside the try, so nothing thrown while posting the result is reported as
				// a request failure.
				deliverReady(handler, callback, data);
			}
		});
	}

	private static <T> void deliverReady(HandlerWrapper handler, final DataCallback<T> callback, final T data) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.onReady(data);
			}
		});
	}

	/**
	 * A timeout is passed on as itself. Any other exception with a null message is wrapped, so a
	 * bare NullPointerException reaches onError as an IOException whose message is
	 * "java.lang.NullPointerException" and whose cause is the original.
	 */
	private static <T> void deliverFailure(HandlerWrapper handler, final DataCallback<T> callback, Exception e) {
		if (e instanceof SocketTimeoutException) {
			final SocketTimeoutException timeout = (SocketTimeoutException) e;
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.onTimeout(timeout);
				}
			});
		} else {
			// Callers log getMessage(), which must not be null.
			final Exception error = e.getMessage() != null ? e : new IOException(e.toString(), e);
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.onError(error);
				}
			});
		}
	}
}
