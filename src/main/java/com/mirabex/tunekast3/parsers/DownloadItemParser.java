/*
 * Rebuilds a DownloadItem from the JSON that DownloadItem.getJson writes. The nested episode goes
 * through EpisodeParser, and the other fields are flat values under the KEY_ constants. A missing
 * text field comes back as null rather than "", and a missing counter or flag as 0 or false, so
 * JSON that lacks a field still parses.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.DownloadItem;
import com.norvazo.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads back the JSON of DownloadItem.getJson (the episode nested under "episode"). Empty or
 * malformed input gives null.
 */
public class DownloadItemParser implements Parser<DownloadItem> {

	/**
	 * These names are shared with the writer. Renaming one makes a value written under the old
	 * name read back as its default.
	 */
	public static final String KEY_EPISODE = "episode";
	public static final String KEY_FILE_PATH = "file_path";
	public static final String KEY_DOWNLOAD_COMPLETE = "download_complete";
	public static final String KEY_HAS_DOWNLOAD_ERRORS = "has_download_errors";
	public static final String KEY_TOTAL_BYTES = "total_bytes";
	public static final String KEY_DOWNLOADED_BYTES = "downloaded_bytes";
	public static final String KEY_PODCAST_IMG_URL = "podcast_img_url";
	public static final String KEY_PODCAST_IMG_MD5 = "podcast_img_md5";
	public static final String KEY_PODCAST_IMG_WIDTH = "podcast_img_width";
	public static final String KEY_PODCAST_IMG_HEIGHT = "podcast_img_height";
	public static final String KEY_PODCAST_NAME = "podcast_name";
	public static final String KEY_PODCAST_DESCRIPTION = "podcast_description";
	public static final String KEY_STATION_NAME = "station_name";
	public static final String KEY_STATION_URL = "station_url";
	public static final String KEY_TRACK_NAME = "track_name";

	@Override
	public DownloadItem parse(String content) {
		if (TextUtils.isEmpty(content)) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(content);
			DownloadItem item = new DownloadItem();
			JSONObject episode = json.optJSONObject(KEY_EPISODE);
			if (episode != null) {
				// The episode object is turned back into text for EpisodeParser, which never
				// returns null, so any "episode" object yields an Episode. Without one, setEpisode
				// is not called.
				item.setEpisode(new EpisodeParser().parse(episode.toString()));
			}
			item.setFilePath(json.optString(KEY_FILE_PATH, null));
			item.setDownloadComplete(json.optBoolean(KEY_DOWNLOAD_COMPLETE, false));
			item.setHasDownloadErrors(json.optBoolean(KEY_HAS_DOWNLOAD_ERRORS, false));
			// Byte counts are read as long, so sizes above Integer.MAX_VALUE bytes keep their
			// value.
			item.setTotalBytes(json.optLong(KEY_TOTAL_BYTES, 0));
			item.setDownloadedBytes(json.optLong(KEY_DOWNLOADED_BYTES, 0));
			item.setPodcastImgUrl(json.optString(KEY_PODCAST_IMG_URL, null));
			item.setPodcastImgMd5(json.optString(KEY_PODCAST_IMG_MD5, null));
			item.setPodcastImgWidth(json.optString(KEY_PODCAST_IMG_WIDTH, null));
			item.setPodcastImgHeight(json.optString(KEY_PODCAST_IMG_HEIGHT, null));
			item.setPodcastName(json.optString(KEY_PODCAST_NAME, null));
			item.setPodcastDescription(json.optString(KEY_PODCAST_DESCRIPTION, null));
			item.setStationName(json.optString(KEY_STATION_NAME, null));
			item.setStationUrl(json.optString(KEY_STATION_URL, null));
			item.setTrackName(json.optString(KEY_TRACK_NAME, null));
			return item;
		} catch (JSONException e) {
			LogFactory.get().e(DownloadItemParser.class, "DownloadItem parser error ", e);
			return null;
		}
	}
}
