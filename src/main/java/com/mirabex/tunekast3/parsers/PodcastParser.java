/*
 * Builds a Podcast listing from a JSON page. Ad and paging fields are copied with empty defaults,
 * each "items" element becomes a PodcastItem through PodcastItemParser, and an end-of-list flag is
 * derived if the server sent none. The "items" array is mandatory: without it, or with malformed
 * text, the error is logged and the returned Podcast lacks setLoadComplete(true).
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.Podcast;
import com.mirabex.tunekast3.models.PodcastItem;
import com.norvazo.logging.LogFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PodcastParser implements Parser<Podcast> {

    @Override
    public Podcast parse(String input) {
        Podcast podcast = new Podcast();

        if (!TextUtils.isEmpty(input)) {
            try {
                JSONObject json = new JSONObject(input);

                podcast.setJsonData(input);
                podcast.setAdInterstitialImageSiteId(json.optString("ad_interstitial_image_site_id", ""));
                podcast.setAdInterstitialImagePartnerId(json.optString("ad_interstitial_image_partner_id", ""));
                podcast.setAdInterstitialImageParameters(json.optString("ad_interstitial_image_parameters", ""));
                podcast.setAdInterstitialImageWidth(json.optString("ad_interstitial_image_width", ""));
                podcast.setAdInterstitialImageHeight(json.optString("ad_interstitial_image_height", ""));
                podcast.setAdListSiteId(json.optString("ad_list_site_id", ""));
                podcast.setAdListPartnerId(json.optString("ad_list_partner_id", ""));
                podcast.setAdListParameters(json.optString("ad_list_parameters", ""));
                podcast.setAdListWidth(json.optString("ad_list_width", ""));
                podcast.setAdListHeight(json.optString("ad_list_height", ""));
                podcast.setAdListPollTime(json.optString("ad_list_poll", ""));
                podcast.setUrl(json.optString("internal_url", ""));
                podcast.setTitle(json.optString("internal_title", ""));
                podcast.setVideo(json.optBoolean("internal_video", false));
                podcast.setNextListUrl(json.optString("nxt_lst_url", ""));

                String eol = json.optString("eol", "");

                JSONArray itemsJSONArray = json.getJSONArray("items");
                // One parser instance serves every item; PodcastItemParser holds no fields, so
                // reusing it is equivalent to creating a new one each time.
                PodcastItemParser podcastItemParser = new PodcastItemParser();
                if (itemsJSONArray != null) {
                    for (int i = 0; i < itemsJSONArray.length(); i++) {
                        // getJSONObject throws on a non-object element and abandons the rest of
                        // the list; items added before it remain on the Podcast.
                        JSONObject item = itemsJSONArray.getJSONObject(i);
                        PodcastItem podcastItem = podcastItemParser.parse(item.toString());
                        podcast.addPodcastItem(podcastItem);
                    }
                }

                // Example: with no "eol" key, a page of 20 items yields "0" and an empty page
                // yields "1". An explicit value, even "1" with items present, is kept.
                if (TextUtils.isEmpty(eol)) {
                    if (itemsJSONArray.length() > 0) {
                        eol = "0";
                    } else {
                        eol = "1";
                    }
                }

                podcast.setEol(eol);
                podcast.setLoadComplete(true);
            }
            catch (JSONException e) {
                LogFactory.get().e(PodcastParser.class, "Podcast Parser error ", e);
            }
        }

        System.gc();
        return podcast;
    }

}
