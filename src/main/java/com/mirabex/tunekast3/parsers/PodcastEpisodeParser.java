/*
 * Turns a JSON string for one podcast's episode list into a PodcastEpisode. Header fields are
 * copied with empty-string defaults, each element of the required "items" array is handed as text
 * to a fresh EpisodeParser, and an end-of-list flag is settled last. A null, empty or malformed
 * input still returns an object, but without setLoadComplete(true), so callers can tell a full
 * parse by that flag. Any JSONException is logged and the partly filled object is returned.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.norvazo.logging.LogFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PodcastEpisodeParser implements Parser<PodcastEpisode> {

    @Override
    public PodcastEpisode parse(String input) {
        PodcastEpisode podcastEpisode = new PodcastEpisode();

        if (!TextUtils.isEmpty(input)) {
            try {
                JSONObject json = new JSONObject(input);

                // The raw input is stored before any field is read, so a failure after this point
                // still leaves the text on the returned object.
                podcastEpisode.setJsonData(input);
                podcastEpisode.setAdInterstitialImageSiteId(json.optString("ad_interstitial_image_site_id", ""));
                podcastEpisode.setAdInterstitialImagePartnerId(json.optString("ad_interstitial_image_partner_id", ""));
                podcastEpisode.setAdInterstitialImageParameters(json.optString("ad_interstitial_image_parameters", ""));
                podcastEpisode.setAdInterstitialImageWidth(json.optString("ad_interstitial_image_width", ""));
                podcastEpisode.setAdInterstitialImageHeight(json.optString("ad_interstitial_image_height", ""));
                podcastEpisode.setAdListSiteId(json.optString("ad_list_site_id", ""));
                podcastEpisode.setAdListPartnerId(json.optString("ad_list_partner_id", ""));
                podcastEpisode.setAdListParameters(json.optString("ad_list_parameters", ""));
                podcastEpisode.setAdListWidth(json.optString("ad_list_width", ""));
                podcastEpisode.setAdListHeight(json.optString("ad_list_height", ""));
                podcastEpisode.setAdListPollTime(json.optString("ad_list_poll", ""));
                podcastEpisode.setPodcastId(json.optString("podcast_id", ""));
                podcastEpisode.setPodcastName(json.optString("line1", ""));
                podcastEpisode.setPodcastDescription(json.optString("line2", ""));
                podcastEpisode.setImgUrl(json.optString("img_url", ""));
                podcastEpisode.setImgUrlMd5(json.optString("img_md5", ""));
                podcastEpisode.setImgWidth(json.optString("img_width", ""));
                podcastEpisode.setImgHeight(json.optString("img_height", ""));
                podcastEpisode.setNextListUrl(json.optString("nxt_lst_url", ""));
                podcastEpisode.setName(json.optString("internal_name", ""));
                podcastEpisode.setVideo(json.optBoolean("internal_video", false));

                // Read before the items so that an explicit "eol" from the server is kept as sent;
                // only an absent or empty one is derived below.
                String eol = json.optString("eol", "");

                // getJSONArray throws when "items" is missing or not an array. That jumps to the
                // catch with the header fields already set but setLoadComplete(true) skipped.
                JSONArray itemsJSONArray = json.getJSONArray("items");

                if (itemsJSONArray != null) {
                    for (int i = 0; i < itemsJSONArray.length(); i++) {
                        // A non-object element throws here and aborts the whole list, not just
                        // that episode; each episode is re-serialized with toString and parsed
                        // afresh from text.
                        JSONObject item = itemsJSONArray.getJSONObject(i);
                        EpisodeParser episodeParser = new EpisodeParser();
                        Episode episode = episodeParser.parse(item.toString());
                        podcastEpisode.addEpisode(episode);
                    }
                }

                // Fallback flag: with no "eol", three items give "0" and an empty array gives "1".
                if (TextUtils.isEmpty(eol)) {
                    if (itemsJSONArray.length() > 0) {
                        eol = "0";
                    } else {
                        eol = "1";
                    }
                }

                podcastEpisode.setEol(eol);
                podcastEpisode.setLoadComplete(true);
            }
            catch (JSONException e) {
                LogFactory.get().e(PodcastParser.class, "PodcastEpisode Parser error ", e);
            }
        }

        System.gc();
        return podcastEpisode;
    }

}
