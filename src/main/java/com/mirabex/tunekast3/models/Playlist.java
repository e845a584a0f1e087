/*
 * Holds one playlist page: source URL, station name and titles, string-valued image and list ad
 * settings, the next-page URL with an end-of-list marker, and the list of PlaylistCell entries.
 * Through JsonStorable it also keeps the raw JSON text it was given and a load-complete flag.
 * getJsonData merges the identifying fields back into that JSON, so the returned text carries them
 * alongside the original data. Cells are added, cleared and read by index through helpers that
 * tolerate a null list and out-of-range positions over the live list.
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

public class Playlist implements Serializable, JsonStorable {
    /**
     * The fixed serial version keeps instances written by Java serialization readable after edits
     * to the class. Changing it makes previously serialized data fail to load.
     */
    private static final long serialVersionUID = -4363023394449947818L;
    private String url;
    private String stationName;
    private String title;
    private String pageTitle;
    private String adImageSiteId;
    private String adImagePartnerId;
    private String adImageParameters;
    private String adImageWidth;
    private String adImageHeight;
    private String adListSiteId;
    private String adListPartnerId;
    private String adListParameters;
    private String adListWidth;
    private String adListHeight;
    private String adListPollTime;
    private String nextListUrl;
    /**
     * Raw end-of-list marker as received; isEol interprets it.
     */
    private String eol;
    /**
     * Starts as an empty list. setPlaylistCells may replace it with null, after which add and
     * clear do nothing and index lookups return null.
     */
    private List<PlaylistCell> playlistCells = new ArrayList<PlaylistCell>();
    /**
     * Kept apart from the JSON; getJsonData does not write it.
     */
    private boolean isLoadComplete;
    /**
     * Raw JSON text as handed to setJsonData and stored without validation. A malformed value only
     * shows up when getJsonData parses it.
     */
    private String jsonData;

    @Override
    public boolean getLoadComplete() {
        return isLoadComplete;
    }

    @Override
    public void setLoadComplete(boolean loadComplete) {
        isLoadComplete = loadComplete;
    }

    /**
     * Re-parses the stored raw JSON on every call and adds the url, station name and title under
     * "internal_" keys so they survive a reload. A null jsonData counts as an empty object; if it
     * is invalid, the exception is logged and an empty object is returned.
     */
    @Override
    public String getJsonData() {

        JSONObject json = new JSONObject();

        try {
            json = new JSONObject(TextUtils.isEmpty(jsonData) ? "{}" : jsonData);

            // JSONObject.put with a null value removes the key, so a null url drops any
            // internal_url already present in the raw JSON. Non-null values overwrite same-named
            // keys.
            json.put("internal_url", this.url);
            json.put("internal_stationName", this.stationName);
            json.put("internal_title", this.title);

        } catch (JSONException e) {
            LogFactory.get().e(Playlist.class, "fail to get json", e);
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


    public void setUrl(String url) {
        this.url = url;
    }


    public String getStationName() {
        return stationName;
    }


    public void setStationName(String stationName) {
        this.stationName = stationName;
    }


    public String getTitle() {
        return title;
    }


    public void setTitle(String title) {
        this.title = title;
    }


    public String getPageTitle() {
        return pageTitle;
    }


    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }


    public String getAdImageSiteId() {
        return adImageSiteId;
    }


    public void setAdImageSiteId(String adImageSiteId) {
        this.adImageSiteId = adImageSiteId;
    }


    public String getAdImagePartnerId() {
        return adImagePartnerId;
    }


    public void setAdImagePartnerId(String adImagePartnerId) {
        this.adImagePartnerId = adImagePartnerId;
    }


    public String getAdImageParameters() {
        return adImageParameters;
    }


    public void setAdImageParameters(String adImageParameters) {
        this.adImageParameters = adImageParameters;
    }


    public String getAdImageWidth() {
        return adImageWidth;
    }


    public void setAdImageWidth(String adImageWidth) {
        this.adImageWidth = adImageWidth;
    }


    public String getAdImageHeight() {
        return adImageHeight;
    }


    public void setAdImageHeight(String adImageHeight) {
        this.adImageHeight = adImageHeight;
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


    public String getNextListUrl() {
        return nextListUrl;
    }


    public void setNextListUrl(String nextListUrl) {
        this.nextListUrl = nextListUrl;
    }


    public String getEol() {
        return eol;
    }

    /**
     * True only for the exact string "1". Null, "", "0", "true" and " 1" all give false.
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

    /**
     * Returns the live list, not a copy, so changes made by a caller alter this playlist.
     */
    public List<PlaylistCell> getPlaylistCells() {
        return playlistCells;
    }


    public void setPlaylistCells(List<PlaylistCell> playlistCells) {
        this.playlistCells = playlistCells;
    }

    /**
     * Appends in call order. Duplicates and null cells are accepted as given.
     */
    public void addPlaylistItem(PlaylistCell playlistCell) {
        if (playlistCells != null) {
            playlistCells.add(playlistCell);
        }
    }

    /**
     * Empties the same list object, so references obtained from getPlaylistCells see it empty too.
     */
    public void clearPlaylist() {
        if (playlistCells != null) {
            playlistCells.clear();
        }
    }

    /**
     * Returns null when the list is null or the position is outside 0..size-1. With 2 cells,
     * positions 2 and -1 give null.
     */
    public PlaylistCell getPlaylistCell(int position) {
        PlaylistCell result = null;
        if (playlistCells != null && position >= 0 && position < playlistCells.size()) {
            result = playlistCells.get(position);
        }
        return result;
    }


    /**
     * Omits title, eol and the JSON fields. Cells print through the list's own toString, so a long
     * playlist produces a long string.
     */
    @Override
    public String toString() {
        return "Playlist [url=" + url + ", stationName=" + stationName
                + ", pageTitle=" + pageTitle + ", adImageSiteId="
                + adImageSiteId + ", adImagePartnerId=" + adImagePartnerId
                + ", adImageParameters=" + adImageParameters + ", adImageWidth="
                + adImageWidth + ", adImageHeight=" + adImageHeight
                + ", adListSiteId=" + adListSiteId + ", adListPartnerId="
                + adListPartnerId + ", adListParameters=" + adListParameters
                + ", adListWidth=" + adListWidth + ", adListHeight="
                + adListHeight + ", adListPollTime=" + adListPollTime
                + ", nextListUrl=" + nextListUrl + ", playlistCells="
                + playlistCells + "]";
    }


}
