package com.mirabex.tunekast3.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A station audio ad played before the stream or an episode, with the URLs that count its plays.
 */
public class PrerollAudio {

	private String audioUrl;
	/**
	 * 0 until set. The class accepts any int, negative included.
	 */
	private int audioInterval;
	/**
	 * Created empty and never replaced, with no setter. Tracking URLs are added to the list that
	 * getAudioTrackingUrls returns.
	 */
	private List<String> audioTrackingUrls = new ArrayList<String>();

	public String getAudioUrl() {
		return audioUrl;
	}

	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
	}

	/**
	 * @return seconds until the next pre-roll request
	 */
	public int getAudioInterval() {
		return audioInterval;
	}

	public void setAudioInterval(int audioInterval) {
		this.audioInterval = audioInterval;
	}

	/**
	 * @return the tracking URLs, never null
	 */
	public List<String> getAudioTrackingUrls() {
		return audioTrackingUrls;
	}

	@Override
	public String toString() {
		return "PrerollAudio [audioUrl=" + audioUrl + ", audioInterval=" + audioInterval
				+ ", audioTrackingUrls=" + audioTrackingUrls + "]";
	}
}
