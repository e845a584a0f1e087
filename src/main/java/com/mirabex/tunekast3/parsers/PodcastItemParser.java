/*
 * Maps one podcast entry's JSON text onto a PodcastItem, reading each field with an empty-string
 * default so that absent keys never throw. A null, empty or malformed input leaves loadComplete
 * unset; errors are logged and the object is returned either way.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.PodcastItem;
import com.norvazo.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class PodcastItemParser implements Parser<PodcastItem> {

    @Override
    public PodcastItem parse(String input) {
        PodcastItem podcastItem = new PodcastItem();

        if (!TextUtils.isEmpty(input)) {
            try {
                JSONObject json = new JSONObject(input);

                podcastItem.setJsonData(input);
                podcastItem.setPodcastId(json.optString("vpodcast_id", ""));
                // "podcast_id" wins when present; without it the "vpodcast_id" read stays.
                if (json.has("podcast_id")) {
                    podcastItem.setPodcastId(json.optString("podcast_id", ""));
                }
                podcastItem.setPodcastName(json.optString("line1", ""));
                podcastItem.setPodcastDescription(json.optString("line2", ""));
                podcastItem.setPodcastAdditionalDescription(json.optString("line3", ""));
                podcastItem.setImgUrl(json.optString("img_url", ""));
                // The image checksum key here is "img_url_md5", unlike the "img_md5" key that
                // PodcastEpisodeParser reads.
                podcastItem.setImgUrlMd5(json.optString("img_url_md5", ""));
                podcastItem.setImgWidth(json.optString("img_width", ""));
                podcastItem.setImgHeight(json.optString("img_height", ""));
                podcastItem.setTagId(json.optString("tag_id", ""));
                podcastItem.setCategoryName(json.optString("category_name", ""));
                podcastItem.setNxtScrnUrl(json.optString("nxt_scrn_url", ""));

                // Reached whenever the input parsed as a JSON object; no field here is mandatory,
                // so any well-formed object completes.
                podcastItem.setLoadComplete(true);
            }
            catch (JSONException e) {
                LogFactory.get().e(PodcastParser.class, "Podcast Parser error ", e);
            }
        }

        // Runs after both success and failure, so every call ends with a collection request to the
        // VM.
        System.gc();
        return podcastItem;
    }
}
