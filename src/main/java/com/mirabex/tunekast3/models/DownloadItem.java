/*
 * Holds one queued podcast episode download: the episode, the local file path, byte counters,
 * completion and error flags, and the podcast and station details shown with it. getJson writes
 * these fields into a JSONObject under the parser's keys, nesting the episode's id, title,
 * description, audio URL and next-screen URL, and getJsonData turns that object into text. The
 * copy constructor gives an independent item except for the Episode, so changes made to that
 * episode through one copy show in the other. getId, the nested JSON and toString's id all depend
 * on the episode being set.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.parsers.DownloadItemParser;
import com.mirabex.tunekast3.parsers.EpisodeParser;
import com.norvazo.logging.LogFactory;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One episode in the download queue, with the podcast and station it came from. It travels as
 * JSON (getJson) and is read back by DownloadItemParser; its id is the episode id.
 */
public class DownloadItem implements Serializable {

    /**
     * Keeping this value fixed lets Java serialization read back items written earlier while the
     * fields stay compatible; changing it makes those stored items fail to deserialize with an
     * InvalidClassException.
     */
    private static final long serialVersionUID = -2271086620334935468L;

    /**
     * When null, getId returns null and getJson writes no nested episode object.
     */
    private Episode episode;
    private String filePath;
    private boolean downloadComplete;
    private boolean hasDownloadErrors;
    /**
     * Byte counters are plain values set by the caller; nothing here checks them against each
     * other or works out progress, so a caller showing a fraction such as 512000 of 1024000 (one
     * half) must handle a total of 0 itself.
     */
    private long totalBytes;
    private long downloadedBytes;
    private String podcastImgUrl;
    private String podcastImgMd5;
    /**
     * The image size is kept and written as text, not parsed to a number, and has setters only, so
     * it is read back only through the JSON.
     */
    private String podcastImgWidth;
    private String podcastImgHeight;
    private String podcastName;
    private String podcastDescription;
    private String stationName;
    private String stationUrl;
    private String trackName;

    public DownloadItem() {
    }

    /**
     * Copies every field; the episode object is shared.
     */
    public DownloadItem(DownloadItem other) {
        this.episode = other.episode;
        this.filePath = other.filePath;
        this.downloadComplete = other.downloadComplete;
        this.hasDownloadErrors = other.hasDownloadErrors;
        this.totalBytes = other.totalBytes;
        this.downloadedBytes = other.downloadedBytes;
        this.podcastImgUrl = other.podcastImgUrl;
        this.podcastImgMd5 = other.podcastImgMd5;
        this.podcastImgWidth = other.podcastImgWidth;
        this.podcastImgHeight = other.podcastImgHeight;
        this.podcastName = other.podcastName;
        this.podcastDescription = other.podcastDescription;
        this.stationName = other.stationName;
        this.stationUrl = other.stationUrl;
        this.trackName = other.trackName;
    }

    /**
     * @return the episode id, or null without an episode
     */
    public String getId() {
        return episode == null ? null : episode.getId();
    }

    public Episode getEpisode() {
        return episode;
    }

