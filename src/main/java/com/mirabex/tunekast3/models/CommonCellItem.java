package com.mirabex.tunekast3.models;

/**
 * Keys of the extra texts a content cell carries (a SparseArray of strings per cell).
 */
public class CommonCellItem {

    /**
     * The id of the podcast episode a cell opens.
     */
    public static final int PODCAST_EPISODE_ID = 1;

    /**
     * The name of the podcast show a cell belongs to.
     */
    public static final int PODCAST_SHOW = 2;
}
