// The feeds of the loopback stand-in station server (stubs/server): each answer is computed from the
// request and the data files.
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds every answer of the stand-in server. Templates (profile, page master, navigation control)
 * get the asking address for {base}, the station's fields for {id}, {name}, {call_sign}, {phone}
 * and {group}, and image links and digests for {img:NAME} and {md5:NAME}. Each station plays its
 * rotation of songs around the clock, so now-playing, recently played and most played follow the
 * time of the request.
 */
class Feeds {

	static final Charset UTF8 = Charset.forName("UTF-8");
	static final String JSON = "application/json; charset=utf-8";
	static final int PLAYLIST_PAGE = 6;
	static final int PLAYLIST_TOTAL = 30;
	static final int PODCAST_PAGE = 4;
	static final int EPISODE_PAGE = 5;
	static final String[] DAYS = { "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday" };

	private final JSONObject group;
	private final Map<Integer, JSONObject> stations = new HashMap<Integer, JSONObject>();
	private final Map<String, JSONObject> songs = new HashMap<String, JSONObject>();
	private final JSONObject podcasts;
	private final JSONObject schedule;
	private final JSONObject news;
	private final JSONObject prerolls;
	private final JSONObject rss;
	private final JSONObject youtube;
	private final JSONObject weather;
	private final JSONObject geoip;
	private final String profileTemplate;
	private final String pageMasterTemplate;
	private final String navControlTemplate;
	private final Map<Integer, AtomicInteger> prerollCounters = new ConcurrentHashMap<Integer, AtomicInteger>();
	private volatile long fixedNow;

	Feeds(File dataDir) throws IOException {
		try {
			group = new JSONObject(read(dataDir, "group.json"));
			JSONObject master = group.getJSONObject("master");
			stations.put(master.getInt("station_id"), master);
			JSONArray list = group.getJSONArray("stations");
			for (int i = 0; i < list.length(); i++) {
				stations.put(list.getJSONObject(i).getInt("station_id"), list.getJSONObject(i));
			}
			JSONArray songList = new JSONObject(read(dataDir, "songs.json")).getJSONArray("songs");
			for (int i = 0; i < songList.length(); i++) {
				songs.put(songList.getJSONObject(i).getString("song_id"), songList.getJSONObject(i));
			}
			podcasts = new JSONObject(read(dataDir, "podcasts.json"));
			schedule = new JSONObject(read(dataDir, "schedule.json"));
			news = new JSONObject(read(dataDir, "news.json"));
			prerolls = new JSONObject(read(dataDir, "prerolls.json"));
			rss = new JSONObject(read(dataDir, "rss.json"));
			youtube = new JSONObject(read(dataDir, "youtube.json"));
			weather = new JSONObject(read(dataDir, "weather.json"));
			geoip = new JSONObject(read(dataDir, "geoip.json"));
		} catch (JSONException e) {
			throw new IOException("bad data file in " + dataDir, e);
		}
		profileTemplate = read(dataDir, "profile.json");
		pageMasterTemplate = read(dataDir, "page_master.json");
		navControlTemplate = read(dataDir, "nav_control.json");
	}

	private static String read(File dir, String name) throws IOException {
		return new String(Files.readAllBytes(new File(dir, name).toPath()), UTF8);
	}

	void setNow(long millis) {
		fixedNow = millis;
	}

	long now() {
		return fixedNow != 0 ? fixedNow : System.currentTimeMillis();
	}

	/** Routes the request to its feed. */
	Response answer(Request request) throws JSONException {
		String[] parts = request.path.replaceAll("^/+|/+$", "").split("/");
		String first = parts[0];
		if (first.equals("station") && parts.length >= 3) {
			JSONObject station = parts[1].equals("master") ? group.getJSONObject("master") : station(parts[1]);
			if (station == null) {
				return Response.error(404, "no station " + parts[1]);
			}
			return stationFeed(request, station, parts);
		}
		if (first.equals("group") && parts.length == 2 && parts[1].equals("stations")) {
			return stationList(request);
		}
		if (first.equals("img") && parts.length == 2 && parts[1].endsWith(".png")) {
			String name = parts[1].substring(0, parts[1].length() - 4);
			int width = request.intParam("w", Media.DEFAULT_IMAGE_SIZE, 1, 2048);
			int height = request.intParam("h", Media.DEFAULT_IMAGE_SIZE, 1, 2048);
			return new Response(200, "image/png", Media.png(name, width, height));
		}
		if (first.equals("audio") && parts.length == 2 && parts[1].endsWith(".wav")) {
			String name = parts[1].substring(0, parts[1].length() - 4);
			return new Response(200, "audio/wav", Media.wav(name, request.intParam("seconds", 1, 1, 120)));
		}
		if (first.equals("geoip")) {
			return geoIp(request);
		}
		if (first.equals("weather") && parts.length == 2 && parts[1].equals("audio")) {
			return weatherAudio(request);
		}
		if (first.equals("weather") && parts.length == 2 && parts[1].equals("page")) {
			return weatherPage(request);
		}
		if (first.equals("youtube") && parts.length == 3 && parts[2].equals("search")) {
			return youtubeSearch(request);
		}
		if (first.equals("web") && parts.length == 2) {
			return webPage(request, parts[1]);
		}
		if (first.equals("recording")) {
			return recording(request);
		}
		if (first.equals("track")) {
			return Response.json(new JSONObject().put("status", "ok").put("ad", request.param("ad", "")));
		}
		return Response.error(404, "nothing at " + request.path);
	}

