/*
 * Builds a PageMaster from the layout JSON: ad settings at the top level, then one PageMasterPage
 * per object in "pages", built by parsePage from the page's own settings and its cells. Only the
 * JSONObject constructor can throw, so a missing or wrongly typed page or cell field falls back to
 * "" or 0 instead of failing the master. The same ad keys are read at both the top level and the
 * page level, each into its own object.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.PageMasterPage;
import com.norvazo.logging.LogFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the page master with its content blocks ("pages") and their cells; returns null for empty
 * or malformed input.
 */
public class PageMasterParser implements Parser<PageMaster> {

	@Override
	public PageMaster parse(String content) {
		if (TextUtils.isEmpty(content)) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(content);
			PageMaster pageMaster = new PageMaster();
			// Ad width and height stay strings, while ad_poll is read as an int that is 0 when
			// missing.
			pageMaster.setAdWidth(json.optString("ad_width", ""));
			pageMaster.setAdHeight(json.optString("ad_height", ""));
			pageMaster.setAdPoll(json.optInt("ad_poll", 0));
			pageMaster.setAdParamaters(json.optString("ad_parameters", ""));
			pageMaster.setAdSiteId(json.optString("ad_site_id", ""));
			pageMaster.setAdPartnerId(json.optString("ad_partner_id", ""));
			JSONArray pages = json.optJSONArray("pages");
			if (pages != null) {
				for (int i = 0; i < pages.length(); i++) {
					// Non-object entries in "pages" are skipped, so a page's index here can differ
					// from its index in the JSON.
					JSONObject page = pages.optJSONObject(i);
					if (page != null) {
						pageMaster.getPages().add(parsePage(page));
					}
				}
			}
			return pageMaster;
		} catch (JSONException e) {
			LogFactory.get().e(PageMasterParser.class, "can't parse page master", e);
			return null;
		}
	}

	private PageMasterPage parsePage(JSONObject json) {
		PageMasterPage page = new PageMasterPage();
		page.setBlockType(json.optString("block_type", ""));
		page.setLayoutPauseDuration(json.optInt("layout_pause_duration", 0));
		page.setLayoutPollUrl(json.optString("layout_poll_url", ""));
		page.setTitle(json.optString("title", ""));
		page.setViewStyle(json.optInt("view_style", 0));
		page.setTextAlign(json.optInt("text_align", 0));
		// Clamped to at least one: a missing key gives 1, 0 or -2 become 1, and 3 stays 3, so
		// every page lays out at least one cell per row.
		page.setCellsPerRow(Math.max(1, json.optInt("cells_per_row", 1)));
		page.setRssUrl(json.optString("rss_url", ""));
		page.setRssHeadlines(json.optInt("rss_headlines", 0));
		page.setMoreText(json.optString("more_text", ""));
		page.setMoreMenuName(json.optString("more_menu_name", ""));
		page.setMoreUrl(json.optString("more_url", ""));
		page.setAdWidth(json.optString("ad_width", ""));
		page.setAdHeight(json.optString("ad_height", ""));
		page.setAdParameters(json.optString("ad_parameters", ""));
		page.setAdSiteId(json.optString("ad_site_id", ""));
		page.setAdPartnerId(json.optString("ad_partner_id", ""));
		JSONArray cells = json.optJSONArray("cells");
		if (cells != null) {
			for (int i = 0; i < cells.length(); i++) {
				// Cells that are not objects are dropped, and the rest keep the JSON's order.
				JSONObject cellJson = cells.optJSONObject(i);
				if (cellJson != null) {
					PageMasterPage.Cell cell = new PageMasterPage.Cell();
					// content_type is an int that is 0 when missing, while img_width and
					// img_height are kept as strings.
					cell.setContentType(cellJson.optInt("content_type", 0));
					cell.setTitle(cellJson.optString("title", ""));
					cell.setLine1(cellJson.optString("line1", ""));
					cell.setUrl(cellJson.optString("url", ""));
					cell.setDestType(cellJson.optString("dest_type", ""));
					cell.setNextScreenTitle(cellJson.optString("nxt_scrn_title", ""));
					cell.setImgUrl(cellJson.optString("img_url", ""));
					cell.setImgMd5(cellJson.optString("img_md5", ""));
					cell.setImgWidth(cellJson.optString("img_width", ""));
					cell.setImgHeight(cellJson.optString("img_height", ""));
					cell.setEpisodeId(cellJson.optString("episode_id", ""));
					cell.setPodcastShow(cellJson.optString("podcast_show", ""));
					page.getCells().add(cell);
				}
			}
		}
		return page;
	}
}
