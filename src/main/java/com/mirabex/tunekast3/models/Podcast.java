/*
 * Holds one podcast list page: source URL and title, string-valued list and interstitial ad
 * settings, an end-of-list marker, a video flag, the next-page URL and the PodcastItem entries. As
 * a JsonStorable it keeps the raw JSON text and a load-complete flag. getJsonData returns that
 * JSON with the URL, title and video flag merged in under "internal_" keys. Items are appended,
 * cleared, counted and read by index through helpers that tolerate a null list and out-of-range
 * positions.
 */
package com.mirabex.tunekast3.models;

import android.text.TextUtils;

import com.mirabex.tunekast3.utils.JsonStorable;
import com.norvazo.logging.LogFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Podcast implements Serializable, JsonStorable {

    /**
     * Public key name for the video flag. getJsonData itself writes the flag under internal_video.
     */
    public static final String IS_VIDEO = "isVideo";

    /**
     * The fixed serial version keeps instances written by Java serialization readable after edits
     * to the class. Changing it makes previously serialized data fail to load.
     */
    private static final long serialVersionUID = 5504053100898586133L;

    private String url;

    private String title;


    private String adListSiteId;


    private String adListPartnerId;


    private String adListParameters;


    private String adListWidth;


    private String adListHeight;


    private String adListPollTime;


    private String adInterstitialImageSiteId;


    private String adInterstitialImagePartnerId;


    private String adInterstitialImageParameters;


    private String adInterstitialImageWidth;


    private String adInterstitialImageHeight;

    /**
     * Raw end-of-list marker as received; isEol interprets it.
     */
    private String eol;

    /**
     * Defaults to false, so a podcast never marked as video reports false both in isVideo and in
     * the JSON.
     */
    private boolean isVideo = false;

    private String nextListUrl;

    /**
     * Kept apart from the JSON; getJsonData does not write it.
     */
    private boolean isLoadComplete;


    /**
     * Raw JSON text stored without validation by setJsonData. Problems surface only when
     * getJsonData parses it.
     */
    private String jsonData;

    /**
     * Starts as an empty list, and this class offers no setter for it. getPodcastItems hands out
     * this live list.
     */
    private List<PodcastItem> podcastItems = new ArrayList<PodcastItem>();

    @Override
    public boolean getLoadComplete() {
        return isLoadComplete;
    }


    @Override
    public void setLoadComplete(boolean loadComplete) {
        isLoadComplete = loadComplete;
    }

    /**
     * Parses jsonData again on every call; a null jsonData counts as an empty object. A parse
     * failure is logged under the Playlist class tag, and an empty object is returned.
     * internal_video is always written because a boolean is never null.
     */
    @Override
    public String getJsonData() {

        JSONObject json = new JSONObject();

        try {
            json = new JSONObject(TextUtils.isEmpty(jsonData) ? "{}" : jsonData);

            // A null url or title removes that key, because JSONObject.put with a null value
            // deletes the mapping. Values already under these keys in the raw JSON are replaced.
            json.put("internal_url", this.url);
            json.put("internal_title", this.title);
            json.put("internal_video", this.isVideo);
        } catch (JSONException e) {
            LogFactory.get().e(Playlist.class, "fail to parse", e);
        }

        return json.toString();
    }

    @Override
    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }


    public String getUrl() {
        return url;
    }


    public String getEol() {
        return eol;
    }

    /**
     * True only when eol is exactly "1". Null, "", "0" and "yes" all give false.
     */
    public boolean isEol() {
        boolean result = false;
        if (!TextUtils.isEmpty(eol) && "1".equals(eol)) {
            result = true;
        }
        return result;
    }


    public void setEol(String eol) {
        this.eol = eol;
    }

    public void setUrl(String url) {
        this.url = url;
    }


    public String getTitle() {
        return title;
    }


    public void setTitle(String title) {
        this.title = title;
    }


    public String getAdListSiteId() {
        return adListSiteId;
    }


    public void setAdListSiteId(String adListSiteId) {
        this.adListSiteId = adListSiteId;
    }


    public String getAdListPartnerId() {
        return adListPartnerId;
    }


    public void setAdListPartnerId(String adListPartnerId) {
        this.adListPartnerId = adListPartnerId;
    }


    public String getAdListParameters() {
        return adListParameters;
    }


    public void setAdListParameters(String adListParameters) {
        this.adListParameters = adListParameters;
    }


    public String getAdListWidth() {
        return adListWidth;
    }


    public void setAdListWidth(String adListWidth) {
        this.adListWidth = adListWidth;
    }


    public String getAdListHeight() {
        return adListHeight;
    }


    public void setAdListHeight(String adListHeight) {
        this.adListHeight = adListHeight;
    }


    public String getAdListPollTime() {
        return adListPollTime;
    }


    public void setAdListPollTime(String adListPollTime) {
        this.adListPollTime = adListPollTime;
    }


    public String getAdInterstitialImageSiteId() {
        return adInterstitialImageSiteId;
    }


    public void setAdInterstitialImageSiteId(String adInterstitialImageSiteId) {
        this.adInterstitialImageSiteId = adInterstitialImageSiteId;
    }


    public String getAdInterstitialImagePartnerId() {
        return adInterstitialImagePartnerId;
    }


    public void setAdInterstitialImagePartnerId(String adInterstitialImagePartnerId) {
        this.adInterstitialImagePartnerId = adInterstitialImagePartnerId;
    }


    public String getAdInterstitialImageParameters() {
        return adInterstitialImageParameters;
    }


    public void setAdInterstitialImageParameters(String adInterstitialImageParameters) {
        this.adInterstitialImageParameters = adInterstitialImageParameters;
    }


    public String getAdInterstitialImageWidth() {
        return adInterstitialImageWidth;
    }


    public void setAdInterstitialImageWidth(String adInterstitialImageWidth) {
        this.adInterstitialImageWidth = adInterstitialImageWidth;
    }


    public String getAdInterstitialImageHeight() {
        return adInterstitialImageHeight;
    }


    public void setAdInterstitialImageHeight(String adInterstitialImageHeight) {
        this.adInterstitialImageHeight = adInterstitialImageHeight;
    }


    public boolean isVideo() {
        return isVideo;
    }


    public void setVideo(boolean isVideo) {
        this.isVideo = isVideo;
    }


    /**
     * Returns the live list, not a copy, so changes made by a caller alter this podcast.
     */
    public List<PodcastItem> getPodcastItems() {
        return podcastItems;
    }


    /**
     * Counts the items, giving 0 when the list is null.
     */
    public int getSize() {
        int size = 0;
        if (podcastItems != null) {
            size = podcastItems.size();
        }
        return size;
    }


    public String getNextListUrl() {
        return nextListUrl;
    }


    public void setNextListUrl(String nextListUrl) {
        this.nextListUrl = nextListUrl;
    }

    /**
     * Appends in call order. The list accepts duplicates and null items.
     */
    public void addPodcastItem(PodcastItem podcastItem) {
        if (podcastItems != null) {
            podcastItems.add(podcastItem);
        }
    }

    /**
     * Returns null for a null list or a position outside 0..size-1. With 2 items, positions 2 and
     * -1 give null.
     */
    public PodcastItem getPodcastItem(int position) {
        PodcastItem result = null;
        if (podcastItems != null && position >= 0 && position < podcastItems.size()) {
            result = podcastItems.get(position);
        }
        return result;
    }

    /**
     * Empties the same list object, so references obtained from getPodcastItems see it empty too.
     */
    public void clearPodcasts() {
        if (podcastItems != null) {
            podcastItems.clear();
        }
    }


    /**
     * Prints only the item count, not the items. It omits eol, the video flag, the next-list URL
     * and the JSON.
     */
    @Override
    public String toString() {
        return "Podcast [url=" + url + ", title=" + title
                + ", adListSiteId=" + adListSiteId + ", adListPartnerId="
                + adListPartnerId + ", adListParameters=" + adListParameters
                + ", adListWidth=" + adListWidth + ", adListHeight="
                + adListHeight + ", adListPollTime=" + adListPollTime
                + ", adInterstitialImageSiteId=" + adInterstitialImageSiteId
                + ", adInterstitialImagePartnerId="
                + adInterstitialImagePartnerId
                + ", adInterstitialImageParameters="
                + adInterstitialImageParameters + ", adInterstitialImageWidth="
                + adInterstitialImageWidth + ", adInterstitialImageHeight="
                + adInterstitialImageHeight + ", podcastItems="
                + podcastItems.size() + "]";
    }


}
