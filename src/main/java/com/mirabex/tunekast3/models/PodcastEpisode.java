/*
 * Holds one podcast's listing data: identifiers, display text, image and ad-slot settings and an
 * optional pre-roll audio link, along with a mutable list of Episode objects and a load-complete
 * flag. Values go in through setters and come back unchanged, and every size and id is kept as a
 * string. getJsonData merges the raw JSON given to setJsonData with a few current fields and
 * returns a storable JSON string. Equality and hashing depend on podcastId alone, so two instances
 * with the same id count as the same podcast whatever their other fields or episodes.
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

public class PodcastEpisode implements Serializable, JsonStorable {
    /**
     * Keep this fixed. Changing it makes instances serialized earlier fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 3086225929412754568L;

    private String podcastId;
    private String vpodcastId;
    private String eol;
    private String adListPollTime;
    private String podcastName;
    private String podcastDescription;

    private String name;

    private String imgUrl;
    private String imgUrlMd5;
    /**
     * Width and height are stored as text exactly as given and no number parsing happens here, so
     * callers convert them.
     */
    private String imgWidth;
    private String imgHeight;
    private String tagId;
    private String categoryName;
    private String nextListUrl;

    private String adListSiteId;
    private String adListPartnerId;
    private String adListParameters;
    private String adListWidth;
    private String adListHeight;
    private String adInterstitialImageSiteId;
    private String adInterstitialImagePartnerId;
    private String adInterstitialImageParameters;
    private String adInterstitialImageWidth;
    private String adInterstitialImageHeight;

    private String preRollAudioUrl;
    private String preRollAudioMd5;

    private boolean isVideo = false;

    /**
     * Starts empty and no setter replaces it. Serializing an instance also serializes every
     * Episode in it, so each one must be Serializable or writing fails with
     * NotSerializableException.
     */
    private List<Episode> episodes = new ArrayList<Episode>();

    /**
     * Raw JSON text from setJsonData; getJsonData reads it on each call but never changes it.
     */
    private String jsonData;

    /**
     * False until setLoadComplete(true) is called.
     */
    private boolean isLoadComplete;

    public boolean getLoadComplete() {
        return isLoadComplete;
    }

    public void setLoadComplete(boolean loadComplete) {
        isLoadComplete = loadComplete;
    }

    /**
     * Parses jsonData afresh on every call, then adds or overwrites "line1", "img_url", "img_md5",
     * "internal_name" and "internal_video" with the current field values. For example, jsonData
     * {"a":1} with podcastName "News" gives an output holding "a":1 and "line1":"News". Passing a
     * null field value to org.json's put removes that key instead of storing null.
     */
    public String getJsonData() {
        JSONObject jsonObject = new JSONObject();
        try {
            // A null jsonData counts as an empty object; if it is not valid JSON, the exception is
            // caught and the empty object is returned.
            jsonObject = new JSONObject(TextUtils.isEmpty(jsonData) ? "{}" : jsonData);
            jsonObject.put("line1", podcastName);
            jsonObject.put("img_url", imgUrl);
            jsonObject.put("img_md5", imgUrlMd5);
            jsonObject.put("internal_name", name);
            jsonObject.put("internal_video", isVideo);
        } catch (JSONException e) {
            LogFactory.get().e(Playlist.class, "fail to get json", e);
        }

        return jsonObject.toString();

    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }


    public String getPodcastId() {
        return podcastId;
    }

    public void setPodcastId(String podcastId) {
        this.podcastId = podcastId;
    }


    public String getVpodcastId() {
        return vpodcastId;
    }

    public void setVpodcastId(String vpodcastId) {
        this.vpodcastId = vpodcastId;
    }

    public String getEol() {
        return eol;
    }

    /**
     * True only when eol is exactly "1". Null, "true", "01" or " 1" all give false.
     */
    public boolean isEol() {
        boolean result = false;

        if (!TextUtils.isEmpty(eol) && "1".equals(eol))
            result = true;

        return result;
    }

    public void setEol(String eol) {
        this.eol = eol;
    }

    public String getAdListPollTime() {
        return adListPollTime;
    }

    public void setAdListPollTime(String adListPollTime) {
        this.adListPollTime = adListPollTime;
    }

    public String getPodcastName() {
        return podcastName;
    }

    public void setPodcastName(String podcastName) {
        this.podcastName = podcastName;
    }

    public String getPodcastDescription() {
        return podcastDescription;
    }

    public void setPodcastDescription(String podcastDescription) {
        this.podcastDescription = podcastDescription;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getImgUrlMd5() {
        return imgUrlMd5;
    }

    public void setImgUrlMd5(String imgUrlMd5) {
        this.imgUrlMd5 = imgUrlMd5;
    }

    public String getImgWidth() {
        return imgWidth;
    }

    public void setImgWidth(String imgWidth) {
        this.imgWidth = imgWidth;
    }

    public String getImgHeight() {
        return imgHeight;
    }

    public void setImgHeight(String imgHeight) {
        this.imgHeight = imgHeight;
    }

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getNextListUrl() {
        return nextListUrl;
    }

    public void setNextListUrl(String nextListUrl) {
        this.nextListUrl = nextListUrl;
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

    public String getPreRollAudioUrl() {
        return preRollAudioUrl;
    }

    public void setPreRollAudioUrl(String preRollAudioUrl) {
        this.preRollAudioUrl = preRollAudioUrl;
    }

    public String getPreRollAudioMd5() {
        return preRollAudioMd5;
    }

    public void setPreRollAudioMd5(String preRollAudioMd5) {
        this.preRollAudioMd5 = preRollAudioMd5;
    }

    public boolean isVideo() {
        return isVideo;
    }

    public void setVideo(boolean isVideo) {
        this.isVideo = isVideo;
    }

    /**
     * Returns the live list, not a copy, so changes the caller makes show up in getSize,
     * getEpisode and toString.
     */
    public List<Episode> getEpisodes() {
        return episodes;
    }

    public int getSize() {
        int size = 0;
        if (episodes != null)
            size = episodes.size();
        return size;
    }

    /**
     * Appends in call order and accepts duplicates and null; getEpisode indexes follow this order.
     */
    public void addEpisode(Episode podcastEpisode) {
        if (episodes != null)
            episodes.add(podcastEpisode);
    }

    /**
     * An out-of-range index returns null instead of throwing. With three episodes, indexes 0 to 2
     * return elements, while -1 or 3 return null.
     */
    public Episode getEpisode(int index) {
        Episode podcastEpisode = null;
        if (episodes != null)
            if (index >= 0 && index < episodes.size())
                podcastEpisode = episodes.get(index);
        return podcastEpisode;
    }

    /**
     * Empties the list in place, so a list obtained earlier from getEpisodes also becomes empty.
     */
    public void clearPodcastEpisodes() {
        if (episodes != null)
            episodes.clear();
    }

    /**
     * Uses podcastId only, to match equals. A null id hashes to 31 (31 * 1 + 0), and any other id
     * hashes to 31 plus the string's hash code.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((podcastId == null) ? 0 : podcastId.hashCode());
        return result;
    }

    /**
     * Two instances are equal when their podcastId strings are equal or both null. The exact-class
     * check means a subclass instance never equals a PodcastEpisode.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PodcastEpisode other = (PodcastEpisode) obj;
        if (podcastId == null) {
            if (other.podcastId != null)
                return false;
        } else if (!podcastId.equals(other.podcastId))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Labels podcastName as line1, podcastDescription as line2 and nextListUrl as nxtScrnUrl,
        // and prints only the number of episodes, not the episodes themselves.
        return "PodcastEpisode [podcastId=" + podcastId + ", line1=" + podcastName + ", line2=" + podcastDescription
                + ", imgUrl=" + imgUrl + ", imgUrlMd5=" + imgUrlMd5 + ", imgWidth=" + imgWidth
                + ", imgHeight=" + imgHeight + ", tagId=" + tagId + ", categoryName=" + categoryName
                + ", nxtScrnUrl=" + nextListUrl + ", adListSiteId=" + adListSiteId + ", adListPartnerId="
                + adListPartnerId + ", adListParameters=" + adListParameters + ", adListWidth="
                + adListWidth + ", adListHeight=" + adListHeight + ", adInterstitialImageSiteId="
                + adInterstitialImageSiteId + ", adInterstitialImagePartnerId="
                + adInterstitialImagePartnerId + ", adInterstitialImageParameters="
                + adInterstitialImageParameters + ", adInterstitialImageWidth="
                + adInterstitialImageWidth + ", adInterstitialImageHeight="
                + adInterstitialImageHeight + ", preRollAudioUrl=" + preRollAudioUrl
                + ", preRollAudioMd5=" + preRollAudioMd5 + ", episodes=" + episodes.size() + "]";
    }


}
