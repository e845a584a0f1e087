/*
 * Serializable bean for one song entry, set field by field with no checks; PlaylistCell places
 * three of these side by side. All values are strings, null until set.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

/**
 * One song of a playlist page: three text lines, the cover and the song-details URL.
 */
public class PlaylistItem implements Serializable {

    /**
     * Fixed serialVersionUID so serialized items survive rebuilds; changing it makes old data fail
     * to load.
     */
    private static final long serialVersionUID = -8030215563362095134L;

    /**
     * Ids are kept as strings and never parsed, so any text the source sends is accepted.
     */
    private String playlistId;
    private String songId;
    /**
     * Five text lines are stored, but only line1 to line3 have getters in this class.
     */
    private String line1;
    private String line2;
    private String line3;
    private String line4;
    private String line5;
    private String coverArt;
    /**
     * The SongInfo URL.
     */
    private String nextScreenUrl;
    private String viewType;

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }

    public void setSongId(String songId) {
        this.songId = songId;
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

    public void setLine4(String line4) {
        this.line4 = line4;
    }

    public void setLine5(String line5) {
        this.line5 = line5;
    }

    public String getCoverArt() {
        return coverArt;
    }

    public void setCoverArt(String coverArt) {
        this.coverArt = coverArt;
    }

    public String getNextScreenUrl() {
        return nextScreenUrl;
    }

    public void setNextScreenUrl(String nextScreenUrl) {
        this.nextScreenUrl = nextScreenUrl;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    @Override
    public String toString() {
        // Prints only songId, line1 and line2, which is what PlaylistCell.toString shows per slot.
        return "PlaylistItem [songId=" + songId + ", line1=" + line1 + ", line2=" + line2 + "]";
    }
}