	private Response stationFeed(Request request, JSONObject station, String[] parts) throws JSONException {
		String feed = parts[2];
		if (parts.length == 3) {
			if (feed.equals("profile")) {
				return Response.json(new JSONObject(expand(profileTemplate, request.base, station)));
			}
			if (feed.equals("page_master")) {
				return Response.json(new JSONObject(expand(pageMasterTemplate, request.base, station)));
			}
			if (feed.equals("nav_control")) {
				JSONObject nav = new JSONObject(expand(navControlTemplate, request.base, station));
				JSONObject bar = nav.getJSONObject("htaskbar");
				bar.put("count", bar.getJSONArray("items").length());
				return Response.json(nav);
			}
			if (feed.equals("current_master")) {
				return currentMaster(request, station);
			}
			if (feed.equals("playlist")) {
				return playlist(request, station, false);
			}
			if (feed.equals("most_played")) {
				return playlist(request, station, true);
			}
			if (feed.equals("podcasts")) {
				return podcastList(request, station);
			}
			if (feed.equals("schedule")) {
				return schedule(request, station);
			}
			if (feed.equals("slider")) {
				return slider(request, station);
			}
			if (feed.equals("breaking_news")) {
				return breakingNews(request, station);
			}
			if (feed.equals("preroll")) {
				return preroll(request, station);
			}
			if (feed.equals("stream_alert")) {
				return Response.json(new JSONObject().put("status", "ok").put("station_id", station.getInt("station_id")));
			}
			if (feed.equals("text")) {
				return textMessage(request, station);
			}
		}
		if (parts.length == 4 && feed.equals("song")) {
			return songInfo(request, station, parts[3]);
		}
		if (parts.length == 4 && feed.equals("rss")) {
			return rssFeed(request, station, parts[3]);
		}
		if (parts.length == 5 && feed.equals("podcasts") && parts[4].equals("episodes")) {
			return episodes(request, station, parts[3]);
		}
		return Response.error(404, "nothing at " + request.path);
	}

	// ---- the station group

