/*
 * Plain holder of one video's id, title, description and thumbnail address; YoutubeChannel keeps
 * these in its episode list, and each setter stores its value as given, null included.
 */
package com.mirabex.tunekast3.models;

/**
 * One video of a YouTube channel.
 */
public class YoutubeVideoEpisode {

	/**
	 * All four fields stay null until their setter is called; no getter substitutes a default.
	 */
	private String videoId;
	private String title;
	private String description;
	private String defaultThumbnailsUrl;

	public String getVideoId() {
		return videoId;
	}

	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDefaultThumbnailsUrl() {
		return defaultThumbnailsUrl;
	}

	public void setDefaultThumbnailsUrl(String defaultThumbnailsUrl) {
		this.defaultThumbnailsUrl = defaultThumbnailsUrl;
	}
}
