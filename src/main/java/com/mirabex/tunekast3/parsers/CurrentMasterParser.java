/*
 * Turns the now-playing feed into a CurrentMaster with one CurrentMasterItem per object in
 * "items", each built by parseItem. Only the JSONObject constructor can throw, so a missing or
 * wrongly typed field falls back to "" or 0 instead of failing the whole feed.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.CurrentMasterItem;
import com.norvazo.logging.LogFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the now-playing feed; returns null for empty or malformed input.
 */
public class CurrentMasterParser implements Parser<CurrentMaster> {

	@Override
	public CurrentMaster parse(String content) {
		if (TextUtils.isEmpty(content)) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(content);
			CurrentMaster currentMaster = new CurrentMaster();
			// The raw text is kept because CurrentMasterModelAdapter.isChanged compares it when
			// either feed lacks an items_md5.
			currentMaster.setJsonData(content);
			// A missing poll gives 0, which CurrentPlayingPollingController replaces with
			// DEFAULT_POLL_INTERVAL; an empty poll_url is later set to the fetch URL by
			// CurrentMasterModelAdapter.load.
			currentMaster.setPollInterval(json.optInt("poll", 0));
			currentMaster.setPollUrl(json.optString("poll_url", ""));
			currentMaster.setItemsMd5(json.optString("items_md5", ""));
			JSONArray items = json.optJSONArray("items");
			if (items != null) {
				List<CurrentMasterItem> list = new ArrayList<CurrentMasterItem>();
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.optJSONObject(i);
					// Elements that are not objects are skipped, so the list can be shorter than
					// "items".
					if (item != null) {
						list.add(parseItem(item));
					}
				}
				currentMaster.setCurrentMasterItems(list);
			}
			return currentMaster;
		} catch (JSONException e) {
			LogFactory.get().e(CurrentMasterParser.class, "can't parse current master", e);
			return null;
		}
	}

	private CurrentMasterItem parseItem(JSONObject json) {
		CurrentMasterItem item = new CurrentMasterItem();
		item.setLine1(json.optString("line1", ""));
		item.setLine2(json.optString("line2", ""));
		item.setLine3(json.optString("line3", ""));
		item.setLine2Color(json.optString("line2_color", ""));
		item.setLine3Color(json.optString("line3_color", ""));
		item.setCellImageUrl(json.optString("cell_img", ""));
		item.setCellImageMd5(json.optString("cell_img_md5", ""));
		item.setCellAtmType(json.optString("cell_atm_type", ""));
		item.setCellAtmUrl(json.optString("cell_atm_url", ""));
		// Read through StationProfileParser.isTrue, so true, "yes" and 1 all count as breaking
		// news.
		item.setBreakingNews(StationProfileParser.isTrue(json, "breaking_news"));
		JSONArray lines = json.optJSONArray("text_lines");
		if (lines != null) {
			for (int i = 0; i < lines.length(); i++) {
				item.addTextLine(lines.optString(i, ""));
			}
		}
		return item;
	}
}
