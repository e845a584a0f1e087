/*
 * Fills a MultistationMaster with the optional genre and city lists and the station list from
 * "items". Missing "genres" or "cities" leave those lists as the model constructs them.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.MultistationItem;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.norvazo.logging.LogFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a station group or its nearby list; returns null for empty or malformed input.
 */
public class MultistationMasterParser implements Parser<MultistationMaster> {

	@Override
	public MultistationMaster parse(String content) {
		if (TextUtils.isEmpty(content)) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(content);
			MultistationMaster master = new MultistationMaster();
			JSONArray genres = json.optJSONArray("genres");
			if (genres != null) {
				for (int i = 0; i < genres.length(); i++) {
					master.getGenres().add(genres.optString(i, ""));
				}
			}
			JSONArray cities = json.optJSONArray("cities");
			if (cities != null) {
				for (int i = 0; i < cities.length(); i++) {
					master.getCites().add(cities.optString(i, ""));
				}
			}
			// The station list is required: a missing or non-array "items" makes getJSONArray
			// throw, and the whole result becomes null.
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				// Entries that are not objects are skipped, and the rest keep their order. Missing
				// fields become "", and a missing station_id becomes 0.
				JSONObject itemJson = items.optJSONObject(i);
				if (itemJson != null) {
					MultistationItem item = new MultistationItem();
					item.setStationId(itemJson.optInt("station_id", 0));
					item.setDisplayStationName(itemJson.optString("display_station_name", ""));
					item.setLogoUrl(itemJson.optString("logo_url", ""));
					item.setLogoMd5(itemJson.optString("logo_md5", ""));
					item.setStationProfileUrl(itemJson.optString("station_profile_url", ""));
					item.setGenre(itemJson.optString("genre", ""));
					item.setCity(itemJson.optString("city", ""));
					master.getStations().add(item);
				}
			}
			return master;
		} catch (JSONException e) {
			LogFactory.get().e(MultistationMasterParser.class, "can't parse station list", e);
			return null;
		}
	}
}
