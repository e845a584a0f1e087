/*
 * Holds the details of one song as strings set one at a time, along with the album's track titles
 * in a list and the raw JSON the details came from. JsonStorable's getJsonData does not return
 * that JSON unchanged. It parses the text, adds the page URL under "internal_url" and serializes
 * the result again, falling back to the stored text when parsing fails. Because of this, setUrl
 * changes what getJsonData returns, whether it is called before or after setJsonData. Tracks are
 * read through getSize and getSong, which check the index instead of throwing.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.utils.JsonStorable;
import com.norvazo.logging.LogFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Song details: text lines, cover, audio and video samples, buy links and the album track list.
 * The raw JSON is kept, and the page URL is merged back into it as "internal_url".
 */
public class SongInfo implements Serializable, JsonStorable {

    /**
     * Fixed so that songs written with ObjectOutputStream stay readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = -1588226401870963413L;

    private String url;
    private String songId;
    private String artistId;
    private String albumId;
    private String coverArt;
    private String line1;
    private String line2;
    private String line3;
    private String line4;
    private String line5;
    private String line6;
    private String line7;
    private String line8;
    private String albumReview;
    private String lyricsUrl;
    private String audioUrl;
    private String videoUrl;
    private String merchantName;
    private String merchantSourceId;
    private String mercSongUrl;
    private String mercAlbumUrl;
    private String mercArtistUrl;
    private String mercVideoUrl;
    private String timeTaken;
    /**
     * Final list created empty, so getSize and getSong never see null; addSong appends in call
     * order and keeps duplicates.
     */
    private final ArrayList<String> songs = new ArrayList<String>();
    /**
     * Kept exactly as set; internal_url is added only to the copy that getJsonData builds, so
     * reading the JSON never alters this text.
     */
    private String jsonData;
    private boolean isLoadComplete;

    @Override
    public boolean getLoadComplete() {
        return isLoadComplete;
    }

    @Override
    public void setLoadComplete(boolean loadComplete) {
        isLoadComplete = loadComplete;
    }

    /**
     * @return the raw JSON with "internal_url" set to the page URL, or null while no JSON was set
     */
    @Override
    public String getJsonData() {
        // With no JSON set, the method returns null rather than a new object holding only
        // internal_url.
        if (jsonData == null) {
            return null;
        }
        try {
            // The text is parsed again on every call, and any internal_url key already in it is
            // overwritten by the put below.
            JSONObject json = new JSONObject(jsonData);
            // With url null, org.json's put removes the key instead of adding it, so a song
            // without a page URL yields JSON with no internal_url.
            json.put("internal_url", url);
            // The result is re-serialized, so the spacing of the stored text is not kept.
            return json.toString();
        } catch (JSONException e) {
            // When the stored text is not a valid JSON object, the failure is logged and the
            // stored text is returned as is, without internal_url.
            LogFactory.get().e(SongInfo.class, "fail to get json", e);
            return jsonData;
        }
    }

    @Override
    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    public void addSong(String song) {
        songs.add(song);
    }

    /**
     * @return the number of album tracks
     */
    public int getSize() {
        return songs.size();
    }

    /**
     * @return the album track at the index, or null outside the list
     */
    public String getSong(int index) {
        // With three tracks, indexes 0 to 2 return titles, while -1 or 3 return null rather than
        // throwing IndexOutOfBoundsException.
        if (index >= 0 && index < songs.size()) {
            return songs.get(index);
        }
        return null;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The next getJsonData call merges this URL in as internal_url.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    public void setSongId(String songId) {
        this.songId = songId;
    }

    public void setArtistId(String artistId) {
        this.artistId = artistId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public String getCoverArt() {
        return coverArt;
    }

    public void setCoverArt(String coverArt) {
        this.coverArt = coverArt;
    }

    public String getLine1() {
        return line1;
    }

    public void setLine1(String line1) {
        this.line1 = line1;
    }

    public String getLine2() {
        return line2;
    }

    public void setLine2(String line2) {
        this.line2 = line2;
    }

    public String getLine3() {
        return line3;
    }

    public void setLine3(String line3) {
        this.line3 = line3;
    }

    public String getLine4() {
        return line4;
    }

    public void setLine4(String line4) {
        this.line4 = line4;
    }

    public String getLine5() {
        return line5;
    }

    public void setLine5(String line5) {
        this.line5 = line5;
    }

    public String getLine6() {
        return line6;
    }

    public void setLine6(String line6) {
        this.line6 = line6;
    }

    public String getLine7() {
        return line7;
    }

    public void setLine7(String line7) {
        this.line7 = line7;
    }

    public void setLine8(String line8) {
        this.line8 = line8;
    }

    public void setAlbumReview(String albumReview) {
        this.albumReview = albumReview;
    }

    public void setLyricsUrl(String lyricsUrl) {
        this.lyricsUrl = lyricsUrl;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public void setMerchantSourceId(String merchantSourceId) {
        this.merchantSourceId = merchantSourceId;
    }

    public String getMercSongUrl() {
        return mercSongUrl;
    }

    public void setMercSongUrl(String mercSongUrl) {
        this.mercSongUrl = mercSongUrl;
    }

    public void setMercAlbumUrl(String mercAlbumUrl) {
        this.mercAlbumUrl = mercAlbumUrl;
    }

    public void setMercArtistUrl(String mercArtistUrl) {
        this.mercArtistUrl = mercArtistUrl;
    }

    public void setMercVideoUrl(String mercVideoUrl) {
        this.mercVideoUrl = mercVideoUrl;
    }

    public void setTimeTaken(String timeTaken) {
        this.timeTaken = timeTaken;
    }

    @Override
    public String toString() {
        // Prints the track count, not the titles.
        return "SongInfo [url=" + url + ", songId=" + songId + ", line1=" + line1 + ", songs=" + songs.size() + "]";
    }
}
