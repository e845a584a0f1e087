/*
 * Serializable bean for one episode: the parser fills it through the setters and screens read it
 * back through the getters, with no checks, defaults or logic beyond toString. Every field is null
 * until its setter runs.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

/**
 * One podcast episode, built by EpisodeParser from an element of the episodes page "items".
 */
public class Episode implements Serializable {

    /**
     * A fixed serialVersionUID keeps stored or passed instances readable after the class is
     * recompiled; changing it makes old serialized data fail to load.
     */
    private static final long serialVersionUID = 2807541392167203547L;

    private String id;
    private String episodeTitle;
    private String episodeDescription;
    private String audioUrl;
    /**
     * The next screen's URL: the video URI for video podcasts.
     */
    private String nxtScrnUrl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEpisodeTitle() {
        return episodeTitle;
    }

    public void setEpisodeTitle(String episodeTitle) {
        this.episodeTitle = episodeTitle;
    }

    public String getEpisodeDescription() {
        return episodeDescription;
    }

    public void setEpisodeDescription(String episodeDescription) {
        this.episodeDescription = episodeDescription;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public String getNxtScrnUrl() {
        return nxtScrnUrl;
    }

    public void setNxtScrnUrl(String nxtScrnUrl) {
        this.nxtScrnUrl = nxtScrnUrl;
    }

    @Override
    public String toString() {
        // Leaves episodeDescription out; a null field prints as the word null.
        return "Episode [id=" + id + ", episodeTitle=" + episodeTitle + ", audioUrl=" + audioUrl
                + ", nxtScrnUrl=" + nxtScrnUrl + "]";
    }
}
