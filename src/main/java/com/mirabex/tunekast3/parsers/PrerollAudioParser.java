/*
 * Reads a pre-roll audio ad: its audio URL, its interval and its list of tracking URLs. The
 * package-private parse(JSONObject) does the work and cannot throw, so WeatherAudioParser reuses
 * it on an object nested in its own feed.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.PrerollAudio;
import com.norvazo.logging.LogFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a pre-roll audio ad; returns null for empty or malformed input.
 */
public class PrerollAudioParser implements Parser<PrerollAudio> {

	@Override
	public PrerollAudio parse(String content) {
		if (TextUtils.isEmpty(content)) {
			return null;
		}
		try {
			return parse(new JSONObject(content));
		} catch (JSONException e) {
			LogFactory.get().e(PrerollAudioParser.class, "can't parse pre-roll audio", e);
			return null;
		}
	}

	PrerollAudio parse(JSONObject json) {
		PrerollAudio preroll = new PrerollAudio();
		preroll.setAudioUrl(json.optString("audio_url", ""));
		preroll.setAudioInterval(json.optInt("audio_interval", 0));
		JSONArray tracking = json.optJSONArray("tracking_urls");
		if (tracking != null) {
			for (int i = 0; i < tracking.length(); i++) {
				String url = tracking.optString(i, "");
				// Empty entries are dropped, so every stored tracking URL is non-empty.
				if (!TextUtils.isEmpty(url)) {
					preroll.getAudioTrackingUrls().add(url);
				}
			}
		}
		return preroll;
	}
}
