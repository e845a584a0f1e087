/*
 * Turns one search page into a YoutubeChannel: the token for the next page, and one
 * YoutubeVideoEpisode for each result that names a video. A missing or non-array "items" makes
 * getJSONArray throw, so the whole page becomes null; other missing fields fall back to "".
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.YoutubeChannel;
import com.mirabex.tunekast3.models.YoutubeVideoEpisode;
import com.norvazo.logging.LogFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses one page of a YouTube Data API v3 search answer ("items" of id.videoId and snippet,
 * "nextPageToken"); returns null for empty or malformed input.
 */
public class YoutubeChannelParser implements Parser<YoutubeChannel> {

	@Override
	public YoutubeChannel parse(String content) {
		if (TextUtils.isEmpty(content)) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(content);
			YoutubeChannel channel = new YoutubeChannel();
			// An empty token means the answer named no further page.
			channel.setNextPageToken(json.optString("nextPageToken", ""));
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.optJSONObject(i);
				JSONObject id = item != null ? item.optJSONObject("id") : null;
				// Results that are not objects, or whose id has no videoId, are skipped, so the
				// episode count can be lower than the item count.
				if (id == null || TextUtils.isEmpty(id.optString("videoId", ""))) {
					continue;
				}
				YoutubeVideoEpisode episode = new YoutubeVideoEpisode();
				episode.setVideoId(id.optString("videoId", ""));
				JSONObject snippet = item.optJSONObject("snippet");
				if (snippet != null) {
					episode.setTitle(snippet.optString("title", ""));
					episode.setDescription(snippet.optString("description", ""));
					JSONObject thumbnails = snippet.optJSONObject("thumbnails");
					// Only the default-size thumbnail is read. Without it, the episode's thumbnail
					// URL stays as the model constructs it.
					JSONObject thumbnail = thumbnails != null ? thumbnails.optJSONObject("default") : null;
					if (thumbnail != null) {
						episode.setDefaultThumbnailsUrl(thumbnail.optString("url", ""));
					}
				}
				channel.getEpisodes().add(episode);
			}
			return channel;
		} catch (JSONException e) {
			LogFactory.get().e(YoutubeChannelParser.class, "can't parse youtube search", e);
			return null;
		}
	}
}
