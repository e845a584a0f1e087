/*
 * Groups up to three PlaylistItem objects into one grid row; the slots have independent setters,
 * so any of them can be null and readers of a row should expect that.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

/**
 * One row of the playlist grid: three items side by side.
 */
public class PlaylistCell implements Serializable {

    /**
     * Fixed serialVersionUID keeps serialized rows loadable after rebuilds.
     */
    private static final long serialVersionUID = 1204785630994310258L;

    private PlaylistItem firstPlaylistItem;
    private PlaylistItem secondPlaylistItem;
    private PlaylistItem thirdPlaylistItem;

    public PlaylistItem getFirstPlaylistItem() {
        return firstPlaylistItem;
    }

    public void setFirstPlaylistItem(PlaylistItem firstPlaylistItem) {
        this.firstPlaylistItem = firstPlaylistItem;
    }

    public PlaylistItem getSecondPlaylistItem() {
        return secondPlaylistItem;
    }

    public void setSecondPlaylistItem(PlaylistItem secondPlaylistItem) {
        this.secondPlaylistItem = secondPlaylistItem;
    }

    public PlaylistItem getThirdPlaylistItem() {
        return thirdPlaylistItem;
    }

    public void setThirdPlaylistItem(PlaylistItem thirdPlaylistItem) {
        this.thirdPlaylistItem = thirdPlaylistItem;
    }

    @Override
    public String toString() {
        // Relies on PlaylistItem.toString for each slot; an empty slot prints as null.
        return "PlaylistCell [" + firstPlaylistItem + ", " + secondPlaylistItem + ", " + thirdPlaylistItem + "]";
    }
}
