package com.mirabex.tunekast3.models;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One page (or the pages loaded so far) of a YouTube channel's videos, from the YouTube Data API
 * search.
 */
public class YoutubeChannel {

	private String url;
	private String title;
	private String nextPageToken;
	/**
	 * Starts empty, never null, so getEpisodes and getEpisode need no null check.
	 */
	private List<YoutubeVideoEpisode> episodes = new ArrayList<YoutubeVideoEpisode>();

	public String getUrl() {
		return url;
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

	/**
	 * @return the videos, never null; later pages are added to this list
	 */
	public List<YoutubeVideoEpisode> getEpisodes() {
		return episodes;
	}

	/**
	 * @return the video, or null outside the list
	 */
	public YoutubeVideoEpisode getEpisode(int position) {
		// Negative or past-the-end positions give null instead of throwing.
		if (position >= 0 && position < episodes.size()) {
			return episodes.get(position);
		}
		return null;
	}

	public String getNextPageToken() {
		return nextPageToken;
	}

	public void setNextPageToken(String nextPageToken) {
		this.nextPageToken = nextPageToken;
	}

	/**
	 * @return true when there is no further page
	 */
	public boolean isEol() {
		// A null or an empty token both mean the last page has been loaded.
		return TextUtils.isEmpty(nextPageToken);
	}
}