	private Response stationList(Request request) throws JSONException {
		List<JSONObject> items = new ArrayList<JSONObject>();
		TreeSet<String> genres = new TreeSet<String>();
		TreeSet<String> cities = new TreeSet<String>();
		JSONArray list = group.getJSONArray("stations");
		Double lat = request.doubleParam("lat");
		Double lon = request.doubleParam("lon");
		if ((request.params.containsKey("lat") || request.params.containsKey("lon")) && (lat == null || lon == null)) {
			return Response.error(400, "lat and lon must both be numbers");
		}
		for (int i = 0; i < list.length(); i++) {
			JSONObject station = list.getJSONObject(i);
			int id = station.getInt("station_id");
			JSONObject item = new JSONObject();
			item.put("station_id", id);
			item.put("display_station_name", station.getString("display_station_name"));
			item.put("call_sign", station.getString("call_sign"));
			item.put("logo_url", imageUrl(request.base, "logo_" + id));
			item.put("logo_md5", Media.pngMd5("logo_" + id));
			item.put("station_profile_url", request.base + "/station/" + id + "/profile");
			item.put("genre", station.getString("genre"));
			item.put("city", station.getString("city"));
			item.put("lat", station.getDouble("lat"));
			item.put("lon", station.getDouble("lon"));
			if (lat != null) {
				item.put("distance_km", Math.round(distanceKm(lat, lon, station.getDouble("lat"), station.getDouble("lon")) * 10) / 10.0);
			}
			items.add(item);
			genres.add(station.getString("genre"));
			cities.add(station.getString("city"));
		}
		if (lat != null) {
			Collections.sort(items, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject a, JSONObject b) {
					return Double.compare(a.optDouble("distance_km"), b.optDouble("distance_km"));
				}
			});
		}
		JSONObject result = new JSONObject();
		result.put("group_name", group.getString("group_name"));
		result.put("genres", new JSONArray(genres));
		result.put("cities", new JSONArray(cities));
		result.put("items", new JSONArray(items));
		return Response.json(result);
	}

	// ---- what is playing: each station loops its rotation, aligned to the epoch

	/** One song of a station's rotation and the second it started. */
	static class Play {
		final JSONObject song;
		final long start;
		final long seconds;

		Play(JSONObject song, long start, long seconds) {
			this.song = song;
			this.start = start;
			this.seconds = seconds;
		}
	}

	/** The song the station plays at the given second. */
	Play playAt(JSONObject station, long second) throws JSONException {
		JSONArray rotation = station.getJSONArray("rotation");
		long loop = 0;
		for (int i = 0; i < rotation.length(); i++) {
			loop += songs.get(rotation.getString(i)).getLong("seconds");
		}
		long loopStart = second - Math.floorMod(second, loop);
		long position = second - loopStart;
		for (int i = 0; i < rotation.length(); i++) {
			JSONObject song = songs.get(rotation.getString(i));
			long length = song.getLong("seconds");
			if (position < length) {
				return new Play(song, second - position, length);
			}
			position -= length;
		}
		throw new IllegalStateException("rotation of " + station.getInt("station_id"));
	}

	private Response currentMaster(Request request, JSONObject station) throws JSONException {
		long second = now() / 1000;
		Play play = playAt(station, second);
		Play next = playAt(station, play.start + play.seconds);
		JSONObject song = play.song;
		String songId = song.getString("song_id");

		JSONObject item = new JSONObject();
		item.put("line1", "Now playing on " + station.getString("display_station_name"));
		item.put("line2", song.getString("title"));
		item.put("line3", song.getString("artist"));
		item.put("line2_color", "FFFFFF");
		item.put("line3_color", "FFCC00");
		item.put("cell_img", imageUrl(request.base, "cover_" + songId));
		item.put("cell_img_md5", Media.pngMd5("cover_" + songId));
		item.put("cell_atm_type", "web1");
		item.put("cell_atm_url", songPageUrl(request.base, station, songId));
		item.put("breaking_news", false);
		item.put("text_lines", new JSONArray()
				.put("Album: " + song.getString("album"))
				.put("Next: " + next.song.getString("title") + " - " + next.song.getString("artist")));
		JSONArray items = new JSONArray().put(item);

		long left = play.start + play.seconds - second;
		JSONObject result = new JSONObject();
		result.put("poll", Math.max(5, Math.min(30, left)));
		result.put("poll_url", request.base + "/station/" + station.getInt("station_id") + "/current_master");
		result.put("items_md5", Media.md5(items.toString().getBytes(UTF8)));
		result.put("items", items);
		return Response.json(result);
	}

	/**
	 * Recently played (newest first) or most played today, in pages of PLAYLIST_PAGE. The page
	 * links carry the time of the first page ("at"), so later pages continue the same list.
	 */
	private Response playlist(Request request, JSONObject station, boolean mostPlayed) throws JSONException {
		int stationId = station.getInt("station_id");
		long at = request.longParam("at", now() / 1000);
		int page = request.intParam("page", 1, 1, 1000);
		List<JSONObject> all = new ArrayList<JSONObject>();
		SimpleDateFormat clock = new SimpleDateFormat("HH:mm", Locale.US);

		if (mostPlayed) {
			final Map<String, Integer> counts = playsToday(station, at);
			List<String> ids = new ArrayList<String>(counts.keySet());
			Collections.sort(ids, new Comparator<String>() {
				@Override
				public int compare(String a, String b) {
					int byCount = counts.get(b) - counts.get(a);
					return byCount != 0 ? byCount : a.compareTo(b);
				}
			});
			for (String id : ids) {
				int plays = counts.get(id);
				all.add(playlistItem(request.base, station, songs.get(id), id,
						plays + (plays == 1 ? " play today" : " plays today")));
			}
		} else {
			Play play = playAt(station, at);
			while (all.size() < PLAYLIST_TOTAL) {
				play = playAt(station, play.start - 1);
				JSONObject song = play.song;
				all.add(playlistItem(request.base, station, song, stationId + "-" + play.start,
						"Played at " + clock.format(new Date(play.start * 1000))));
			}
		}
		// PlaylistParser reads the items in rows of three.
		all = all.subList(0, all.size() - all.size() % 3);

		int from = Math.min((page - 1) * PLAYLIST_PAGE, all.size());
		int to = Math.min(from + PLAYLIST_PAGE, all.size());
		boolean last = to >= all.size();
		JSONObject result = adFields(new JSONObject());
		result.put("page_title", mostPlayed ? "Most Played Today" : "Recently Played");
		result.put("items", new JSONArray(all.subList(from, to)));
		result.put("nxt_lst_url", last ? "" : request.base + "/station/" + stationId + "/"
				+ (mostPlayed ? "most_played" : "playlist") + "?page=" + (page + 1) + "&at=" + at);
		result.put("eol", last ? "1" : "0");
		return Response.json(result);
	}

	private JSONObject playlistItem(String base, JSONObject station, JSONObject song, String playlistId, String line3)
			throws JSONException {
		String songId = song.getString("song_id");
		JSONObject item = new JSONObject();
		item.put("playlist_id", playlistId);
		item.put("song_id", songId);
		item.put("line1", song.getString("title"));
		item.put("line2", song.getString("artist"));
		item.put("line3", line3);
		item.put("line4", song.getString("album"));
		item.put("line5", song.getString("year"));
		item.put("cover_art", imageUrl(base, "cover_" + songId));
		item.put("nxt_scrn_url", base + "/station/" + station.getInt("station_id") + "/song/" + songId);
		item.put("view_type", "song");
		return item;
	}

	/** How often each song of the rotation started between local midnight and the given second. */
	private Map<String, Integer> playsToday(JSONObject station, long at) throws JSONException {
		Calendar midnight = Calendar.getInstance();
		midnight.setTimeInMillis(at * 1000);
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		Map<String, Integer> counts = new HashMap<String, Integer>();
		JSONArray rotation = station.getJSONArray("rotation");
		for (int i = 0; i < rotation.length(); i++) {
			counts.put(rotation.getString(i), 0);
		}
		Play play = playAt(station, at);
		while (play.start >= midnight.getTimeInMillis() / 1000) {
			String id = play.song.getString("song_id");
			counts.put(id, counts.get(id) + 1);
			play = playAt(station, play.start - 1);
		}
		return counts;
	}

	private Response songInfo(Request request, JSONObject station, String songId) throws JSONException {
		JSONObject song = songs.get(songId);
		if (song == null) {
			return Response.error(404, "no song " + songId);
		}
		String base = request.base;
		long seconds = song.getLong("seconds");
		JSONObject tracks = new JSONObject();
		JSONArray trackList = song.getJSONArray("tracks");
		for (int i = 0; i < trackList.length(); i++) {
			tracks.put(Integer.toString(i + 1), trackList.getString(i));
		}
		JSONObject result = new JSONObject();
		result.put("song_id", songId);
		result.put("artist_id", "a-" + song.getString("artist").toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-"));
		result.put("album_id", "al-" + song.getString("album").toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-"));
		result.put("cover_art", imageUrl(base, "cover_" + songId));
		result.put("line1", song.getString("title"));
		result.put("line2", song.getString("artist"));
		result.put("line3", song.getString("album"));
		result.put("line4", song.getString("year"));
		result.put("line5", song.getString("genre"));
		result.put("line6", (seconds / 60) + ":" + String.format(Locale.US, "%02d", seconds % 60));
		result.put("line7", "Played on " + station.getString("display_station_name"));
		result.put("line8", trackList.length() + " tracks");
		result.put("album_song", new JSONObject().put("items", tracks));
		result.put("album_review", song.getString("album") + " by " + song.getString("artist") + ", " + song.getString("year") + ".");
		result.put("lyrics_url", base + "/web/lyrics?song=" + songId);
		result.put("audio_url", base + "/audio/sample_" + songId + ".wav?seconds=10");
		result.put("video_url", base + "/audio/video_" + songId + ".wav?seconds=10");
		result.put("merchant_name", "Sample Music Store");
		result.put("merchant_source_id", "store-" + songId);
		result.put("merc_song_url", base + "/web/buy?song=" + songId);
		result.put("merc_album_url", base + "/web/buy?album=" + result.getString("album_id"));
		result.put("merc_artist_url", base + "/web/buy?artist=" + result.getString("artist_id"));
		result.put("merc_video_url", base + "/web/buy?video=" + songId);
		result.put("time_taken", "0.01");
		return Response.json(result);
	}

	// ---- podcasts

	private Response podcastList(Request request, JSONObject station) throws JSONException {
		boolean video = "1".equals(request.param("video", "0"));
		int page = request.intParam("page", 1, 1, 1000);
		int stationId = station.getInt("station_id");
		List<JSONObject> all = new ArrayList<JSONObject>();
		JSONArray shows = podcasts.getJSONArray("shows");
		for (int i = 0; i < shows.length(); i++) {
			JSONObject show = shows.getJSONObject(i);
			if (show.getBoolean("video") != video) {
				continue;
			}
			String id = show.getString("podcast_id");
			JSONObject item = new JSONObject();
			item.put("podcast_id", id);
			item.put("line1", show.getString("name"));
			item.put("line2", show.getString("description"));
			item.put("line3", show.getString("additional"));
			item.put("img_url", imageUrl(request.base, "podcast_" + id));
			item.put("img_url_md5", Media.pngMd5("podcast_" + id));
			item.put("img_width", Integer.toString(Media.DEFAULT_IMAGE_SIZE));
			item.put("img_height", Integer.toString(Media.DEFAULT_IMAGE_SIZE));
			item.put("tag_id", show.getString("category").toLowerCase(Locale.US));
			item.put("category_name", show.getString("category"));
			item.put("nxt_scrn_url", request.base + "/station/" + stationId + "/podcasts/" + id + "/episodes");
			all.add(item);
		}
		int from = Math.min((page - 1) * PODCAST_PAGE, all.size());
		int to = Math.min(from + PODCAST_PAGE, all.size());
		boolean last = to >= all.size();
		JSONObject result = adFields(new JSONObject());
		result.put("items", new JSONArray(all.subList(from, to)));
		result.put("nxt_lst_url", last ? "" : request.base + "/station/" + stationId + "/podcasts?"
				+ (video ? "video=1&" : "") + "page=" + (page + 1));
		result.put("eol", last ? "1" : "0");
		return Response.json(result);
	}

	private Response episodes(Request request, JSONObject station, String podcastId) throws JSONException {
		JSONObject show = null;
		JSONArray shows = podcasts.getJSONArray("shows");
		for (int i = 0; i < shows.length(); i++) {
			if (shows.getJSONObject(i).getString("podcast_id").equals(podcastId)) {
				show = shows.getJSONObject(i);
			}
		}
		if (show == null) {
			return Response.error(404, "no podcast " + podcastId);
		}
		int page = request.intParam("page", 1, 1, 1000);
		boolean video = show.getBoolean("video");
		JSONArray list = show.getJSONArray("episodes");
		int from = Math.min((page - 1) * EPISODE_PAGE, list.length());
		int to = Math.min(from + EPISODE_PAGE, list.length());
		boolean last = to >= list.length();
		JSONArray items = new JSONArray();
		for (int i = from; i < to; i++) {
			JSONObject episode = list.getJSONObject(i);
			String id = episode.getString("episode_id");
			String media = request.base + "/audio/episode_" + id + ".wav?seconds=" + episode.getInt("seconds");
			JSONObject item = new JSONObject();
			item.put("episode_id", id);
			item.put("line1", episode.getString("title"));
			item.put("line2", episode.getString("description"));
			item.put("audio_url", media);
			// A video show's episode opens in the video player; the stand-in has no video, so the
			// player gets the episode's sound.
			item.put("nxt_scrn_url", video ? media : "");
			items.put(item);
		}
		JSONObject result = adFields(new JSONObject());
		result.put("podcast_id", podcastId);
		result.put("line1", show.getString("name"));
		result.put("line2", show.getString("description"));
		result.put("img_url", imageUrl(request.base, "podcast_" + podcastId));
		result.put("img_md5", Media.pngMd5("podcast_" + podcastId));
		result.put("img_width", Integer.toString(Media.DEFAULT_IMAGE_SIZE));
		result.put("img_height", Integer.toString(Media.DEFAULT_IMAGE_SIZE));
		result.put("items", items);
		result.put("nxt_lst_url", last ? "" : request.base + "/station/" + station.getInt("station_id")
				+ "/podcasts/" + podcastId + "/episodes?page=" + (page + 1));
		result.put("eol", last ? "1" : "0");
		return Response.json(result);
	}

	// ---- schedule and slider

	/** The week, Monday first; the show on air now is marked active "1". */
	private Response schedule(Request request, JSONObject station) throws JSONException {
		int stationId = station.getInt("station_id");
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(now());
		String today = DAYS[(now.get(Calendar.DAY_OF_WEEK) + 5) % 7];
		String time = String.format(Locale.US, "%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
		JSONArray week = new JSONArray();
		JSONArray shows = schedule.getJSONArray("shows");
		for (int d = 0; d < DAYS.length; d++) {
			JSONArray day = new JSONArray();
			for (int s = 0; s < shows.length(); s++) {
				JSONObject show = shows.getJSONObject(s);
				if (!contains(show.getJSONArray("days"), DAYS[d])) {
					continue;
				}
				String start = show.getString("start_time");
				String end = show.getString("end_time");
				boolean onAir = DAYS[d].equals(today) && start.compareTo(time) <= 0 && time.compareTo(end) < 0;
				JSONObject item = new JSONObject();
				item.put("station_schedule_id", stationId + "-" + s + "-" + d);
				item.put("station_id", Integer.toString(stationId));
				item.put("show_name", show.getString("show_name"));
				item.put("image_file", imageUrl(request.base, show.getString("image")));
				item.put("show_url", request.base + "/web/show?station=" + stationId + "&show=" + s);
				item.put("start_time", start);
				item.put("end_time", end);
				item.put("last_edited_user_id", "1");
				item.put("day_of_week", DAYS[d]);
				item.put("active", onAir ? "1" : "0");
				day.put(item);
			}
			week.put(day);
		}
		return Response.json(new JSONObject().put("items", week));
	}

	/** The next three songs, in the shape SliderMasterParser reads. */
	private Response slider(Request request, JSONObject station) throws JSONException {
		int stationId = station.getInt("station_id");
		SimpleDateFormat clock = new SimpleDateFormat("HH:mm", Locale.US);
		Play play = playAt(station, now() / 1000);
		JSONArray items = new JSONArray();
		for (int i = 0; i < 3; i++) {
			play = playAt(station, play.start + play.seconds);
			String songId = play.song.getString("song_id");
			String size = Integer.toString(Media.DEFAULT_IMAGE_SIZE);
			JSONObject item = new JSONObject();
			item.put("slider_cell_id", stationId + "-" + play.start);
			item.put("cell_img", imageUrl(request.base, "cover_" + songId));
			item.put("cell_img_md5", Media.pngMd5("cover_" + songId));
			item.put("cell_img_width", size);
			item.put("cell_img_height", size);
			String[] lines = { "Coming up at " + clock.format(new Date(play.start * 1000)), play.song.getString("title"),
					play.song.getString("artist"), play.song.getString("album") };
			String[] colours = { "FFFFFF", "FFCC00", "FFFFFF", "CCCCCC" };
			for (int line = 0; line < lines.length; line++) {
				item.put("line" + (line + 1), lines[line]);
				item.put("line" + (line + 1) + "_color", colours[line]);
				item.put("line" + (line + 1) + "_alpha", line < 2 ? "255" : "200");
			}
			for (String image : new String[] { "cell_bar_img", "cell_atn_img" }) {
				String name = image.equals("cell_bar_img") ? "slider_bar" : "slider_action";
				item.put(image, imageUrl(request.base, name));
				item.put(image + "_md5", Media.pngMd5(name));
				item.put(image + "_width", size);
				item.put(image + "_height", size);
			}
			item.put("cell_atn_type", "web1");
			item.put("cell_atn_url", songPageUrl(request.base, station, songId));
			item.put("cell_type", "1");
			item.put("cell_md5", Media.md5(item.toString().getBytes(UTF8)));
			items.put(item);
		}
		JSONObject result = new JSONObject();
		result.put("slider_id", "slider-" + stationId);
		result.put("city", station.getString("city"));
		result.put("state", "IL");
		result.put("datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(now())));
		result.put("slider_type", "1");
		result.put("s_content", "");
		result.put("view_type", "1");
		result.put("pause_duration", "5");
		result.put("cont_on_interact", "1");
		result.put("pause_on_interact", "1");
		result.put("poll", 30);
		result.put("poll_url", request.base + "/station/" + stationId + "/slider");
		result.put("items_md5", Media.md5(items.toString().getBytes(UTF8)));
		result.put("items", items);
		return Response.json(result);
	}

	// ---- news and ads

	/** The headlines of the current news slot: per_request items, moving on every interval. */
	private Response breakingNews(Request request, JSONObject station) throws JSONException {
		int interval = news.getInt("interval");
		int count = news.getInt("per_request");
		JSONArray all = news.getJSONArray("items");
		long slot = now() / 1000 / interval;
		JSONArray items = new JSONArray();
		for (int i = 0; i < Math.min(count, all.length()); i++) {
			int index = (int) ((slot * count + i) % all.length());
			JSONObject headline = all.getJSONObject(index);
			JSONObject item = new JSONObject();
			item.put("news_id", "news-" + index);
			item.put("audio_url", request.base + "/audio/news_" + index + ".wav?seconds=" + headline.getInt("seconds"));
			item.put("line1", "Breaking News");
			item.put("line2", headline.getString("headline"));
			item.put("line3", headline.getString("source"));
			items.put(item);
		}
		return Response.json(new JSONObject().put("interval", interval).put("items", items));
	}

	/** The next ad of the station's round, with its tracking URLs. */
	private Response preroll(Request request, JSONObject station) throws JSONException {
		int stationId = station.getInt("station_id");
		AtomicInteger counter = prerollCounters.get(stationId);
		if (counter == null) {
			prerollCounters.putIfAbsent(stationId, new AtomicInteger());
			counter = prerollCounters.get(stationId);
		}
		JSONArray ads = prerolls.getJSONArray("ads");
		JSONObject ad = ads.getJSONObject(counter.getAndIncrement() % ads.length());
		return Response.json(prerollJson(request.base, stationId, ad, prerolls.getInt("interval")));
	}

	private JSONObject prerollJson(String base, int stationId, JSONObject ad, int interval) throws JSONException {
		String id = ad.getString("ad_id");
		JSONArray tracking = new JSONArray();
		for (int i = 1; i <= ad.optInt("trackers", 1); i++) {
			tracking.put(base + "/track?ad=" + id + "&station=" + stationId + "&n=" + i);
		}
		JSONObject result = new JSONObject();
		result.put("audio_url", base + "/audio/preroll_" + id + ".wav?seconds=" + ad.getInt("seconds"));
		result.put("audio_interval", interval);
		result.put("tracking_urls", tracking);
		return result;
	}

	// ---- RSS

	private Response rssFeed(Request request, JSONObject station, String name) throws JSONException {
		JSONObject feed = rss.getJSONObject("feeds").optJSONObject(name);
		if (feed == null) {
			return Response.error(404, "no feed " + name);
		}
		int stationId = station.getInt("station_id");
		SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		JSONArray items = feed.getJSONArray("items");
		int count = request.intParam("count", items.length(), 0, items.length());
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.append("<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\">\n<channel>\n");
		tag(xml, "title", feed.getString("title") + " - " + station.getString("display_station_name"));
		tag(xml, "link", request.base + "/web/" + name + "?station=" + stationId);
		tag(xml, "description", feed.getString("title"));
		tag(xml, "lastBuildDate", rfc822.format(new Date(now())));
		for (int i = 0; i < count; i++) {
			JSONObject item = items.getJSONObject(i);
			String id = item.getString("id");
			boolean youtubeItem = "youtube".equals(item.optString("source"));
			xml.append("<item>\n");
			tag(xml, "title", item.getString("title"));
			tag(xml, "link", request.base + "/web/article?station=" + stationId + "&feed=" + name + "&id=" + id);
			tag(xml, "description", item.getString("description"));
			tag(xml, "pubDate", rfc822.format(new Date(now() - item.getLong("minutes_ago") * 60000)));
			if (youtubeItem) {
				tag(xml, "guid", item.getString("video_id"));
				xml.append("<source url=\"").append(escape(request.base + "/youtube/channel/UCsample" + stationId))
						.append("\">youtube</source>\n");
			} else {
				tag(xml, "guid", stationId + "-" + name + "-" + id);
			}
			xml.append("<media:thumbnail url=\"").append(escape(imageUrl(request.base, "rss_" + id)))
					.append("\" width=\"").append(Media.DEFAULT_IMAGE_SIZE)
					.append("\" height=\"").append(Media.DEFAULT_IMAGE_SIZE)
					.append("\" md5=\"").append(Media.pngMd5("rss_" + id)).append("\"/>\n");
			xml.append("</item>\n");
		}
		xml.append("</channel>\n</rss>\n");
		return new Response(200, "application/rss+xml; charset=utf-8", xml.toString().getBytes(UTF8));
	}

	private static void tag(StringBuilder xml, String name, String text) {
		xml.append('<').append(name).append('>').append(escape(text)).append("</").append(name).append(">\n");
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---- outside services

	/** The telize shape: ip, country_code, country; the address is the caller's or ?ip=. */
	private Response geoIp(Request request) throws JSONException {
		String ip = request.param("ip", request.remoteAddress);
		JSONObject match = geoip.getJSONObject("default");
		JSONArray ranges = geoip.getJSONArray("ranges");
		for (int i = 0; i < ranges.length(); i++) {
			if (ip.startsWith(ranges.getJSONObject(i).getString("prefix"))) {
				match = ranges.getJSONObject(i);
				break;
			}
		}
		return Response.json(new JSONObject().put("ip", ip).put("country_code", match.getString("country_code"))
				.put("country", match.getString("country")));
	}

	/** The city of the weather data nearest to lat/lon, or null when none is close enough. */
	private JSONObject weatherCity(Double lat, Double lon) throws JSONException {
		JSONObject nearest = null;
		double best = weather.getDouble("max_distance_km");
		JSONArray cities = weather.getJSONArray("cities");
		for (int i = 0; i < cities.length(); i++) {
			JSONObject city = cities.getJSONObject(i);
			double distance = distanceKm(lat, lon, city.getDouble("lat"), city.getDouble("lon"));
			if (distance <= best) {
				best = distance;
				nearest = city;
			}
		}
		return nearest;
	}

	/** The spoken report for lat/lon; a JSON "error" when the place is missing or not covered. */
	private Response weatherAudio(Request request) throws JSONException {
		Double lat = request.doubleParam("lat");
		Double lon = request.doubleParam("lon");
		if (lat == null || lon == null) {
			return Response.json(new JSONObject().put("error", "The location is missing."));
		}
		JSONObject city = weatherCity(lat, lon);
		if (city == null) {
			return Response.json(new JSONObject().put("error", "There is no weather report for this area."));
		}
		String name = city.getString("city").toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "_");
		JSONObject preroll = weather.getJSONObject("preroll");
		JSONObject result = new JSONObject();
		result.put("city", city.getString("city"));
		result.put("forecast", city.getString("forecast"));
		result.put("lead_audio", request.base + "/audio/weather_lead.wav?seconds=2");
		result.put("forecast_audio", request.base + "/audio/weather_" + name + ".wav?seconds=" + city.getInt("seconds"));
		result.put("preroll_audio", prerollJson(request.base, 0, preroll, preroll.getInt("interval")));
		return Response.json(result);
	}

	private Response weatherPage(Request request) throws JSONException {
		Double lat = request.doubleParam("lat");
		Double lon = request.doubleParam("lon");
		JSONObject city = lat != null && lon != null ? weatherCity(lat, lon) : null;
		String body = city != null
				? "<h1>Weather for " + escape(city.getString("city")) + "</h1><p>" + escape(city.getString("forecast")) + "</p>"
				: "<h1>Weather</h1><p>" + (lat == null || lon == null ? "Your location is unknown." : "There is no forecast for this area.") + "</p>";
		return Response.html("Weather", body);
	}

	/** A YouTube Data API v3 search answer for ?channelId, newest first, paged by pageToken. */
	private Response youtubeSearch(Request request) throws JSONException {
		// Only the presence of a key is checked here, and any non-empty key is accepted; the
		// YouTube Data API also rejects keys that are not valid.
		if (request.param("key", "").length() == 0) {
			JSONObject error = new JSONObject().put("code", 403).put("message", "The request is missing a valid API key.");
			return new Response(403, JSON, new JSONObject().put("error", error).toString().getBytes(UTF8));
		}
		String channelId = request.param("channelId", "");
		JSONObject station = channelId.startsWith("UCsample") ? station(channelId.substring("UCsample".length())) : null;
		int max = request.intParam("maxResults", 5, 0, 50);
		String token = request.param("pageToken", "");
		// The page token is "PT" followed by the result offset, unlike the API's opaque tokens; a
		// token without that prefix starts from the first result.
		int offset = token.startsWith("PT") ? Integer.parseInt(token.substring(2)) : 0;

		List<JSONObject> videos = new ArrayList<JSONObject>();
		if (station != null) {
			JSONArray list = youtube.getJSONArray("videos");
			for (int i = 0; i < list.length(); i++) {
				videos.add(list.getJSONObject(i));
			}
			// Results are always sorted newest first, and any order parameter is ignored; the
			// API's search list defaults to relevance order.
			Collections.sort(videos, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject a, JSONObject b) {
					return a.optInt("hours_ago") - b.optInt("hours_ago");
				}
			});
		}
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		String channelTitle = station != null ? station.getString("display_station_name") : "";
		JSONArray items = new JSONArray();
		int end = Math.min(videos.size(), offset + max);
		for (int i = offset; i < end; i++) {
			JSONObject video = videos.get(i);
			String videoId = video.getString("video_id");
			String published = iso.format(new Date(now() - video.getLong("hours_ago") * 3600000L));
			JSONObject thumbnails = new JSONObject()
					.put("default", thumbnail(request.base, videoId, 120, 90))
					.put("medium", thumbnail(request.base, videoId, 320, 180))
					.put("high", thumbnail(request.base, videoId, 480, 360));
			JSONObject snippet = new JSONObject().put("publishedAt", published).put("channelId", channelId)
					.put("title", video.getString("title")).put("description", video.getString("description"))
					.put("thumbnails", thumbnails).put("channelTitle", channelTitle)
					.put("liveBroadcastContent", "none").put("publishTime", published);
			items.put(new JSONObject().put("kind", "youtube#searchResult").put("etag", Media.md5(videoId.getBytes(UTF8)))
					.put("id", new JSONObject().put("kind", "youtube#video").put("videoId", videoId))
					.put("snippet", snippet));
		}
		JSONObject result = new JSONObject();
		result.put("kind", "youtube#searchListResponse");
		result.put("etag", Media.md5(items.toString().getBytes(UTF8)));
		if (end < videos.size()) {
			result.put("nextPageToken", "PT" + end);
		}
		if (offset > 0) {
			result.put("prevPageToken", "PT" + Math.max(0, offset - max));
		}
		result.put("regionCode", "US");
		result.put("pageInfo", new JSONObject().put("totalResults", videos.size()).put("resultsPerPage", max));
		result.put("items", items);
		return Response.json(result);
	}

	private static JSONObject thumbnail(String base, String videoId, int width, int height) throws JSONException {
		return new JSONObject().put("url", base + "/img/yt_" + videoId + ".png?w=" + width + "&h=" + height)
				.put("width", width).put("height", height);
	}

	// ---- pages and uploads

	private Response webPage(Request request, String page) {
		StringBuilder body = new StringBuilder("<h1>").append(escape(page)).append("</h1><ul>");
		for (Map.Entry<String, String> param : request.params.entrySet()) {
			body.append("<li>").append(escape(param.getKey())).append(": ").append(escape(param.getValue())).append("</li>");
		}
		body.append("</ul>");
		return Response.html(page, body.toString());
	}

	/** A text message to the station: the form (or query) fields message and email. */
	private Response textMessage(Request request, JSONObject station) throws JSONException {
		if (request.param("message", "").trim().length() == 0) {
			return Response.error(400, "empty message");
		}
		return Response.json(new JSONObject().put("status", "ok").put("station_id", station.getInt("station_id"))
				.put("email", request.param("email", "")));
	}

	/** A voice message: the body is the recording, ?station_name says for whom. */
	private Response recording(Request request) throws JSONException {
		if (request.body.length == 0) {
			return Response.error(400, "empty recording");
		}
		return Response.json(new JSONObject().put("status", "ok").put("bytes", request.body.length)
				.put("station_name", request.param("station_name", "")));
	}

	// ---- helpers

	private JSONObject station(String id) {
		try {
			return stations.get(Integer.valueOf(id));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static JSONObject adFields(JSONObject result) throws JSONException {
		for (String key : new String[] { "ad_interstitial_image_site_id", "ad_interstitial_image_partner_id",
				"ad_interstitial_image_parameters", "ad_interstitial_image_width", "ad_interstitial_image_height",
				"ad_list_site_id", "ad_list_partner_id", "ad_list_parameters", "ad_list_width", "ad_list_height", "ad_list_poll" }) {
			result.put(key, "");
		}
		return result;
	}

	private static boolean contains(JSONArray array, String value) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			if (array.getString(i).equals(value)) {
				return true;
			}
		}
		return false;
	}

	static String imageUrl(String base, String name) {
		return base + "/img/" + name + ".png";
	}

	private static String songPageUrl(String base, JSONObject station, String songId) throws JSONException {
		return base + "/web/song?station=" + station.getInt("station_id") + "&song=" + songId;
	}

	static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static final Pattern PLACEHOLDER = Pattern.compile("\\{(img|md5):([A-Za-z0-9_]+)\\}");

	/** Fills a template's placeholders; values are escaped for a JSON string. */
	String expand(String template, String base, JSONObject station) throws JSONException {
		String id = Integer.toString(station.getInt("station_id"));
		String text = template.replace("{base}", base).replace("{id}", id)
				.replace("{name}", jsonText(station.getString("display_station_name")))
				.replace("{call_sign}", jsonText(station.getString("call_sign")))
				.replace("{phone}", jsonText(station.getString("phone")))
				.replace("{group}", jsonText(group.getString("group_name")));
		Matcher matcher = PLACEHOLDER.matcher(text);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			String value = matcher.group(1).equals("img") ? imageUrl(base, matcher.group(2)) : Media.pngMd5(matcher.group(2));
			matcher.appendReplacement(result, Matcher.quoteReplacement(value));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	private static String jsonText(String value) {
		String quoted = JSONObject.quote(value);
		return quoted.substring(1, quoted.length() - 1);
	}

	/** What the server was asked. */
	static class Request {
		final String base;
		final String path;
		final Map<String, String> params;
		final byte[] body;
		final String remoteAddress;

		Request(String base, String path, Map<String, String> params, byte[] body, String remoteAddress) {
			this.base = base;
			this.path = path;
			this.params = params;
			this.body = body;
			this.remoteAddress = remoteAddress;
		}

		String param(String name, String fallback) {
			String value = params.get(name);
			return value != null ? value : fallback;
		}

		int intParam(String name, int fallback, int min, int max) {
			try {
				return Math.max(min, Math.min(max, Integer.parseInt(param(name, Integer.toString(fallback)).trim())));
			} catch (NumberFormatException e) {
				return fallback;
			}
		}

		long longParam(String name, long fallback) {
			try {
				return Long.parseLong(param(name, Long.toString(fallback)).trim());
			} catch (NumberFormatException e) {
				return fallback;
			}
		}

		/** @return the number, or null when the parameter is missing, empty or not a number */
		Double doubleParam(String name) {
			try {
				return Double.valueOf(param(name, "").trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
	}

	/** What the server answers. */
	static class Response {
		final int status;
		final String contentType;
		final byte[] body;

		Response(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		static Response json(JSONObject json) {
			return new Response(200, JSON, json.toString().getBytes(UTF8));
		}

		static Response html(String title, String body) {
			String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title)
					+ "</title></head><body>" + body + "</body></html>";
			return new Response(200, "text/html; charset=utf-8", page.getBytes(UTF8));
		}

		static Response error(int status, String message) {
			String json = "{\"error\":" + JSONObject.quote(message) + "}";
			return new Response(status, JSON, json.getBytes(UTF8));
		}
	}
}
