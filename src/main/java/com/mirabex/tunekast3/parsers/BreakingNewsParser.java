/*
 * Builds a BreakingNews from one JSON object. The interval defaults to 0, and each object in the
 * optional "items" array becomes one item holding its "audio_url" ("" when absent) and its whole
 * JSON text.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.BreakingNews;
import com.mirabex.tunekast3.models.BreakingNewsItem;
import com.norvazo.logging.LogFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the breaking news; each item keeps its own JSON for the now-playing text. Returns null for
 * empty or malformed input.
 */
public class BreakingNewsParser implements Parser<BreakingNews> {

	@Override
	public BreakingNews parse(String content) {
		if (TextUtils.isEmpty(content)) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(content);
			BreakingNews news = new BreakingNews();
			news.setInterval(json.optInt("interval", 0));
			JSONArray items = json.optJSONArray("items");
			if (items != null) {
				for (int i = 0; i < items.length(); i++) {
					// Entries that are not JSON objects, such as strings or numbers, are skipped,
					// so the item count can be lower than the array length.
					JSONObject itemJson = items.optJSONObject(i);
					if (itemJson != null) {
						BreakingNewsItem item = new BreakingNewsItem();
						item.setAudioUrl(itemJson.optString("audio_url", ""));
						item.setJsonData(itemJson.toString());
						news.addItem(item);
					}
				}
			}
			return news;
		} catch (JSONException e) {
			LogFactory.get().e(BreakingNewsParser.class, "can't parse breaking news", e);
			return null;
		}
	}
}
