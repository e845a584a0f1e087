/*
 * Maps one episode's JSON onto an Episode and always returns an object, so callers such as
 * DownloadItemParser need no null check.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.Episode;
import com.norvazo.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses one episode, an element of the episodes page "items"; missing fields become "". Empty or
 * malformed input gives an empty episode.
 */
public class EpisodeParser implements Parser<Episode> {

	public static final String KEY_ID = "episode_id";
	public static final String KEY_TITLE = "line1";
	public static final String KEY_DESCRIPTION = "line2";
	public static final String KEY_AUDIO_URL = "audio_url";
	public static final String KEY_NEXT_SCREEN_URL = "nxt_scrn_url";

	@Override
	public Episode parse(String content) {
		Episode episode = new Episode();
		if (!TextUtils.isEmpty(content)) {
			try {
				// Only this constructor can throw, so malformed text leaves every field as the new
				// Episode holds it, not set to "".
				JSONObject json = new JSONObject(content);
				episode.setId(json.optString(KEY_ID, ""));
				episode.setEpisodeTitle(json.optString(KEY_TITLE, ""));
				episode.setEpisodeDescription(json.optString(KEY_DESCRIPTION, ""));
				episode.setAudioUrl(json.optString(KEY_AUDIO_URL, ""));
				episode.setNxtScrnUrl(json.optString(KEY_NEXT_SCREEN_URL, ""));
			} catch (JSONException e) {
				LogFactory.get().e(EpisodeParser.class, "Episode parser error ", e);
			}
		}
		return episode;
	}
}