    public void setEpisode(Episode episode) {
        this.episode = episode;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean isDownloadComplete() {
        return downloadComplete;
    }

    public void setDownloadComplete(boolean downloadComplete) {
        this.downloadComplete = downloadComplete;
    }

    public void setHasDownloadErrors(boolean hasDownloadErrors) {
        this.hasDownloadErrors = hasDownloadErrors;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    public String getPodcastImgUrl() {
        return podcastImgUrl;
    }

    public void setPodcastImgUrl(String podcastImgUrl) {
        this.podcastImgUrl = podcastImgUrl;
    }

    public String getPodcastImgMd5() {
        return podcastImgMd5;
    }

    public void setPodcastImgMd5(String podcastImgMd5) {
        this.podcastImgMd5 = podcastImgMd5;
    }

    public void setPodcastImgWidth(String podcastImgWidth) {
        this.podcastImgWidth = podcastImgWidth;
    }

    public void setPodcastImgHeight(String podcastImgHeight) {
        this.podcastImgHeight = podcastImgHeight;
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

    public String getStationName() {
        return stationName;
    }

    public void setStationName(String stationName) {
        this.stationName = stationName;
    }

    public String getStationUrl() {
        return stationUrl;
    }

    public void setStationUrl(String stationUrl) {
        this.stationUrl = stationUrl;
    }

    public String getTrackName() {
        return trackName;
    }

    public void setTrackName(String trackName) {
        this.trackName = trackName;
    }

    /**
     * Builds the JSON that DownloadItemParser reads back, with the episode nested under
     * "episode". Null values are left out, and the parser gives null for them again.
     */
    public JSONObject getJson() {
        JSONObject json = new JSONObject();
        // If put throws, the error is logged and the partly filled object is still returned,
        // holding only the keys put before the failure.
        try {
            // The nested object gets only five episode fields, so any other data the Episode
            // carries is lost on a round trip through this JSON.
            if (episode != null) {
                JSONObject episodeJson = new JSONObject();
                episodeJson.put(EpisodeParser.KEY_ID, episode.getId());
                episodeJson.put(EpisodeParser.KEY_TITLE, episode.getEpisodeTitle());
                episodeJson.put(EpisodeParser.KEY_DESCRIPTION, episode.getEpisodeDescription());
                episodeJson.put(EpisodeParser.KEY_AUDIO_URL, episode.getAudioUrl());
                episodeJson.put(EpisodeParser.KEY_NEXT_SCREEN_URL, episode.getNxtScrnUrl());
                json.put(DownloadItemParser.KEY_EPISODE, episodeJson);
            }
            // The remaining keys are written whether or not an episode exists.
            json.put(DownloadItemParser.KEY_FILE_PATH, filePath);
            // Booleans and longs are primitives and are always written, so a new item gives false,
            // false, 0 and 0 for these four keys.
            json.put(DownloadItemParser.KEY_DOWNLOAD_COMPLETE, downloadComplete);
            json.put(DownloadItemParser.KEY_HAS_DOWNLOAD_ERRORS, hasDownloadErrors);
            json.put(DownloadItemParser.KEY_TOTAL_BYTES, totalBytes);
            json.put(DownloadItemParser.KEY_DOWNLOADED_BYTES, downloadedBytes);
            json.put(DownloadItemParser.KEY_PODCAST_IMG_URL, podcastImgUrl);
            json.put(DownloadItemParser.KEY_PODCAST_IMG_MD5, podcastImgMd5);
            json.put(DownloadItemParser.KEY_PODCAST_IMG_WIDTH, podcastImgWidth);
            json.put(DownloadItemParser.KEY_PODCAST_IMG_HEIGHT, podcastImgHeight);
            json.put(DownloadItemParser.KEY_PODCAST_NAME, podcastName);
            json.put(DownloadItemParser.KEY_PODCAST_DESCRIPTION, podcastDescription);
            json.put(DownloadItemParser.KEY_STATION_NAME, stationName);
            json.put(DownloadItemParser.KEY_STATION_URL, stationUrl);
            json.put(DownloadItemParser.KEY_TRACK_NAME, trackName);
        } catch (JSONException e) {
            LogFactory.get().e(DownloadItem.class, "fail to build json", e);
        }
        return json;
    }

    public String getJsonData() {
        // The JSON is rebuilt from the current fields on each call, so text taken before a setter
        // call does not show that change.
        return getJson().toString();
    }

    @Override
    public String toString() {
        // The id comes from getId and prints as null without an episode, and the episode is
        // printed by its own toString.
        return "DownloadItem [id=" + getId() + ", filePath=" + filePath + ", downloadComplete="
                + downloadComplete + ", hasDownloadErrors=" + hasDownloadErrors
                + ", podcastName=" + podcastName + ", episode=" + episode + "]";
    }
}
