package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.WeatherAudio;
import com.norvazo.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a spoken weather report; the optional "preroll_audio" object has the pre-roll ad's keys.
 * Returns null for empty or malformed input.
 */
public class WeatherAudioParser implements Parser<WeatherAudio> {

	@Override
	public WeatherAudio parse(String content) {
		if (TextUtils.isEmpty(content)) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(content);
			WeatherAudio weather = new WeatherAudio();
			weather.setLeadAudio(json.optString("lead_audio", ""));
			weather.setForecastAudio(json.optString("forecast_audio", ""));
			JSONObject preroll = json.optJSONObject("preroll_audio");
			if (preroll != null) {
				// The object form of PrerollAudioParser does not throw, so a bad pre-roll cannot
				// fail the weather report. Without "preroll_audio" the pre-roll stays unset.
				weather.setPrerollAudio(new PrerollAudioParser().parse(preroll));
			}
			return weather;
		} catch (JSONException e) {
			LogFactory.get().e(WeatherAudioParser.class, "can't parse weather audio", e);
			return null;
		}
	}
}
