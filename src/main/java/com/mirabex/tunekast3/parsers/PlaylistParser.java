/*
 * Builds a Playlist from a JSON string: first the page-level ad, paging and end-of-list settings,
 * then the "items" array grouped into PlaylistCell rows of three PlaylistItem objects each.
 * getPlaylistItem maps one item object to a PlaylistItem and reads every missing key as "". The
 * load-complete flag is set only when parsing reaches the end without a JSONException, and empty
 * input returns an unfilled Playlist.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;
import android.util.Log;

import com.mirabex.tunekast3.models.Playlist;
import com.mirabex.tunekast3.models.PlaylistCell;
import com.mirabex.tunekast3.models.PlaylistItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistParser implements Parser<Playlist>{
	
	public PlaylistParser() {
	}

	@Override
	public Playlist parse(String content) {
		Playlist playlist = new Playlist();
		if(!TextUtils.isEmpty(content)) {
			try{
				JSONObject jsonObject = new JSONObject(content);
				playlist.setJsonData(content);
				playlist.setPageTitle(jsonObject.optString("page_title", ""));
				playlist.setAdImageSiteId(jsonObject.optString("ad_interstitial_image_site_id", ""));
				playlist.setAdImagePartnerId(jsonObject.optString("ad_interstitial_image_partner_id", ""));
				playlist.setAdImageParameters(jsonObject.optString("ad_interstitial_image_parameters", ""));
				playlist.setAdImageWidth(jsonObject.optString("ad_interstitial_image_width", ""));
				playlist.setAdImageHeight(jsonObject.optString("ad_interstitial_image_height", ""));
				
				playlist.setAdListSiteId(jsonObject.optString("ad_list_site_id", ""));
				playlist.setAdListPartnerId(jsonObject.optString("ad_list_partner_id", ""));
				playlist.setAdListParameters(jsonObject.optString("ad_list_parameters", ""));
				playlist.setAdListWidth(jsonObject.optString("ad_list_width", ""));
				playlist.setAdListHeight(jsonObject.optString("ad_list_height", ""));
				playlist.setAdListPollTime(jsonObject.optString("ad_list_poll", ""));
			
				playlist.setNextListUrl(jsonObject.optString("nxt_lst_url", ""));

				playlist.setEol(jsonObject.optString("eol", ""));

				playlist.setUrl(jsonObject.optString("internal_url", ""));
				playlist.setStationName(jsonObject.optString("internal_stationName", ""));

				playlist.setTitle(jsonObject.optString("internal_title", ""));

				// A missing "items" key throws here, so the page-level fields stay set but the
				// playlist is not marked complete.
				JSONArray jsonItems = jsonObject.getJSONArray("items");
				
				if (jsonItems != null){
					int length = jsonItems.length();
					// Reads the items three at a time, one cell per group, so six items give two
					// cells. If the length is not a multiple of three, get throws JSONException
					// past the end of the array; the catch logs it, cells built before that point
					// stay in the playlist, and loadComplete stays false.
					for (int i = 0; i < length ; i += 3) {
						PlaylistCell cell = new PlaylistCell();						
						cell.setFirstPlaylistItem(getPlaylistItem((JSONObject) jsonItems.get(i)));
						cell.setSecondPlaylistItem(getPlaylistItem((JSONObject) jsonItems.get(i+1)));
						cell.setThirdPlaylistItem(getPlaylistItem((JSONObject) jsonItems.get(i+2)));
						 
						playlist.addPlaylistItem(cell);
					}
				}
				playlist.setLoadComplete(true);
			}catch(JSONException e){
				// Logs only the exception message, not the stack trace.
				Log.e(PlaylistParser.class.getSimpleName(), e.getMessage());				
			}
		}
		System.gc();
		return playlist;
	}

    /**
     * Copies ten string fields from one item object, with "" for any key that is absent.
     */
    private PlaylistItem getPlaylistItem(final JSONObject object) {
        PlaylistItem temp = new PlaylistItem();
        temp.setPlaylistId(object.optString("playlist_id", ""));
        temp.setSongId(object.optString("song_id", ""));
        temp.setLine1(object.optString("line1", ""));
        temp.setLine3(object.optString("line3", ""));
        temp.setLine2(object.optString("line2", ""));
        temp.setCoverArt(object.optString("cover_art", ""));
        temp.setNextScreenUrl(object.optString("nxt_scrn_url", ""));
        temp.setViewType(object.optString("view_type", ""));
        temp.setLine4(object.optString("line4", ""));
        temp.setLine5(object.optString("line5", ""));
        return temp;
    }

}
